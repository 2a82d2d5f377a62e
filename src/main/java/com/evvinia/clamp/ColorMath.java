/*
 * Collects static helpers for scalar and packed-pixel maths: easing and shaping curves on 0..1
 * inputs, clamping and wrapping, linear and bilinear blends, Catmull-Rom splines over evenly
 * spaced or indexed knots, a one-dimensional gradient resampler and in-place alpha
 * premultiplication. Packed pixels are split into four 8-bit channels, with alpha in the top byte
 * and blue in the lowest. Each channel is worked on as a float and repacked with shifts. The
 * spline methods share one coefficient table and evaluate their cubic in Horner form. Instances
 * carry only a name, a four-slot int array and a video destination, which no method here reads.
 */
package com.evvinia.clamp;

import com.wowza.wms.transcoder.model.TranscoderSessionVideoEncode;
import com.wowza.wms.transcoder.model.TranscoderStreamDestinationVideo;

@SuppressWarnings({ "unused" })
public class ColorMath {
	public String name;
	private TranscoderSessionVideoEncode encoder;
	
	// Allocated with four zeroed slots by the three-argument constructor; the no-argument
	// constructor leaves it null.
	public int[] values;
	
	public TranscoderStreamDestinationVideo destination = null;
	
	private static float PI = 3.1415927f;
	private static float HALF_PI = 1.5707964f;
	private static float QUARTER_PI = 0.7853982f;
	private static float TWO_PI = 6.2831855f;

	// Allocates a four-slot values array and stores the name and destination.
	public ColorMath(String name, TranscoderSessionVideoEncode encoder, TranscoderStreamDestinationVideo destination) {
		values = new int[4];
		this.name = name;
		this.destination = destination;
	}
	
 	public ColorMath() {
	}
	
	/*! Bias of 0.5 creates a symmetrical curve, bias of < 0.5 shifts "bend"
	 * to the lower left, > 0.5 shifts to the upper right.
	 */
	private static float bias(float num, float bias) {
		// The curve keeps 0 at 0 and 1 at 1; with bias 0.5 the factor (1/bias - 2) is 0 and num
		// comes back unchanged. Example: bias(0.5, 0.25) gives 0.5 / ((4 - 2) * 0.5 + 1) = 0.25.
		return (num) / (((1 / (bias) - 2) * (1 - (num))) + 1);
	}
	
	/*! Gain curve: bending is mirrored around (0.5, 0.5).
	 */
	private static float gain(float num, float gain) {
		// t holds the same bias factor, scaled by (1 - 2*num) so it changes sign at the midpoint.
		// Example: with gain 0.25, num 0.25 gives t = 1 and 0.125, while num 0.75 gives t = -1 and
		// (-1 - 0.75) / -2 = 0.875, the mirror image.
		float t = (1 / (gain) - 2) * (1 - 2 * (num));
		if (num < .5) {
			return num / (t + 1);
		} else {
			return (t - num) / (t - 1);
		}
	}
	
	/*! Returns 0 below the edge and 1 at or above it.
	 */
	private static float step(float edge, float num) {
		return (num < edge) ? 0 : 1;
	}
	
	/*! A very limited box filter mask. Gives 1 when provided a value within the
	 * interval or 0 outside the interval.
	 */
	private static float boxStep(float leftEdge, float rightEdge, float num) {
		// The interval is half-open: leftEdge gives 1 and rightEdge itself gives 0.
		return (num < leftEdge || num >= rightEdge) ? 0 : 1;
	}
	
	/*! A box function with hermite smoothing on both sides.
	 */
	private static float smoothPulse(float edge1, float edge2, float edge3, float edge4,
			float num)
			{
		// Rises from 0 at edge1 to 1 at edge2, holds 1 until edge3 and falls to 0 at edge4; num
		// equal to edge4 already gives 0. Example with edges 0, 1, 2, 3: num 0.5 gives t 0.5 and
		// 0.25 * 2 = 0.5, and num 2.5 gives 1 - 0.5 = 0.5.
		if (num < edge1 || num >= edge4) {
			return 0;
		}
		if (num >= edge2) {
			if (num < edge3) {
				return 1;
			} else {
				// The falling side mirrors the rising Hermite ramp as 1 minus 3t² - 2t³.
				float t = (num - edge3) / (edge4 - edge3);
				return 1 - t * t * (3 - 2 * t);
			}
		} else {
			float t = (num - edge1) / (edge2 - edge1);
			return t * t * (3 - 2 * t);
		}
	}
	
