package com.evvinia.clamp;

/**
 * Counts the frames that the overlay engine has rendered.
 */
public final class FramePacer {

	private long frameCount;

	public final void tick() {
		frameCount++;
	}
}
