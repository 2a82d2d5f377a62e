package com.evvinia.clamp;

/**
 * How a caption comes in or goes out: "fade", "ticker", "ticker-rtl" or "scroll". Duration and
 * delay are in seconds, speed in pixels per frame.
 */
public final class Transition {

	private String type;
	private double duration;
	private double speed;
	private double delay;

	public final String getType() {
		return type;
	}

	public final double getDuration() {
		return duration;
	}

	public final double getSpeed() {
		return speed;
	}

	public final double getDelay() {
		return delay;
	}
}