	/** Hermite curve remapping.
	 */
	private static float smoothstep(float edge1, float edge2, float num) {
		// The two early returns also cover edge1 equal to edge2, so the division below never
		// divides by zero. Example: edges 0 and 10 with num 2.5 scale to 0.25 and give 0.0625 *
		// 2.5 = 0.15625.
		if (num < edge1) {
			return 0;
		}
		
		if (num >= edge2) {
			return 1;
		}
		
		// Scale num to 0..1 range
		num = (num - edge1) / (edge2 - edge1);
		
		// Evaluate polynomial
		return num * num * (3 - 2 * num);
	}
	
	/** Quarter of a circle, remapped to slope upwards approaching (1, 1).
	 */
	private static float circleEaseOut(float num) {
		float iMinusNum = 1 - num;
		// Example: num 0.5 gives sqrt(1 - 0.25) ≈ 0.866; inputs outside 0..2 make the root
		// argument negative and give NaN.
		return (float) Math.sqrt(1 - iMinusNum * iMinusNum);
	}
	
	/** Reverse quarter of a circle, remapped to approach (1, 0) and slope
	 * downwards before reaching there.
	 */
	private static float circleEaseIn(float num) {
		// Example: num 0.5 gives 1 - 0.866 ≈ 0.134; inputs with magnitude above 1 give NaN.
		return 1 - (float) Math.sqrt(1 - num * num);
	}
	
	/*! Clamps the number to the range of 0-1.
	 */
	public static float clampUnit(float num, float lowerLimit, float higherLimit) {
		/* lowerLimit and higherLimit are unused; the range is always 0-1. */
		return num < 0 ? 0 : (num > 1 ? 1 : num);
	}
	
	private static int clampInt(int v, int lowerLimit, int higherLimit) {
		// Example: clampInt(300, 0, 255) gives 255 and clampInt(-4, 0, 255) gives 0.
		return v < lowerLimit ? lowerLimit : (v > higherLimit ? higherLimit : v);
	}
	
	// Wraps number into the range [0, n)
	private static double wrap(double number, double n) {
		// The int cast truncates toward zero, so a negative number leaves a negative remainder
		// that the next step shifts up by n. Example: wrap(-1.5, 1) gives -0.5, then 0.5.
		double result = number - (int) (number / n) * n;
		return result < 0 ? result + n : result;
	}
	
	/*! Fractional part of number, mapped to 0..1; range is unused.
	 */
	public static float fract(float number, float range) {
		// Same truncate-then-shift scheme: fract(2.75) gives 0.75 and fract(-0.25) gives -0.25 + 1
		// = 0.75.
		number -= (int)number;
		return number < 0 ? number + 1 : number;
	}
	
	private static int positiveMod(int value, int modulus) {
		// Integer division truncates toward zero, so the remainder keeps the sign of value until
		// the fix-up. Example: positiveMod(-7, 3) gives -7 + 6 = -1, then 2; a modulus of 0 throws
		// ArithmeticException.
		value = value - (value / modulus) * modulus;
		return value < 0 ? value + modulus : value;
	}
	
	/*! Triangle wave with a period of 1: 0 at whole numbers, 1 halfway between.
	 */
	private static float triangleWave(float num) {
		num -= (int)num;
		if (num < 0) {
			num += 1;
		}
		// Doubled distance to the nearest whole number. Example: 0.25 and 0.75 both give 0.5, and
		// -0.25 first wraps to 0.75.
		return 2 * (num < .5 ? num : 1 - num);
	}
	

	
	/** Linearly scale between two values with a percentage of 0-1.
	 */
	private static float lerp(float percent, float min, float max) {
		// percent outside 0..1 extrapolates past min or max. Example: lerp(0.25, 10, 20) gives
		// 12.5.
		return min + percent * (max - min);
	}
	
	public static int lerpInt(float percent, int min, int max) {
		// The cast truncates toward zero, so lerpInt(0.5, 0, 255) gives 127.
		return (int) (min + percent * (max - min));
	}
	
