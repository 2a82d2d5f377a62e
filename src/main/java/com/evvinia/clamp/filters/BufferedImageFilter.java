package com.evvinia.clamp.filters;

import java.awt.RenderingHints;
import java.awt.geom.Point2D;
import java.awt.geom.Rectangle2D;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.ColorModel;

/**
 * Base of the filters that make a new image of the same size from a source image.
 */
public abstract class BufferedImageFilter implements BufferedImageOp {

	@Override
	public abstract BufferedImage filter(BufferedImage src, BufferedImage dest);

	@Override
	public BufferedImage createCompatibleDestImage(BufferedImage src, ColorModel destModel) {
		ColorModel model = destModel != null ? destModel : src.getColorModel();
		return new BufferedImage(model, model.createCompatibleWritableRaster(src.getWidth(), src.getHeight()),
				model.isAlphaPremultiplied(), null);
	}

	@Override
	public Rectangle2D getBounds2D(BufferedImage src) {
		return src.getRaster().getBounds();
	}

	@Override
	public Point2D getPoint2D(Point2D srcPt, Point2D dstPt) {
		Point2D point = dstPt != null ? dstPt : new Point2D.Double();
		point.setLocation(srcPt);
		return point;
	}

	@Override
	public RenderingHints getRenderingHints() {
		return null;
	}
}
