package com.evvinia.clamp;

import com.wowza.wms.logging.WMSLogger;

import java.awt.AlphaComposite;
import java.awt.Color;
import java.awt.Font;
import java.awt.Graphics2D;
import java.awt.RenderingHints;
import java.awt.geom.AffineTransform;
import java.awt.image.BufferedImage;
import java.awt.image.BufferedImageOp;
import java.awt.image.DataBufferInt;
import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.nio.IntBuffer;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Comparator;
import java.util.Date;
import java.util.List;
import java.util.concurrent.ForkJoinPool;
import java.util.function.DoubleConsumer;

import javax.imageio.ImageIO;

import org.apache.log4j.Logger;

/**
 * A layer of the overlay: the root, the size of the decoded frame, or a text, clock, countdown
 * or image caption placed inside another layer. A layer runs its queue of animations one frame
 * per {@link #step()} and is rendered with its children to R,G,B,A bytes.
 */
public final class OverlayLayer {

	private static final Logger log = WMSLogger.getLogger(OverlayLayer.class);
	/** Pixels below which one task turns ARGB into RGBA without splitting the range. */
	private static final long ROTATE_THRESHOLD = 1 << 16;

	/** One step of the animation queue: a state for each progress 0..1, or a hold when null. */
	private static final class Animation {
		private final double frames;
		private final DoubleConsumer state;

		private Animation(double frames, DoubleConsumer state) {
			this.frames = frames;
			this.state = state;
		}
	}

	private final int id;
	private final int z;
	private int x;
	private int y;
	private final int width;
	private final int height;
	private final int opacity;
	/** Percentage of the opacity that fades leave visible. */
	private int fade = 100;
	private double fps;

	private final List<OverlayLayer> children = new ArrayList<>();
	private final List<BufferedImageOp> filters = new ArrayList<>();
	private final List<Animation> animations = new ArrayList<>();
	private int animationIndex;
	private int animationFrame;
	private boolean loop;

	private String text;
	private Font font;
	private Color color;
	private SimpleDateFormat clockFormat;
	private int countDown;
	private long frames;
	private BufferedImage image;

	public OverlayLayer(int x, int y, int width, int height, int opacity, int id, double fps, int z) {
		this.x = x;
		this.y = y;
		this.width = width;
		this.height = height;
		this.opacity = opacity;
		this.id = id;
		this.fps = fps;
		this.z = z;
	}

	public OverlayLayer(String text, int size, String font, int style, Color color,
			int width, int height, int opacity, int id, int z) {
		this(0, 0, width, height, opacity, id, 0, z);
		this.text = text;
		this.font = new Font(font, style, size);
		this.color = color;
	}

	public OverlayLayer(int seconds, int size, String font, int style, Color color,
			int width, int height, int opacity, int id, int z) {
		this(String.valueOf(seconds), size, font, style, color, width, height, opacity, id, z);
		this.countDown = seconds;
	}

	public OverlayLayer(SimpleDateFormat format, int size, String font, int style, Color color,
			int width, int height, int opacity, int id, int z) {
		this(format.format(new Date()), size, font, style, color, width, height, opacity, id, z);
		this.clockFormat = format;
	}

	public OverlayLayer(String imagePath, int opacity, int id, double fps, int z) {
		this(0, 0, 0, 0, opacity, id, fps, z);
		try {
			image = ImageIO.read(new File(imagePath));
		} catch (IOException e) {
			// logged below
		}
		if (image == null) {
			log.error("Image " + imagePath + " can't be read, it is drawn as nothing");
		}
	}

	/** Places a child at x, y inside this layer; it takes this layer's frame rate if it has none. */
	public final void addLayer(OverlayLayer layer, int x, int y) {
		layer.x = x;
		layer.y = y;
		if (layer.fps <= 0) {
			layer.fps = fps;
		}
		layer.startState();
		children.add(layer);
	}

	public final void removeLayer(OverlayLayer layer) {
		children.remove(layer);
	}

	public final int getId() {
		return id;
	}

	public final int getWidth(double zoom) {
		return (int) Math.round((image != null ? image.getWidth() : width) * zoom);
	}

	public final int getHeight(double zoom) {
		return (int) Math.round((image != null ? image.getHeight() : height) * zoom);
	}

	public final int getX(double zoom) {
		return (int) Math.round(x * zoom);
	}

	public final int getY(double zoom) {
		return (int) Math.round(y * zoom);
	}

	public final void addFilter(BufferedImageOp filter) {
		filters.add(filter);
	}

	public final void addFade(int fromOpacity, int toOpacity, double frames) {
		addAnimation(new Animation(frames, p -> fade = (int) Math.round(fromOpacity + (toOpacity - fromOpacity) * p)));
	}

	public final void addDelay(double frames) {
		addAnimation(new Animation(frames, null));
	}