	@SuppressWarnings("unused")
	private static int lerpArgb(float percent, int min, int max) {
		// Alpha uses the unsigned shift so a set top bit does not sign-extend; the other channels
		// are masked to one byte. Example: percent 0.5 from alpha 255 to 0 gives 127.5, truncated
		// to 127.
		int aOut = lerpInt(percent, min >>> 24, max >>> 24);
				
		int rOut = lerpInt(percent, (min >> 16) & 0xFF, (max >> 16) & 0xFF);
		
		int gOut = lerpInt(percent, (min >> 8) & 0xFF, (max >> 8) & 0xFF);
		
		int bOut = lerpInt(percent, min & 0xFF, max & 0xFF);
		
		// With percent in 0..1 each channel stays in 0..255, so the shifted values occupy separate
		// bytes and OR joins them.
		return aOut << 24 | rOut << 16 | gOut << 8 | bOut;
	}
	
	@SuppressWarnings("unused")
	private static int bilerpArgb(float percentX, float percentY, int topLeft,
			int topRight, int bottomLeft, int bottomRight) {
		// Corners are unpacked channel by channel; each block below blends the top pair and the
		// bottom pair by percentX, then those two by percentY, yielding alpha, red, green and blue
		// in that order.
		int cUx = topLeft >>> 24;
		
		int cUr = (topLeft >> 16) & 0xFF;
		
		int cUg = (topLeft >> 8) & 0xFF;
		
		int cUb = topLeft & 0xFF;
		
		int cUm = topRight >>> 24;
 
		int cUn = (topRight >> 16) & 0xFF;
		
		int cUo = (topRight >> 8) & 0xFF;
		
		int cUp = topRight & 0xFF;
		
		int cBx = bottomLeft >>> 24;
		
		int cBr = (bottomLeft >> 16) & 0xFF;
		
		int cBg = (bottomLeft >> 8) & 0xFF;
		
		int cBb = bottomLeft & 0xFF;
		
		int cBm = bottomRight >>> 24;
 
		int cBn = (bottomRight >> 16) & 0xFF;
		
		int cBo = (bottomRight >> 8) & 0xFF;
		
		int cBp = bottomRight & 0xFF;
		
		float oneMPX = 1 - percentX;
		
	    float upperR = oneMPX * cUx + percentX * cUm;
	    float lowerR = oneMPX * cBx + percentX * cBm;
	    // Example: corner alphas 0, 255, 255, 0 at percentX and percentY 0.5 give 127.5 for both
	    // rows and 127 after truncation.
	    int aOut = (int) ((1 - percentY) * upperR + percentY * lowerR);
	    
	    //-------
	    
	    float upperG = oneMPX * cUr + percentX * cUn;
	    float lowerG = oneMPX * cBr + percentX * cBn;
	    int rOut = (int) ((1 - percentY) * upperG + percentY * lowerG);
	    
	    //-------
	    
	    float upperB = oneMPX * cUg + percentX * cUo;
	    float lowerB = oneMPX * cBg + percentX * cBo;
	    int gOut = (int) ((1 - percentY) * upperB + percentY * lowerB);
	    
	    //-------
	    
	    float upperA = oneMPX * cUb + percentX * cUp;
	    float lowerA = oneMPX * cBb + percentX * cBp;
	    int bOut = (int) ((1 - percentY) * upperA + percentY * lowerA);
	    
	    //-------
	    
	    return aOut << 24 | rOut << 16 | gOut << 8 | bOut;
	}
	
	private static int luminance(int pixel) {
		// Weights for red, green and blue add to 1 and alpha is ignored. Example: pure red
		// 0xFF0000 gives 0.299 * 255 = 76.245, truncated to 76.
		return (int) (0.299f * ((pixel >> 16) & 0xff) + 0.587f * ((pixel >> 8) & 0xff) + 0.114f * (pixel & 0xff));
	}
	
	// Catmull-Rom spline coefficients
	private static final float CATMULL_P0_A = -0.5f;
	// Each letter is one row of the cubic basis over knots p0..p3: A gives the cubic term, B the
	// square, C the linear and D the constant. Per knot the rows sum to 0, 0, 1 and 0, and row D
	// picks p1, so each segment starts at p1 when epsilon is 0 and ends at p2 when it is 1.
	private static final float CATMULL_P1_A = 1.5f;
	private static final float CATMULL_P2_A = -1.5f;
	private static final float CATMULL_P3_A = 0.5f;
	
