package com.evvinia.clamp;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.JsonParseException;
import com.google.gson.JsonSyntaxException;
import com.google.gson.TypeAdapter;
import com.google.gson.stream.JsonReader;
import com.google.gson.stream.JsonWriter;
import com.wowza.wms.logging.WMSLogger;

import java.awt.Color;
import java.awt.Dimension;
import java.awt.Font;
import java.awt.FontMetrics;
import java.awt.Graphics2D;
import java.awt.image.BufferedImage;
import java.io.File;
import java.io.IOException;
import java.text.SimpleDateFormat;
import java.util.Date;
import java.util.Objects;

import javax.imageio.ImageIO;

/**
 * What to draw (text, image, clock or countdown), when, where and how. The same JSON format,
 * made by {@link #builder()}, is read from caption files and the REST API and written back by it.
 * The hashCode is computed from that JSON, so it is the instruction's id: the same for equal
 * content, and never from the remove flag.
 */
public class CaptionInstruction implements Comparable<CaptionInstruction> {

	/** Queued to empty every pool; compared by identity. */
	public static final CaptionInstruction CLEAR_BOMB = new CaptionInstruction();

	private static final String DATE_FORMAT = "yyyy-MM-dd HH:mm:ss";
	private static final double DEFAULT_DURATION = 10;
	private static final Gson GSON = builder().create();

	private String text;
	private String image;
	private String clock;
	private Integer countDown;
	private Date start;
	private Date end;
	private Double duration;
	private CaptionPosition position;
	private CaptionStyle style;
	private Integer opacity;
	private Shadow shadow;
	private Transition transitionIn;
	private Transition transitionOut;
	private RelativeTo relativeTo;
	private Double relativeStartTime;

	private transient boolean removeRequest;
	private transient boolean quickText;

	public CaptionInstruction() {
	}

	public CaptionInstruction(CaptionInstruction other) {
		this.text = other.text;
		this.image = other.image;
		this.clock = other.clock;
		this.countDown = other.countDown;
		this.start = other.start;
		this.end = other.end;
		this.duration = other.duration;
		this.position = other.position;
		this.style = other.style;
		this.opacity = other.opacity;
		this.shadow = other.shadow;
		this.transitionIn = other.transitionIn;
		this.transitionOut = other.transitionOut;
		this.relativeTo = other.relativeTo;
		this.relativeStartTime = other.relativeStartTime;
		this.removeRequest = other.removeRequest;
		this.quickText = other.quickText;
	}

	/**
	 * @return a builder for the instruction format: local dates as "yyyy-MM-dd HH:mm:ss", colours
	 *         as names of {@link Color} or "#rrggbb"
	 */
	public static GsonBuilder builder() {
		return new GsonBuilder()
			.setDateFormat(DATE_FORMAT)
			.registerTypeAdapter(Color.class, new TypeAdapter<Color>() {
				@Override
				public void write(JsonWriter out, Color color) throws IOException {
					out.value(String.format("#%06x", color.getRGB() & 0xFFFFFF));
				}

				@Override
				public Color read(JsonReader in) throws IOException {
					String name = in.nextString().trim();
					try {
						return name.startsWith("#") ? Color.decode(name) : (Color) Color.class.getField(name).get(null);
					} catch (NumberFormatException | ReflectiveOperationException e) {
						throw new JsonSyntaxException("Unknown color " + name);
					}
				}
			}.nullSafe());
	}

	/**
	 * Reads a line of a caption file: a JSON object is that instruction, "clear" is
	 * {@link #CLEAR_BOMB}, any other text is a quick text shown from now; a blank line or JSON that
	 * does not parse gives null. The end of the instruction is settled.
	 */
	public static CaptionInstruction fromLine(String line) {
		String trimmed = line == null ? "" : line.trim();
		if (trimmed.isEmpty()) {
			return null;
		}
		if (trimmed.equals("clear")) {
			return CLEAR_BOMB;
		}
		CaptionInstruction instruction;
		if (trimmed.startsWith("{")) {
			try {
				instruction = GSON.fromJson(trimmed, CaptionInstruction.class);
			} catch (JsonParseException e) {
				WMSLogger.getLogger(CaptionInstruction.class).error("Could not parse caption line " + trimmed + ": " + e.getMessage());
				return null;
			}
		} else {
			instruction = new CaptionInstruction();
			instruction.text = trimmed;
			instruction.start = new Date();
			instruction.quickText = true;
		}
		instruction.getEnd();
		return instruction;
	}

	public final String getText() {
		return text;
	}

	public final void setText(String text) {
		this.text = text;
	}

	public final String getImage() {
		return image;
	}

	public final boolean isImageUrl() {
		return image != null && (image.startsWith("http://") || image.startsWith("https://"));
	}

	public final String getClock() {
		return clock;
	}

	public final int getCountDown() {
		return countDown == null ? 0 : countDown;
	}

	public final Date getStart() {
		return start;
	}

	public final void setStart(Date start) {
		this.start = start;
	}

