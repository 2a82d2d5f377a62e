package com.evvinia.clamp;

import com.google.gson.annotations.SerializedName;

import java.awt.Color;
import java.awt.Font;

/**
 * Font, size, font style and colour of a caption's text; absent members take the defaults
 * SansSerif, 24, plain, white.
 */
public final class CaptionStyle {

	/** The font styles of {@link Font}, by their names in the instruction format. */
	public enum FontStyle {
		@SerializedName("plain") PLAIN(Font.PLAIN),
		@SerializedName("bold") BOLD(Font.BOLD),
		@SerializedName("italic") ITALIC(Font.ITALIC),
		@SerializedName("bolditalic") BOLDITALIC(Font.BOLD | Font.ITALIC);

		private final int value;

		FontStyle(int value) {
			this.value = value;
		}

		public final int getValue() {
			return value;
		}
	}

	private String font;
	private Integer size;
	private FontStyle style;
	private Color color;

	public final String getFont() {
		return font == null ? "SansSerif" : font;
	}

	public final int getSize() {
		return size == null ? 24 : size;
	}

	public final FontStyle getStyle() {
		return style == null ? FontStyle.PLAIN : style;
	}

	public final Color getColor() {
		return color == null ? Color.white : color;
	}
}