	private static final float CATMULL_P0_B = 1.0f;
	private static final float CATMULL_P1_B = -2.5f;
	private static final float CATMULL_P2_B = 2.0f;
	private static final float CATMULL_P3_B = -0.5f;
	
	private static final float CATMULL_P0_C = -0.5f;
	private static final float CATMULL_P1_C = 0.0f;
	private static final float CATMULL_P2_C = 0.5f;
	private static final float CATMULL_P3_C = 0.0f;
	
	private static final float CATMULL_P0_D = 0.0f;
	private static final float CATMULL_P1_D = 1.0f;
	private static final float CATMULL_P2_D = 0.0f;
	private static final float CATMULL_P3_D = 0.0f;
	
	private static float catmullRomFloat(float percent, int points, float[] knots) {
		// Clamping keeps whichSegment, and with it every knot index, inside the array.
		percent = clampUnit(percent, 0, 1);
		
		// Each segment runs between its two middle knots and needs one more on each side, so
		// points knots give points - 3 segments; four knots give one.
		int segmentCount = points - 3;
		
		if (segmentCount <= 0) {
			throw new IllegalArgumentException("Too few knots in spline");
		}
		
		// Example: 6 knots give 3 segments; percent 0.5 maps to 1.5, so segment 1 with epsilon
		// 0.5, reading knots[1] to knots[4] and blending knots[2] into knots[3].
		int whichSegment = (int) (percent * segmentCount);
		
		// Only percent 1 reaches segmentCount; pulling it back to the last segment gives epsilon 1
		// and so returns knots[points - 2].
		if (whichSegment > points - 4) {
			whichSegment = points - 4; // (value of last point)
		}
		
		float epsilon = percent * segmentCount - whichSegment; // position within the segment
		
		float p0 = knots[whichSegment];
		float p1 = knots[whichSegment + 1];
		float p2 = knots[whichSegment + 2];
		float p3 = knots[whichSegment + 3];
		
		float aOut = p0 * CATMULL_P0_A + p1 * CATMULL_P1_A + p2 * CATMULL_P2_A + p3 * CATMULL_P3_A;
		float bOut = p0 * CATMULL_P0_B + p1 * CATMULL_P1_B + p2 * CATMULL_P2_B + p3 * CATMULL_P3_B;
		float cOut = p0 * CATMULL_P0_C + p1 * CATMULL_P1_C + p2 * CATMULL_P2_C + p3 * CATMULL_P3_C;
		float dOut = p0 * CATMULL_P0_D + p1 * CATMULL_P1_D + p2 * CATMULL_P2_D + p3 * CATMULL_P3_D;
		
		// Horner form of a*e³ + b*e² + c*e + d; knots[0] and the last knot only shape the end
		// tangents and are never returned themselves.
		return ((aOut * epsilon + bOut) * epsilon + cOut) * epsilon + dOut;
	}

	// indices holds a position per knot and must strictly increase; percent uses the same units.
	// Example: indices {0, 10, 20, ...} and percent 15 stop the loop at 1, give epsilon 0.5, and
	// blend knots[1] into knots[2].
	private static float knotSplineFloat(float percent, int points, int[] indices, int[] knots) {
		// Same knot-count rule as catmullRomFloat, but percent is not clamped here.
		int segmentCount = points - 3;
		
		if (segmentCount <= 0) {
			throw new IllegalArgumentException("Too few knots in spline");
		}
		
		float epsilon;
		int whichSegment;
		
		// Stops at the first segment whose upper index exceeds percent; if none does, the loop
		// ends with whichSegment equal to segmentCount.
		for (whichSegment = 0; whichSegment < segmentCount; whichSegment++) {
			if (indices[whichSegment + 1] > percent) {
				break;
			}
		}
		
		if (whichSegment > segmentCount) {
			whichSegment = segmentCount;
		}
		
		// percent beyond indices[points - 2] gives epsilon above 1, and the cubic then
		// extrapolates past the last interior knot.
		epsilon = (percent - indices[whichSegment]) / (indices[whichSegment + 1] - indices[whichSegment]);
		
		// Stepping back one makes p1 the knot at indices[whichSegment]. Before indices[1] the
		// result is fixed at knots[1].
		whichSegment--;
		if (whichSegment < 0) {
			epsilon = 0;
			whichSegment = 0;
		}
		
		float p0 = knots[whichSegment];
		float p1 = knots[whichSegment + 1];
		float p2 = knots[whichSegment + 2];
		float p3 = knots[whichSegment + 3];
		
		float aOut = p0 * CATMULL_P0_A + p1 * CATMULL_P1_A + p2 * CATMULL_P2_A + p3 * CATMULL_P3_A;
		float bOut = p0 * CATMULL_P0_B + p1 * CATMULL_P1_B + p2 * CATMULL_P2_B + p3 * CATMULL_P3_B;
		float cOut = p0 * CATMULL_P0_C + p1 * CATMULL_P1_C + p2 * CATMULL_P2_C + p3 * CATMULL_P3_C;
		float dOut = p0 * CATMULL_P0_D + p1 * CATMULL_P1_D + p2 * CATMULL_P2_D + p3 * CATMULL_P3_D;
		
		return ((aOut * epsilon + bOut) * epsilon + cOut) * epsilon + dOut;
	}
	
