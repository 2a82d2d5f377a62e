package com.evvinia.clamp.filters;

import java.awt.AlphaComposite;
import java.awt.Graphics2D;
import java.awt.Rectangle;
import java.awt.geom.AffineTransform;
import java.awt.image.BandCombineOp;
import java.awt.image.BufferedImage;
import java.awt.image.ColorModel;

/**
 * Blurred drop shadow filter.
 * 
 * @see BlurFilter
 * 
 */
public final class DropShadowFilter extends BufferedImageFilter {

	private static long serialVersionUID = 6310370419462785691L;

	/** Amount of blurring. */
	private int blurRadius = 5;

	/** Horizontal shadow offset. (<0 =left, >0 = right). */
	private int offsetX = 5;

	/** Vertical shadow offset. (<0 =up, >0 = down). */
	private int offsetY = 5;

	/** Shadow opacity. */
	private float opacity = 0.5f;

	/** If true the canvas (image bounds) will be expanded: blurRadius+offsetX. */
	private boolean expandCanvas = false;

	/** If true the shadow will be cast without the original image. */
	private boolean shadowOnly = false;

	/** Color of the shadow. */
	private int shadowColor = 0xff_00_00_00;

	/**
	 * Creates a default shadow filter (blurRadius=5,offsets=5,opacity=0.5).
	 */
	public DropShadowFilter() {
		super();
	}

	/**
	 * Creates a shadow filter with specified blurRadius,offset and opacity.
	 * @param blurRadius Simulated blur radius in px (0 for no blur)
	 * @param offsetX Horizontal shadow offset in px
	 * @param offsetY Vertical shadow offset in px
	 * @param opacity Shadow alpha: from 0.0(transparent) to
	 *            1.0(opaque/black)
	 */
	public DropShadowFilter(final int blurRadius, final int offsetX,
			final int offsetY, final float opacity) {
		this.blurRadius = blurRadius;
		this.offsetX = offsetX;
		this.offsetY = offsetY;
		this.opacity = opacity;
	}

	private void setOffsetX(final int offsetX) {
			this.offsetX = offsetX;
	}

	private int getOffsetX() {
		return this.offsetX;
	}

	private void setOffsetY(final int offsetY) {
		this.offsetY = offsetY;
	}

	private int getOffsetY() {
		return this.offsetY;
	}

	private void setBlurRadius(final int blurRadius) {
		this.blurRadius = blurRadius;
	}

	private int getBlurRadius() {
		return this.blurRadius;
	}

	private void setOpacity(final float opacity) {
		this.opacity = opacity;
	}

	private float getOpacity() {
		return this.opacity;
	}

	private void setShadowColor(final int shadowColor) {
		this.shadowColor = shadowColor;
	}

	private int getShadowColor() {
		return this.shadowColor;
	}

	private void setExpandCanvas(final boolean expand) {
		this.expandCanvas = expand;
	}

	private boolean isExpandCanvas() {
		return this.expandCanvas;
	}

	private void setShadowOnly(final boolean showOnly) {
		this.shadowOnly = showOnly;
	}

	private boolean isShadowOnly() {
		return this.shadowOnly;
	}

	/**
	 * Expands the given bounds by the shadow offsets and blur radius when the
	 * canvas is to be expanded.
	 * @param bounds The bounds to expand
	 */
	private void expandBounds(final Rectangle bounds) {
		// Only width and height grow, and the origin stays put. Example: offsetX=-5 with blur 5
		// adds 15 to the width.
		if (this.expandCanvas) {
			// in case of left or right shadows
			bounds.width += Math.abs(this.offsetX) + 2 * this.blurRadius;
			// in case of up or down shadows
			bounds.height += Math.abs(this.offsetY) + 2 * this.blurRadius;
		}
	}

	@Override
	public final BufferedImage filter(final BufferedImage bufferedImage,
			final BufferedImage copy) {

		final int width = bufferedImage.getWidth();
		final int height = bufferedImage.getHeight();

		BufferedImage dest = copy;
		if (dest == null) {
			if (this.expandCanvas) {
				final ColorModel cmodel = bufferedImage.getColorModel();
				dest = new BufferedImage(cmodel, cmodel
						.createCompatibleWritableRaster(bufferedImage.getWidth(),
								bufferedImage.getHeight()),
						cmodel.isAlphaPremultiplied(), null);
			} else {
				dest = createCompatibleDestImage(bufferedImage, null);
			}
		}

		/*
		 * Step1: Extract only the alpha channel from the source image,
		 * scaled by the shadow opacity.
		 */
		final float[][] alphaMatrix = new float[4][4];

		// BandCombineOp rows are output bands, and only alpha gets a nonzero weight. Output colour
		// is 0, and alpha is opacity times source alpha, so alpha 200 at opacity 0.5 gives 100. A
		// 4-column matrix needs a source raster with exactly four bands.
		alphaMatrix[0][3] = 0f;
		alphaMatrix[1][3] = 0f;
		alphaMatrix[2][3] = 0f;
		alphaMatrix[3][3] = this.opacity;//apply shadow opacity

		//set variable to hold image with alpha only
		BufferedImage blurLayer = new BufferedImage(width, height,
				BufferedImage.TYPE_INT_ARGB);

		//calculate the image with the alpha matrix
		new BandCombineOp(alphaMatrix, null).filter(bufferedImage.getRaster(),
				blurLayer.getRaster());

		/*
		 * Step 2: blur the alpha layer (not the source, otherwise we get the whole image).
		 */
		blurLayer = new BlurFilter(this.blurRadius).filter(blurLayer, null);

		/*
		 * Step 3: Paint the blurred layer onto the destination.
		 */
		final Graphics2D g2d = dest.createGraphics();
		// Opacity is applied a second time here, so source alpha 200 at opacity 0.5 paints at
		// about 50.
		g2d.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, this.opacity));//value=opacity

		//Now recenter the image to account for the blur
		if (this.expandCanvas) {
			g2d.translate(Math.max(0, this.blurRadius - this.offsetY),
					Math.max(0, this.blurRadius - this.offsetX));
		}

		//Now offset the image to display the shadow
		g2d.drawRenderedImage(blurLayer, AffineTransform.getTranslateInstance(
				this.offsetX, this.offsetY));

		// With shadowOnly set, the result holds only the blurred, offset shadow.
		if (!this.shadowOnly) {
			/* Step 4: Finally paint the ORIGINAL image over the shadow */
			g2d.setComposite(AlphaComposite.SrcOver);
			// Drawn at the origin with full SrcOver, so opaque source pixels hide the shadow
			// beneath them.
			g2d.drawRenderedImage(bufferedImage, null);
		}

		// Let go of all system resources in this Graphics
		g2d.dispose();
		// Return the buffered image
		return dest;
	}

	@Override
	public final String toString() {
		return "Stylize/Drop Shadow...";
	}
}
