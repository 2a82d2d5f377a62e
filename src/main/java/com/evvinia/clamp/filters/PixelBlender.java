package com.evvinia.clamp.filters;

import java.awt.Color;
import java.util.Random;

/**
 * Utility class: Contains a set of blending modes and alpha compositing
 * operations for two given pixels. For all operations, the first pixel
 * is the source pixel (typically from the foreground image), and the second
 * pixel is the target pixel (typically from the background image).<br>
 */
public final class PixelBlender {

	// Blend mode identifiers
	private static final int NORMAL = 0;
	private static final int SOURCE_OVER = 1;
	private static final int MIN = 2;
	private static final int MAX = 3;
	private static final int ADD = 4;
	private static final int SUBTRACT = 5;
	private static final int DIFFERENCE = 6;
	private static final int MULTIPLY = 7;
	private static final int HUE = 8;
	private static final int SATURATION = 9;
	private static final int BRIGHTNESS = 10;
	private static final int COLOR = 11;
	private static final int SCREEN = 12;
	private static final int AVERAGE = 13;
	private static final int OVERLAY = 14;
	private static final int WHITE = 15;
	private static final int SOURCE_OVER_ALT = 16;
	private static final int DISSOLVE = 17;
	private static final int DST_IN = 18;
	private static final int ALPHA_MULTIPLY = 19;
	private static final int ALPHA_TO_GRAY = 20;

	/**
	 * Used only by the dissolve case. The instance is shared by all callers.
	 */
	private static Random random = new Random();

	/**
	 * Clamps the specified value.
	 * @param value The value to clamp
	 * @return 0 if value < 0, 255 if value > 255, value otherwise
	 */
	public static int clamp(final int value) {
		// Keeps a channel in 0..255 so that it fits its 8 bits when shifted back into an ARGB int.
		if (value < 0) { return 0; }
		if (value > 0xFF) { return 0xff; }
		return value;
	}

	/**
	 * Interpolates the values p and q in a linear fashion, with a normalized value
	 * t.<br>
	 * The return value of this method is clamped.
	 * @return Returns p + t * (q - p), clamped
	 */
	private static int interpolate(final int p, final int q, final float t) {
		// The cast truncates toward zero: p=100, q=200, t=0.25 gives 125, and t=0.333 gives 133.
		final int res = (int) (p + t * (q - p));
		return clamp(res);
	}

	/**
	 * Returns the average color value for the specified pixel.
	 * @param argb The pixel value from which the average is to be calculated
	 * @return The arithmetic mean of the red, green, blue components
	 */
	private static int averageChannel(final int argb) {
		final int sum = ((argb >> 16) & 0xFF) + ((argb >> 8) & 0xFF)
				+ (argb & 0xFF);
		// Integer division rounds down: channels 10, 20, 31 sum to 61 and give 20.
		return sum / 3;
	}

	/**
	 * Test for coincidence of two values, within a given tolerance.
	 * @return True if all channel values of p and q have a distance no greater
	 * 		   than the given tolerance
	 */
	private static boolean withinTolerance(final int p, final int q,
			final int tolerance) {
		// Alpha is not compared. The test stops at the first colour channel that is out of
		// tolerance.
		final int p_r = (p >> 16) & 0xFF;
		final int q_r = (q >> 16) & 0xFF;
		if (Math.abs(p_r - q_r) > tolerance) { return false; }
		final int p_g = (p >> 8) & 0xFF;
		final int q_g = (q >> 8) & 0xFF;
		if (Math.abs(p_g - q_g) > tolerance) { return false; }
		final int p_b = p & 0xFF;
		final int q_b = q & 0xFF;
		if (Math.abs(p_b - q_b) > tolerance) { return false; }
		return true;
	}

	/** HSB components of the source pixel. */
	private static final float[] hsbSource = new float[3];

	/** HSB components of the target pixel. */
	private static final float[] hsbTarget = new float[3];