	@SuppressWarnings("unused")
	private static int catmullRomArgb(float percent, int points, int[] knots) {
		percent = clampUnit(percent, 0, 1);
		
		int segmentCount = points - 3;
		
		if (segmentCount <= 0) {
			throw new IllegalArgumentException("Too few knots in spline");
		}
		
		// Segment choice and epsilon follow catmullRomFloat exactly.
		int whichSegment = (int) (percent * segmentCount);
		
		if (whichSegment > points - 4) {
			whichSegment = points - 4; // (value of last point)
		}
		
		float epsilon = percent * segmentCount - whichSegment; // position within the segment
		
		int aOut = 0;
		int rOut = 0;
		int gOut = 0;
		int bOut = 0;
		
		// Every channel runs through the same cubic with the shared epsilon.
		for (int i = 0; i < 4; i++) {
			// Channels from the lowest byte up: blue, green, red, alpha
			int offset = i << 3;
			
			float p0 = ((knots[whichSegment] >> offset) & 0xff);
			float p1 = ((knots[whichSegment+1] >> offset) & 0xff);
			float p2 = ((knots[whichSegment+2] >> offset) & 0xff);
			float p3 = ((knots[whichSegment+3] >> offset) & 0xff);
			
			float aOut2 = p0 * CATMULL_P0_A + p1 * CATMULL_P1_A + p2 * CATMULL_P2_A + p3 * CATMULL_P3_A;
			float bOut2 = p0 * CATMULL_P0_B + p1 * CATMULL_P1_B + p2 * CATMULL_P2_B + p3 * CATMULL_P3_B;
			float cOut2 = p0 * CATMULL_P0_C + p1 * CATMULL_P1_C + p2 * CATMULL_P2_C + p3 * CATMULL_P3_C;
			float dOut2 = p0 * CATMULL_P0_D + p1 * CATMULL_P1_D + p2 * CATMULL_P2_D + p3 * CATMULL_P3_D;
			
			int output = (int)(((aOut2 * epsilon + bOut2) * epsilon + cOut2) * epsilon + dOut2);
			
			// Catmull-Rom can overshoot between knots, so each channel is clamped to one byte
			// before shifting; otherwise a negative or large value would spill into neighbouring
			// channels.
			if (output < 0) {
				output = 0;
			} else {
				if (output > 0xFF) {
					output = 0xff;
				}
			}
			
			output <<= offset;
			
			switch (i) {
				case 2 :
					rOut = output;
					break;
				case 0 :
					bOut = output;
					break;
				case 1 :
					gOut = output;
					break;
				case 3 : default :
				{
					aOut = output;
					break;
				}
			}
		}
		
		return aOut | rOut | gOut | bOut;
	}

