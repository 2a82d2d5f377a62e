package com.evvinia.clamp;

/**
 * Drop shadow of a caption: blur radius and offsets in pixels, opacity from 0.0 to 1.0.
 */
public final class Shadow {

	private int radius = 5;
	private int offsetX = 5;
	private int offsetY = 5;
	private float opacity = 0.5f;

	public final int getRadius() {
		return radius;
	}

	public final int getOffsetX() {
		return offsetX;
	}

	public final int getOffsetY() {
		return offsetY;
	}

	public final float getOpacity() {
		return opacity;
	}
}