	/**
	 * Composite two given pixels with a blend mode at full opacity.
	 * @param source The source pixel (the one we blend into the target)
	 * @param target The target pixel (the one we blend with the source)
	 * @param blendMode The identifier of the blending mode to be applied
	 * @return The resulting composited pixel
	 */
	private static int compositeOpaque(final int source, final int target,
			final int blendMode) {
		// Opacity 0xff leaves the source alpha alone to decide the final mix.
		return blendPixel(source, target, blendMode, 0xff);
	}

	/**
	 * Composite two given pixels with a blend mode and an opacity.
	 * @param source The source pixel (the one we blend into the target)
	 * @param target The target pixel (the one we blend with the source)
	 * @param blendMode The identifier of the blending mode
	 * @param opacity An opacity value between 0 and 255
	 * @param sourceChannelMask The mask (ARGB) that determines which channels
	 * 			 of the source pixel will be used for the compositing
	 * @return The resulting composited pixel
	 */
	private static int compositeMasked(final int source, final int target,
			final int blendMode, final int opacity, final int sourceChannelMask) {
		// Source channels outside the mask are zeroed before blending. The target's values for
		// those channels are OR-ed into the result.
		return (target & ~sourceChannelMask)
				| blendPixel(source & sourceChannelMask, target, blendMode,
						opacity);
	}