	@SuppressWarnings("unused")
	private static int knotSplineArgb(int percent, int points, int[] indices, int[] knots) {
		int segmentCount = points - 3;
		
		if (segmentCount <= 0) {
			throw new IllegalArgumentException("Too few knots in spline");
		}
		
		float epsilon;
		int whichSegment;
		
		for (whichSegment = 0; whichSegment < segmentCount; whichSegment++) {
			if (indices[whichSegment + 1] > percent) {
				break;
			}
		}
		
		if (whichSegment > segmentCount) {
			whichSegment = segmentCount;
		}
		
		// The cast makes this a float division; with int operands epsilon would truncate to 0
		// inside every segment.
		epsilon = (float) (percent - indices[whichSegment]) / (indices[whichSegment + 1] - indices[whichSegment]);
		
		// Same step-back and pin to knots[1] as knotSplineFloat.
		whichSegment--;
		if (whichSegment < 0) {
			epsilon = 0;
			whichSegment = 0;
		}
		
		int aOut = 0;
		int rOut = 0;
		int gOut = 0;
		int bOut = 0;
		
		for (int i = 0; i < 4; i++) {
			// Channels from the lowest byte up: blue, green, red, alpha
			int offset = i << 3;
			
			float p0 = ((knots[whichSegment] >> offset) & 0xff);
			float p1 = ((knots[whichSegment + 1] >> offset) & 0xff);
			float p2 = ((knots[whichSegment + 2] >> offset) & 0xff);
			float p3 = ((knots[whichSegment + 3] >> offset) & 0xff);
						
			float aOut2 = p0 * CATMULL_P0_A + p1 * CATMULL_P1_A + p2 * CATMULL_P2_A + p3 * CATMULL_P3_A;
			float bOut2 = p0 * CATMULL_P0_B + p1 * CATMULL_P1_B + p2 * CATMULL_P2_B + p3 * CATMULL_P3_B;
			float cOut2 = p0 * CATMULL_P0_C + p1 * CATMULL_P1_C + p2 * CATMULL_P2_C + p3 * CATMULL_P3_C;
			float dOut2 = p0 * CATMULL_P0_D + p1 * CATMULL_P1_D + p2 * CATMULL_P2_D + p3 * CATMULL_P3_D;
			
			int output = (int)(((aOut2 * epsilon + bOut2) * epsilon + cOut2) * epsilon + dOut2);
			
			if (output < 0) {
				output = 0;
			} else if (output > 0xFF) {
				output = 0xff;
			}
			
			output <<= offset;
			
			switch (i) {
				case 2 :
					rOut = output;
					break;
				case 0 :
					bOut = output;
					break;
				case 1 :
					gOut = output;
					break;
				case 3 : default :
				{
					aOut = output;
					break;
				}
			}
		}
		
		return aOut | rOut | gOut | bOut;
	}

