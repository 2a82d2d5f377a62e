package com.evvinia.clamp.filters;

import java.awt.image.BufferedImage;
import java.awt.image.ConvolveOp;
import java.awt.image.Kernel;
import java.util.Arrays;

/**
 * Box blur by a radius in pixels, horizontally then vertically; a radius of 0 leaves the image as
 * it is.
 */
public final class BlurFilter extends BufferedImageFilter {

	private final int radius;

	public BlurFilter(int radius) {
		this.radius = radius;
	}

	@Override
	public final BufferedImage filter(BufferedImage src, BufferedImage dest) {
		if (radius <= 0) {
			return src;
		}
		float[] weights = new float[2 * radius + 1];
		Arrays.fill(weights, 1f / weights.length);
		BufferedImage horizontal = new ConvolveOp(new Kernel(weights.length, 1, weights), ConvolveOp.EDGE_ZERO_FILL, null)
				.filter(src, null);
		return new ConvolveOp(new Kernel(1, weights.length, weights), ConvolveOp.EDGE_ZERO_FILL, null)
				.filter(horizontal, dest);
	}
}
