package com.evvinia.clamp;

/**
 * Where a caption is drawn: x and y below 1.0 are fractions of the frame, else pixels; the anchor
 * is "vertical-horizontal", such as "bottom-center"; z orders overlapping captions.
 */
public final class CaptionPosition {

	private double x;
	private double y;
	private String anchor;
	private int z;

	public CaptionPosition(double x, double y, String anchor, int z) {
		this.x = x;
		this.y = y;
		this.anchor = anchor;
		this.z = z;
	}

	public final double getX() {
		return x;
	}

	public final double getY() {
		return y;
	}

	public final String getAnchor() {
		return anchor == null ? "top-left" : anchor;
	}

	public final int getZ() {
		return z;
	}
}