	// Writes width pixels to dest from index beginPx, stepping by direction, reading src from the
	// same index. weights[i] is the destination position of source pixel i; it must not decrease
	// and must reach at least width - 1. Each destination pixel averages the interpolated source
	// colour over the source span it covers.
	private static void resampleGradient(int[] src, int[] dest, int width, int beginPx, int direction, float[] weights) {
		int dp = beginPx;
		
		int sourceLen = src.length;
		
		// pv inverts weights: pv[x] is the fractional source position of destination x, found by
		// walking wp to the source pair whose positions bracket x. Example: weights {0, 2, 4, ...}
		// give pv[1] = (1 - 0) / 2 = 0.5, so each destination pixel spans half a source pixel.
		float[] pv = new float[width + 2];
		int wp = 0;
		
		for (int x = 0; x < width; x++) {
			while (weights[wp + 1] < x) {
				wp++;
			}
			
			pv[x] = wp + (float)(x - weights[wp]) / (weights[wp+1]-weights[wp]);
		}
		
		// The two sentinels let the last steps read pv[x + 1] without running past the array.
		pv[width] = width;
		pv[width+1] = width;
		
		// Share of the current source pixel not yet consumed
		float sourceWeight = 1.0f;
		
		float aEnd;
		float rEnd;
		float gEnd;
		float bEnd;
		
		float aFinal = 0.0f;
		float rFinal = 0.0f;
		float gFinal = 0.0f;
		float bFinal = 0.0f;
		
		// Span still to fill for the current destination pixel, and its full span
		float remainingSpan = pv[1];
		// The first destination pixel spans from source position 0 to pv[1].
		float targetSpan = remainingSpan;
		int s1 = src[beginPx];
		float a1 = (float) (s1 >>> 24);
		float r1 = (float) ((s1 >> 16) & 0xFF);
		float g1 = (float) ((s1 >> 8) & 0xFF);
		float b1 = (float) (s1 & 0xFF);
		
		// Two source pixels are held at once, so src needs an entry at beginPx + direction; sp
		// then points at the next unread one.
		int s2 = src[beginPx + direction];
		float a2 = (float)(s2 >>> 24);
		float r2 = (float)((s2 >> 16) & 0xFF);
		float g2 = (float)((s2 >> 8) & 0xFF);
		float b2 = (float)(s2 & 0xFF);
		
		int sp = beginPx+direction+direction;
		
		int x = 1;
		while (x <= width) {
			// Colour at the current source position, weighted by how much of the current source
			// pixel is still unused.
			aEnd = sourceWeight * a1 + (1 - sourceWeight) * a2;
			rEnd = sourceWeight * r1 + (1 - sourceWeight) * r2;
			gEnd = sourceWeight * g1 + (1 - sourceWeight) * g2;
			bEnd = sourceWeight * b1 + (1 - sourceWeight) * b2;
			// If the rest of this source pixel fits inside the destination span, its share is
			// added and the next source pixel is loaded; otherwise the destination pixel is
			// finished below.
			if (sourceWeight < remainingSpan) {
				aFinal += aEnd * sourceWeight;
				rFinal += rEnd * sourceWeight;
				gFinal += gEnd * sourceWeight;
				bFinal += bEnd * sourceWeight;
				remainingSpan -= sourceWeight;
				sourceWeight = 1.0f;
				a1 = a2;
				r1 = r2;
				g1 = g2;
				b1 = b2;
				// past the end of the source the last pixel is repeated
				if (sp < sourceLen) {
					s2 = src[sp];
				}
				a2 = (float)(s2 >>> 24);
				r2 = (float)((s2 >> 16) & 0xFF);
				g2 = (float)((s2 >> 8) & 0xFF);
				b2 = (float)(s2 & 0xFF);
				sp += direction;
			} else {
				// Adds the final partial share, divides by the full span and caps each channel at
				// 255. Continuing the weights example, the output runs src[0], the midpoint of
				// src[0] and src[1], then src[1].
				int iA = (int) (Math.min((aFinal + aEnd * remainingSpan) / targetSpan, 255.0f));
				int iR = (int) (Math.min((rFinal + rEnd * remainingSpan) / targetSpan, 255.0f));
				int iG = (int) (Math.min((gFinal + gEnd * remainingSpan) / targetSpan, 255.0f));
				int iB = (int) (Math.min((bFinal + bEnd * remainingSpan) / targetSpan, 255.0f));
				dest[dp] = iA << 24 | iR << 16 | iG << 8 | iB;
				
				dp += direction;
				aFinal = rFinal = gFinal = bFinal = 0;
				// Whatever of the source pixel this destination pixel did not use carries into the
				// next one.
				sourceWeight -= remainingSpan;
				targetSpan = remainingSpan = pv[x + 1] - pv[x];
				x++;
			}
		}
	}
	
	// Works in place on the first lineWidth * rows entries.
	public static void premultiplyAlpha(int[] pixels, int lineWidth, int rows) {
		for (int i = 0; i < lineWidth * rows; i++) {
			int pixel = pixels[i];
			int a = pixel >>> 24;
			int r = (pixel >> 16) & 0xFF;
			int g = (pixel >> 8) & 0xFF;
			int b = pixel & 0xFF;
			// Alpha as a fraction of 255; the compound multiplies truncate each channel back to
			// int. Example: alpha 128 and red 200 give 0.502 * 200 = 100.39, stored as 100.
			float aAsFraction = a * 0.003921569f;
			r *= aAsFraction;
			g *= aAsFraction;
			b *= aAsFraction;
			pixels[i] = a << 24 | r << 16 | g << 8 | b;
		}
	}
	
	public static void unpremultiplyAlpha(int[] pixels, int lineWidth, int rows) {
		for (int i = 0; i < lineWidth * rows; i++) {
			int pixel = pixels[i];
			int a = pixel >>> 24;
			int r = (pixel >> 16) & 0xFF;
			int g = (pixel >> 8) & 0xFF;
			int b = pixel & 0xFF;
			// Alpha 0 would divide by zero and its colour is gone, and alpha 255 needs no change,
			// so both are left as they are.
			if (a == 0 || a == 255) continue;
			// Example: alpha 128 and red 100 give 100 * 1.992 = 199.2, stored as 199, one below
			// the 200 that premultiplyAlpha turned into 100.
			float scale = 255f / a;
			r *= scale;
			g *= scale;
			b *= scale;
			// A channel larger than its alpha would scale past one byte, so each is capped at 255.
			if (r > 255) r = 255;
			if (g > 255) g = 255;
			if (b > 255) b = 255;
			pixels[i] = a << 24 | r << 16 | g << 8 | b;
		}
	}
}