	public final void addMove(int x1, int y1, int x2, int y2, double frames) {
		addAnimation(new Animation(frames, p -> {
			x = (int) Math.round(x1 + (x2 - x1) * p);
			y = (int) Math.round(y1 + (y2 - y1) * p);
		}));
	}

	public final void setLoop(boolean loop) {
		this.loop = loop;
	}

	private void addAnimation(Animation animation) {
		animations.add(animation);
		startState();
	}

	/** A layer whose first animation is a fade or a move starts in its first state. */
	private void startState() {
		if (!animations.isEmpty() && animations.get(0).state != null && animationIndex == 0 && animationFrame == 0) {
			animations.get(0).state.accept(0);
		}
	}

	/**
	 * Advances this layer and its children one frame.
	 * @return true when anything visible changed
	 */
	public final boolean step() {
		boolean changed = false;
		frames++;
		if (animationIndex < animations.size()) {
			Animation animation = animations.get(animationIndex);
			animationFrame++;
			if (animation.state != null) {
				animation.state.accept(animation.frames <= 0 ? 1 : Math.min(1, animationFrame / animation.frames));
				changed = true;
			}
			if (animationFrame >= animation.frames) {
				animationFrame = 0;
				animationIndex++;
				if (loop && animationIndex == animations.size()) {
					animationIndex = 0;
				}
			}
		}
		if (clockFormat != null || countDown > 0) {
			String shown = clockFormat != null ? clockFormat.format(new Date())
				: String.valueOf(Math.max(0, countDown - (int) (frames / fps)));
			changed |= !shown.equals(text);
			text = shown;
		}
		for (OverlayLayer child : children) {
			changed |= child.step();
		}
		return changed;
	}

	/**
	 * @return this layer and its children at the zoom, as 4 bytes a pixel in R,G,B,A order, row by
	 *         row, getWidth(zoom) x getHeight(zoom) pixels
	 */
	public final byte[] render(double zoom) {
		// an opaque layer's own picture is the result; else it is drawn at its opacity on a transparent canvas
		BufferedImage canvas = alpha() >= 1 ? picture(zoom) : null;
		if (canvas == null || canvas.getType() != BufferedImage.TYPE_INT_ARGB) {
			canvas = new BufferedImage(getWidth(zoom), getHeight(zoom), BufferedImage.TYPE_INT_ARGB);
			Graphics2D g = canvas.createGraphics();
			g.translate(-getX(zoom), -getY(zoom));
			paint(g, zoom);
			g.dispose();
		}
		int[] argb = ((DataBufferInt) canvas.getRaster().getDataBuffer()).getData();
		ForkJoinPool.commonPool().invoke(new IntRotateTask(0, argb.length, IntBuffer.wrap(argb), ROTATE_THRESHOLD));
		ByteBuffer bytes = ByteBuffer.allocate(argb.length * 4);
		bytes.asIntBuffer().put(argb);
		return bytes.array();
	}

	private float alpha() {
		return Math.min(1f, opacity * fade / 10000f);
	}

	/** Draws this layer's picture at its place in the parent, at its opacity. */
	private void paint(Graphics2D parent, double zoom) {
		BufferedImage canvas = alpha() > 0 ? picture(zoom) : null;
		if (canvas != null) {
			Graphics2D onParent = (Graphics2D) parent.create();
			onParent.setComposite(AlphaComposite.getInstance(AlphaComposite.SRC_OVER, alpha()));
			onParent.drawImage(canvas, getX(zoom), getY(zoom), null);
			onParent.dispose();
		}
	}

	/** This layer at the zoom: content, children in ascending z, then filters; null when it has no size. */
	private BufferedImage picture(double zoom) {
		int w = getWidth(zoom);
		int h = getHeight(zoom);
		if (w <= 0 || h <= 0) {
			return null;
		}
		BufferedImage canvas = new BufferedImage(w, h, BufferedImage.TYPE_INT_ARGB);
		Graphics2D g = canvas.createGraphics();
		g.setRenderingHint(RenderingHints.KEY_TEXT_ANTIALIASING, RenderingHints.VALUE_TEXT_ANTIALIAS_ON);
		g.scale(zoom, zoom);
		if (image != null) {
			g.drawImage(image, 0, 0, null);
		} else if (text != null) {
			g.setFont(font);
			g.setColor(color);
			g.drawString(text, 0, g.getFontMetrics().getAscent());
		}
		g.setTransform(new AffineTransform());
		List<OverlayLayer> ordered = new ArrayList<>(children);
		ordered.sort(Comparator.comparingInt(layer -> layer.z));
		for (OverlayLayer child : ordered) {
			child.paint(g, zoom);
		}
		g.dispose();
		for (BufferedImageOp filter : filters) {
			canvas = filter.filter(canvas, null);
		}
		return canvas;
	}
}