	/**
	 * Composite two given pixels with a blend Mode and an opacity
	 * @param source The source pixel (the one we blend into the target)
	 * @param target The target pixel (the one we blend with the source)
	 * @param blendMode The identifier of the blending mode
	 * @param opacity An opacity value between 0 and 255
	 * @return The resulting composited pixel
	 */
	@SuppressWarnings("unused")
	private static int blendPixel(final int source, final int target,
			final int blendMode, final int opacity) {

		// Handle the NORMAL mode as a special case that can be shortcut
		if (blendMode == NORMAL) { return source; }

		// Get the channel values of the source pixel
		int sA = (source >>> 24); // we need the alpha as byte in the range 0..255
		// The signed shift is harmless because of the 0xFF mask. Alpha uses >>> and so is already
		// 0..255 without a mask.
		int sR = (source >> 16) & 0xFF;
		int sG = (source >> 8) & 0xFF;
		int sB = source & 0xFF;

		// Get the channel values of the target pixel
		final int tA = (target >>> 24); // we need the alpha as byte in the
										// range 0..255
		final int tR = (target >> 16) & 0xFF;
		final int tG = (target >> 8) & 0xFF;
		final int tB = target & 0xFF;

		// Modes with no case here, such as SOURCE_OVER and SOURCE_OVER_ALT, keep the source colour
		// and go straight to the alpha compose below.
		switch (blendMode) {
		case MIN:
			sR = Math.min(sR, tR);
			sG = Math.min(sG, tG);
			sB = Math.min(sB, tB);
			break;
		case MAX:
			sR = Math.max(sR, tR);
			sG = Math.max(sG, tG);
			sB = Math.max(sB, tB);
			break;
		case ADD:
			// Sums past 255 saturate: 200 + 100 gives 255.
			sR = clamp(sR + tR);
			sG = clamp(sG + tG);
			sB = clamp(sB + tB);
			break;
		case SUBTRACT:
			// This is target minus source, so a brighter source yields 0.
			sR = clamp(tR - sR);
			sG = clamp(tG - sG);
			sB = clamp(tB - sB);
			break;
		case DIFFERENCE:
			sR = clamp(Math.abs(sR - tR));
			sG = clamp(Math.abs(sG - tG));
			sB = clamp(Math.abs(sB - tB));
			break;
		case MULTIPLY:
			// Example: 128 * 128 / 255 gives 64.
			sR = clamp((sR * tR) / 0xFF);
			sG = clamp((sG * tG) / 0xFF);
			sB = clamp((sB * tB) / 0xFF);
			break;
		// HSB based modes (hue, saturation, brightness, color)
		case HUE:
		case SATURATION:
		case BRIGHTNESS:
		case COLOR:
			// Convert the source and target to HSB
			Color.RGBtoHSB(sR, sG, sB, hsbSource);
			Color.RGBtoHSB(tR, tG, tB, hsbTarget);
			// For the target, take the relevant components of the source
			switch (blendMode) {
			case HUE:
				hsbTarget[0] = hsbSource[0];
				break;
			case SATURATION:
				hsbTarget[1] = hsbSource[1];
				break;
			case BRIGHTNESS:
				hsbTarget[2] = hsbSource[2];
				break;
			case COLOR:
				hsbTarget[0] = hsbSource[0];
				hsbTarget[1] = hsbSource[1];
				break;
			}
			// Calculate the RGB value from the target HSB components
			final int rgb = Color.HSBtoRGB(hsbTarget[0], hsbTarget[1],
					hsbTarget[2]);
			// Only RGB is taken from HSBtoRGB, so the source alpha is kept for the compose step.
			sR = (rgb >> 16) & 0xFF;
			sG = (rgb >> 8) & 0xFF;
			sB = rgb & 0xFF;
			break;
		case SCREEN:
			// Example: 128 and 128 give 255 - 127*127/255 = 255 - 63 = 192.
			sR = 0xFF - (((0xFF - sR) * (0xFF - tR)) / 0xFF);
			sG = 0xFF - (((0xFF - sG) * (0xFF - tG)) / 0xFF);
			sB = 0xFF - (((0xFF - sB) * (0xFF - tB)) / 0xFF);
			break;
		case AVERAGE:
			sR = (sR + tR) / 2;
			sG = (sG + tG) / 2;
			sB = (sB + tB) / 2;
			break;
		// Mix of SCREEN and MULTIPLY, weighted by the source value
		case OVERLAY:
			// The largest intermediate product is about 255^3, which still fits in an int.
			final int t1r = (0xFF - (((0xFF - sR) * (0xFF - tR)) / 0xFF));
			final int t2r = (((sR * tR) / 0xFF) * (0xFF - sR));
			sR = ((sR * t1r) + t2r) / 0xFF;
			final int t1g = (0xFF - (((0xFF - sG) * (0xFF - tG)) / 0xFF));
			final int t2g = (((sG * tG) / 0xFF) * (0xFF - sG));
			sG = ((sG * t1g) + t2g) / 0xFF;
			final int t1b = (0xFF - (((0xFF - sB) * (0xFF - tB)) / 0xFF));
			final int t2b = (((sB * tB) / 0xFF) * (0xFF - sB));
			sB = ((sB * t1b) + t2b) / 0xFF;
			break;
		case WHITE:
			sB = 0xff;
			sG = 0xff;
			sR = 0xff;
			break;
		case DISSOLVE:
			// The masked value is 0..255. At sA=255 the target colour is always taken, and at
			// sA=128 it is taken with a chance of 129/256.
			if ((random.nextInt() & 0xFF) <= sA) { // rand(0..255) <= alpha: take the
												// target pixel's colour
				sR = tR;
				sG = tG;
				sB = tB;
			}
			break;
		case DST_IN:
			// Scale the target by the source alpha
			sR = clamp((tR * sA) / 0xFF);
			sG = clamp((tG * sA) / 0xFF);
			sB = clamp((tB * sA) / 0xFF);
			sA = clamp((tA * sA) / 0xFF);
			// This returns early, so opacity is ignored for DST_IN, ALPHA_MULTIPLY and ALPHA_TO_GRAY.
			return sA << 24 | sR << 16 | sG << 8 | sB;
		// Target colour with the product of both alphas
		case ALPHA_MULTIPLY:
			sA = (sA * tA) / 0xFF;
			return sA << 24 | tR << 16 | tG << 8 | tB;

		case ALPHA_TO_GRAY:
			// Grey level is the inverted source alpha: sA=64 gives grey 191 with alpha 64.
			final int t = (0xff - sA);
			return sA << 24 | t << 16 | t << 8 | t;
		}

		// Take the opacity parameter into account, then compose the result
		if (opacity != 0xff || sA != 0xff) {
			final int s = (sA * opacity) / 0xff;
			final int d = ((0xff - s) * tA) / 0xff;
			sR = clamp((sR * s + tR * d) / 0xff);
			sG = clamp((sG * s + tG * d) / 0xff);
			sB = clamp((sB * s + tB * d) / 0xff);
			sA = clamp(s + d);
		}
		return sA << 24 | sR << 16 | sG << 8 | sB;
	}
}