	/**
	 * With no end given, the end is settled here as start plus duration, so the id does not
	 * change once the instruction is queued.
	 */
	public final Date getEnd() {
		if (end == null && start != null) {
			end = new Date(start.getTime() + (long) (getDuration() * 1000));
		}
		return end;
	}

	public final void setEnd(Date end) {
		this.end = end;
	}

	/**
	 * @return the duration in seconds: as given, else from start to end, else 10
	 */
	public final double getDuration() {
		if (duration != null) {
			return duration;
		}
		if (start != null && end != null) {
			return (end.getTime() - start.getTime()) / 1000.0;
		}
		return DEFAULT_DURATION;
	}

	public final CaptionPosition getPosition() {
		return position == null ? new CaptionPosition(0, 0, "top-left", 0) : position;
	}

	public final void setPosition(CaptionPosition position) {
		this.position = position;
	}

	public final CaptionStyle getStyle() {
		return style == null ? new CaptionStyle() : style;
	}

	public final int getOpacity() {
		return opacity == null ? 100 : opacity;
	}

	public final Shadow getShadow() {
		return shadow;
	}

	public final Transition getTransitionIn() {
		return transitionIn;
	}

	public final Transition getTransitionOut() {
		return transitionOut;
	}

	public final RelativeTo getRelativeTo() {
		return relativeTo;
	}

	public final double getRelativeStartTime() {
		return relativeStartTime == null ? 0 : relativeStartTime;
	}

	public final boolean isRelative() {
		return relativeTo != null;
	}

	public final boolean isQuickText() {
		return quickText;
	}

	public final boolean isRemoveRequest() {
		return removeRequest;
	}

	public final void setRemoveRequest(boolean removeRequest) {
		this.removeRequest = removeRequest;
	}

	/**
	 * Replaces the members that the partial instruction holds.
	 */
	public final void applyDelta(CaptionInstruction delta) {
		text = delta.text != null ? delta.text : text;
		image = delta.image != null ? delta.image : image;
		clock = delta.clock != null ? delta.clock : clock;
		countDown = delta.countDown != null ? delta.countDown : countDown;
		start = delta.start != null ? delta.start : start;
		end = delta.end != null ? delta.end : end;
		duration = delta.duration != null ? delta.duration : duration;
		position = delta.position != null ? delta.position : position;
		style = delta.style != null ? delta.style : style;
		opacity = delta.opacity != null ? delta.opacity : opacity;
		shadow = delta.shadow != null ? delta.shadow : shadow;
		transitionIn = delta.transitionIn != null ? delta.transitionIn : transitionIn;
		transitionOut = delta.transitionOut != null ? delta.transitionOut : transitionOut;
		relativeTo = delta.relativeTo != null ? delta.relativeTo : relativeTo;
		relativeStartTime = delta.relativeStartTime != null ? delta.relativeStartTime : relativeStartTime;
	}

	public final String getShortDescription() {
		String what = text != null ? "text '" + text + "'"
			: clock != null ? "clock " + clock
			: countDown != null ? "countdown " + countDown
			: "image " + image;
		return what + " from " + start + " to " + end;
	}

	/**
	 * @return the size of the drawn text, clock (now) or countdown (its first number) in the
	 *         caption's font, or of the image file; 0x0 when there is nothing to measure
	 */
	public final Dimension getMeasuredDimensions() {
		String shown = getCountDown() > 0 ? String.valueOf(getCountDown())
			: clock != null ? formatClock(clock)
			: text;
		if (shown != null) {
			CaptionStyle s = getStyle();
			Graphics2D g = new BufferedImage(1, 1, BufferedImage.TYPE_INT_ARGB).createGraphics();
			FontMetrics metrics = g.getFontMetrics(new Font(s.getFont(), s.getStyle().getValue(), s.getSize()));
			g.dispose();
			return new Dimension(metrics.stringWidth(shown), metrics.getHeight());
		}
		if (image != null && !isImageUrl()) {
			try {
				BufferedImage picture = ImageIO.read(new File(image));
				if (picture != null) {
					return new Dimension(picture.getWidth(), picture.getHeight());
				}
			} catch (IOException e) {
				// the image layer logs the file that can't be read
			}
		}
		return new Dimension(0, 0);
	}

	private static String formatClock(String pattern) {
		try {
			return new SimpleDateFormat(pattern).format(new Date());
		} catch (IllegalArgumentException e) {
			return new SimpleDateFormat("HH:mm:ss").format(new Date());
		}
	}

	@Override
	public int compareTo(CaptionInstruction other) {
		long mine = start == null ? 0 : start.getTime();
		long theirs = other.start == null ? 0 : other.start.getTime();
		return mine != theirs ? Long.compare(mine, theirs) : Integer.compare(hashCode(), other.hashCode());
	}

	@Override
	public int hashCode() {
		return toString().hashCode();
	}

	@Override
	public boolean equals(Object obj) {
		return obj instanceof CaptionInstruction && Objects.equals(toString(), obj.toString());
	}

	@Override
	public String toString() {
		return GSON.toJson(this);
	}
}
