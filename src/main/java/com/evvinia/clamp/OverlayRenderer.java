/*
 * Composites caption overlays onto a single root layer and attaches the rendered bitmap to the
 * video on every decoded frame. The constructor builds the root layer, plus a coordinate grid when
 * calibration is on. addDestination then registers the encoded outputs. On each frame,
 * onBeforeScaleFrame reads the active caption instructions and compares their set hash with the
 * previous frame's. When the hash changes, it builds layers for new instructions through
 * createOverlay, applyTransitions and computeAnchoredPosition, and detaches layers whose
 * instruction is gone. It then steps the root layer's animations and renders once for the source
 * video or once per non-passthrough destination, reusing cached bytes when nothing moved or
 * changed.
 */
package com.evvinia.clamp;

import com.evvinia.clamp.filters.DropShadowFilter;
import com.wowza.wms.logging.WMSLogger;
import com.wowza.wms.transcoder.model.TranscoderSessionVideo;
import com.wowza.wms.transcoder.model.TranscoderSessionVideoEncode;
import com.wowza.wms.transcoder.model.TranscoderStreamDestinationVideo;
import com.wowza.wms.transcoder.model.TranscoderStreamSourceVideo;
import com.wowza.wms.transcoder.model.TranscoderVideoDecoderNotifyBase;
import com.wowza.wms.transcoder.model.TranscoderVideoOverlayFrame;

import java.awt.Color;
import java.awt.Dimension;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

/**
 * Custom extension of {@link TranscoderVideoDecoderNotifyBase} used to register 
 * certain amount of {@link OverlayLayer} objects and corresponding handlers.
 * Main engine handling Clamp business logic.
 */

public final class OverlayRenderer extends TranscoderVideoDecoderNotifyBase {
	/** Current internal {@link ClampSettings} object */
	private ClampSettings settings;
	
	/** Root layer on top of which all additional overlays are added. */
	private OverlayLayer mainImage = null;
	/** Overlays currently attached to the root layer */
	private Set<OverlayLayer> activeOverlays = new HashSet<OverlayLayer>();
	
	/**
	 * One entry per addDestination call, in call order; the frame loop reads each entry's
	 * destination, name and values fields.
	 */
	List<ColorMath> destinations = new ArrayList<ColorMath>();
	/**
	 * Ticked once per enabled frame, only while the root layer exists and the settings lock is
	 * held.
	 */
	private FramePacer framePacer = new FramePacer();
	
	/**
	 * Rendered overlay bytes keyed by "encodeSource" in source mode, or by destination name
	 * otherwise; an entry is reused only when the root layer reports no transition and the caption
	 * set is unchanged.
	 */
	private Map<String, byte[]> encodeCache = new HashMap<String, byte[]>();
	
	/**
	 * Recomputed on every enabled frame from the instruction-set hash, so this initial value is
	 * overwritten before it is read.
	 */
	private boolean captionsChanged = true;
	/**
	 * Starts at 0, which is the hash of an empty Set, so an empty first instruction set counts as
	 * unchanged.
	 */
	private long lastCaptionHash = 0;
	
	/**
	 * Source decoder size captured at construction; used for the calibration grid, fractional
	 * positions and the ticker path, and never updated afterwards.
	 */
	private int width;
	private int height;
	
	/** Reference to {@link WMSLogger} object */
	private WMSLogger logger;
	/** Time of the last invocation */
	private long lastFrameTime = System.currentTimeMillis();
	/** Intervals between recent invocations */
	private List<Long> frameIntervals = new ArrayList<Long>();
	/** Number of fps for the current instance */
	private double fps;
	
	/**
	 * Queried once per enabled frame for the set of currently active instructions.
	 */
	private final CaptionStore captionSource;
	
	/**
	 * Used for the per-stream enable flag, for matching instructions tied to a schedule stream,
	 * and in log messages.
	 */
	private String streamName;
	
	/**
	 * Maps an instruction's image URL to a local file path before an image layer is built.
	 */
	private ImageCache imageResolver;
	/** 
	 * Custom constructor
	 * @param settings {@link ClampSettings} property object representing 
	 * 		all current properties associated with Clamp library
	 * @param width source media width
	 * @param height source media height
	 * @param logger {@link WMSLogger} object
	 * @param fps source media framerate
	 */
	public OverlayRenderer(
						ClampSettings settings, 
						int width, 
						int height, 
						WMSLogger logger, 
						double fps,
						CaptionStore captionSource,
						String streamName,
						ImageCache imageResolver) {
		
		this.settings = settings;
		this.width = width;
		this.height = height;
		this.logger = logger;
		this.fps = fps;
		this.captionSource = captionSource;
		this.streamName = streamName;
		this.imageResolver = imageResolver;
		
		// Root layer spans the whole source frame from the origin; every caption layer is attached
		// to it, and it is the only layer rendered and sent to the video.
		mainImage = new OverlayLayer(0, 0, width, height, 100, -3, fps, 0);

		
		if (settings.isCalibrate()) {
			Color paneColor = Color.black;
			if (settings.isCalibrateInverse()) {
				paneColor = Color.white;
			}
			// Debug grid: one label every 50 px, drawn in white instead of black with clamp.calibrate.inverse.
			// Example: width 1280 gives columns at 0..1250, 26 in all.
			for (int i = 0; 50*i < width; i++) {
				for (int j = 0; 50*j < height; j++) {
					// Each label's text is its own "x;y" pixel offset, and it is attached at that
					// same offset, so it reads out its position on screen.
					OverlayLayer coordinate = new OverlayLayer(
						String.format("%d;%d", 50*i, 50*j), 10, "SansSerif", 0, 
							paneColor, 40, 40, 100, -1, 0);
					mainImage.addLayer(coordinate, 50*i, 50*j);
				}
			}
			
			// Both status lines are sized wider than the frame (width + 10) and are stacked at y
			// 110 and y 160 below.
			OverlayLayer statusInfo = new OverlayLayer("If you see this message then Clamp works fine", 25, 
					"SansSerif", 0, 
					paneColor, width + 10, 60, 100, -2, 0);
			
			OverlayLayer statusHint = new OverlayLayer("Set 'clamp.calibrate' property to false to switch this off", 25, 
					"SansSerif", 0, 
					paneColor, width + 10, 60, 100, -2, 0);
			
			
			mainImage.addLayer(statusInfo, 3, 110);
			mainImage.addLayer(statusHint, 3, 160);

		}
	}
	
	/**
	 * Simple registration method holding information about an actual destination 
	 * associated with current Wowza environment.
	 * @param destId destination name
	 * @param encodeSession {@link TranscoderSessionVideoEncode} object holding 
	 * 					all current information about video encoding session
	 * @param destVideo {@link TranscoderStreamDestinationVideo} holding 
	 * 					all information about current video stream
	 */
	public final void addDestination(
			String destId, 
			TranscoderSessionVideoEncode encodeSession, 
			TranscoderStreamDestinationVideo destVideo) {
		// No duplicate check: registering the same name twice yields two entries that share one
		// encodeCache key.
		destinations.add(new ColorMath(destId, encodeSession, destVideo));
	}

	/**
	 * Main method being called for all video chunks present. Called very early - 
	 * before scaling and watermarking so original picture is non-affected at this state.
	 * Implements {@link TranscoderVideoDecoderNotifyBase#onBeforeScaleFrame(TranscoderSessionVideo, TranscoderStreamSourceVideo, long)}.
	 */
	@Override
	public final void onBeforeScaleFrame(TranscoderSessionVideo sessionVideo, 
									TranscoderStreamSourceVideo streamSourceVideo, 
									long lFrameTime) {

		// Any exception in frame handling is logged and swallowed, so one bad frame never
		// propagates into the transcoder.
		try {
			// Chooses between drawing once on the source video at zoom 1 and drawing separately on
			// each destination at its own scale.
			boolean isRootOverlayOnly = settings.isEncodeSource();

			// When the stream is switched off, overlays at the configured priority are cleared in
			// the active mode. The method then returns before timing and caption work, so
			// activeOverlays and encodeCache keep their contents for when the stream is switched
			// back on.
			if (!settings.getFlag(streamName)) {
				// Throttles the notice to frame times that are multiples of (int)(fps*10); at 25
				// fps that is every 250th time value.
				if (lFrameTime % (int)(fps*10) == 0) {
					logger.info("All Clamp overlays are currently disabled on stream "
										+ streamName);
				}
				if (isRootOverlayOnly ) {
					streamSourceVideo.clearOverlay(settings.getPriority());
				}
				else {
					for (ColorMath dest : destinations) {
						if (!dest.destination.isPassThrough()) {
							dest.destination.clearOverlay(settings.getPriority());
						}
					}				
				}
				return;
			}

			
			long startTime = System.currentTimeMillis();
			// lastFrameTime starts at construction, so the first sample also includes the setup
			// delay; disabled frames are not sampled.
			long interval = startTime - lastFrameTime;
			long taskDuration;
			frameIntervals.add(interval);
			
			// Every 250 samples the mean is logged and the list is cleared; for example, a sum of
			// 10000 ms gives 40 ms. Integer division truncates before the cast to double.
			if (frameIntervals.size() == 250) {
				long averageInterval = 0L;
				for(long frameInterval : frameIntervals) {
					averageInterval += frameInterval;
				}
				averageInterval = averageInterval / 250;
				logger.info("Clamp overlay engine in " + settings.getApplicationName() 
						+ "/" + streamName + " is running. " 
						+ "FrameCount = " + lFrameTime
						+ ", avg invocation interval (for last 250 call): " 
						+ (double) averageInterval );
				frameIntervals.clear();
			}
			lastFrameTime = startTime;
			
			// Layer changes, animation stepping and rendering all run while holding the lock
			// object from settings, which serializes them with any other code that synchronizes on
			// it.
			synchronized (settings.getLock()) {
				// loop through overlays
				// main image should be non-null
				if (mainImage != null) {
					this.framePacer.tick();

					// measuring decoder width and height
					int decoderHeight = sessionVideo.getDecoderHeight();
					int decoderWidth = sessionVideo.getDecoderWidth();
					
					Set<CaptionInstruction> instructions = captionSource.getActiveInstructions();
					// Change detection relies only on Set.hashCode, which is the sum of the
					// element hashes, so the layer lists below are rebuilt only when that sum
					// moves.
					captionsChanged = instructions.hashCode() != this.lastCaptionHash;
					lastCaptionHash = instructions.hashCode();
					
					if (captionsChanged) {
						for (CaptionInstruction instruction : instructions) {
							boolean captionPassed = false;
							
							for (OverlayLayer overlay : activeOverlays) {
								// Layers are created with instruction.hashCode() as their
								// identifier argument and matched back through getId().
								if (overlay.getId() == instruction.hashCode()) {
									captionPassed = true;
									break;
								}
							}
							
							if (!captionPassed) {
								
								// An instruction tied to a schedule applies only when that
								// schedule's stream is this stream; one with no relativeTo applies
								// to every stream.
								if (instruction.getRelativeTo() == null 
										|| streamName.equals(
												instruction.getRelativeTo().getScheduleStream())) {
									OverlayLayer layer = createOverlay(instruction);
									// createOverlay returns null for an unsupported instruction or
									// for text with no measured size; such an instruction is
									// retried the next time the set hash changes.
									if (layer != null) {
										activeOverlays.add(layer);
										double posX = instruction.getPosition().getX();
										double posY = instruction.getPosition().getY();
										// Layer size at zoom 1.0 feeds the anchor math, so the
										// position is computed in source-frame pixels.
										int layerWidth = layer.getWidth(1.0);
										int layerHeight = layer.getHeight(1.0);
										Dimension dim = computeAnchoredPosition(
												instruction.getPosition().getAnchor(),
												posX, posY, 
												layerWidth, layerHeight);
										// The Dimension carries a position: its width is x and its
										// height is y.
										mainImage.addLayer(layer, (int)dim.getWidth(), (int)dim.getHeight());
									}							
								}
							}
						}
						
						// Stale layers are collected first and removed afterwards, because
						// removing from the HashSet while iterating it would throw
						// ConcurrentModificationException.
						List<OverlayLayer> toRemove = new LinkedList<OverlayLayer>();
						for (OverlayLayer activeOverlay : activeOverlays) {
							boolean stillActive = false;
							for (CaptionInstruction i : instructions) {
								if (i.hashCode() == activeOverlay.getId()) {
									stillActive = true;
									break;
								}
							}
							if (!stillActive) {
								mainImage.removeLayer(activeOverlay);
								toRemove.add(activeOverlay);
							}
						}
						
						activeOverlays.removeAll(toRemove);						
					}					

					boolean trans;
							
					try{
						// A true result means something is animating, and it forces a fresh render
						// below. An IndexOutOfBoundsException is treated the same way, so the
						// cache is bypassed instead of reused.
						trans = mainImage.step();	
					} catch (IndexOutOfBoundsException ee) {
						logger.error("IndexOutOfBoundsException when stepping mainImage");
						trans = true;
					}
							
					if (isRootOverlayOnly) {
						byte[] mainData;
						if (!trans && !captionsChanged && encodeCache.containsKey("encodeSource")) {
							mainData = encodeCache.get("encodeSource");
						} else {
							mainData = mainImage.render(1);
							encodeCache.put("encodeSource", mainData);		
						}
						
						TranscoderVideoOverlayFrame frameToSet = 
								new TranscoderVideoOverlayFrame(
										mainImage.getWidth(1), 
										mainImage.getHeight(1), 
										mainData);
						
						frameToSet.setDstX(mainImage.getX(1));
						frameToSet.setDstY(mainImage.getY(1));
						
						streamSourceVideo.addOverlay(settings.getPriority(), frameToSet);
					}
					else { // destination stream
						for (ColorMath dest : destinations) {
							// Passthrough destinations are skipped here, just as they are when
							// clearing, because they receive no overlay.
							if (!dest.destination.isPassThrough()) {
								int currentFrameheight = dest.destination.getFrameSizeHeight();
								int currentFrameWidth = dest.destination.getFrameSizeWidth();
								
								int scaledHeight, scaledWidth;

								int fitMode = dest.destination.getFrameSizeFitMode();
								// Fit mode 6 keeps the decoder dimensions and gives zoom 1.0; any
								// other mode scales to the destination frame size.
								if (fitMode == 6) {
									scaledHeight = decoderHeight;
									scaledWidth = decoderWidth;
								}
								else {
									scaledHeight = currentFrameheight;
									scaledWidth = currentFrameWidth;
								}
								// The smaller ratio keeps the overlay inside both dimensions: a
								// 1920x1080 decoder sent to 640x480 gives min(0.444, 0.333) =
								// 0.333.
								double zoomLevel = Math.min((double)scaledHeight/decoderHeight,
										(double)scaledWidth/decoderWidth);
								
								byte[] mainData;
								// Each destination caches its own render, because each can use a
								// different zoom.
								if (!trans && !captionsChanged && encodeCache.containsKey(dest.name)) {
									mainData = encodeCache.get(dest.name);
								} else {
									mainData = mainImage.render(zoomLevel);
									encodeCache.put(dest.name, mainData);
								}
								
								TranscoderVideoOverlayFrame frameToSet 
									= new TranscoderVideoOverlayFrame(
											mainImage.getWidth(zoomLevel), 
											mainImage.getHeight(zoomLevel), 
											mainData);
								frameToSet.setDstX(mainImage.getX(zoomLevel));
								frameToSet.setDstY(mainImage.getY(zoomLevel));
								dest.destination.addOverlay(settings.getPriority(), frameToSet);
								// Padding from settings is copied into the destination's values
								// array as left, right, top, bottom and reapplied on every frame.
								ControlOptions dstPadding = settings.getPadding();
								
								dest.values[0] = dstPadding.getLeft();
								dest.values[1] = dstPadding.getRight();
								dest.values[2] = dstPadding.getTop();
								dest.values[3] = dstPadding.getBottom();							
								
								dest.destination.setPadding(dest.values);
							}
						}
					}
					captionsChanged = false;
				}
			}	// synchronized
			
			// Includes any time spent waiting for the settings lock.
			taskDuration = System.currentTimeMillis() - startTime;
			
			// Warns above 90% of one frame interval: at 25 fps, 1000/25 = 40 ms gives a 36 ms
			// limit.
			if (taskDuration > ((1000/fps) * 0.9)) {
				logger.warn("onBeforeScaleFrame took " + taskDuration + "ms " 
							+ "which is above the 90% of the interval calculated "
							+ "from the " + fps + " fps in " + settings.getApplicationName());
			}
		} catch (Exception e) {
			logger.error("General Clamp error: " 
										+ e.getMessage(), e);
		}
	}
	
	/**
	 * Coordinates below 1.0 are fractions of the source frame, so 0.5 on a 1280-wide frame becomes
	 * 640; values of 1.0 or more are pixels. The suffix picks horizontal alignment and the prefix
	 * picks vertical alignment, and an unmatched part leaves that coordinate at the raw point. For
	 * example, "bottom-right" at (1200, 700) with a 200x50 layer yields (1000, 650).
	 */
	private Dimension computeAnchoredPosition(String position, double posX, double posY, double width, double height) {
		double xCoord, yCoord;
		if (posX < 1.0) {
			posX = posX * this.width;
		}
		
		if (posY < 1.0) {
			posY = posY * this.height;
		}
		
		xCoord = posX;
		yCoord = posY;
		
		
		if (position.endsWith("-left")) 
		{
			// The int cast truncates the point before any width or height offset is subtracted.
			xCoord = (int) posX;
		}
		else if (position.endsWith("-right")) {
			xCoord = (int)posX - width;
		}
		else if (position.endsWith("-center")) {
			xCoord = (int)posX - width/2;
		}
		
		if (position.startsWith("top-")) {
			yCoord = (int) posY;
		}
		else if (position.startsWith("bottom-")) {
			yCoord = (int)posY - height;
		}
		else if (position.startsWith("center-")) {
			yCoord = (int)posY - height/2;
		}
		
		// Returns a position, not a size: width holds x and height holds y.
		return new Dimension((int)xCoord, (int) yCoord);

	}
	
	private OverlayLayer createOverlay(CaptionInstruction instruction) {
		OverlayLayer layer = null;
		Dimension measured = instruction.getMeasuredDimensions();
		// The first matching kind wins, checked in the order countdown, clock, text, image; an
		// instruction matching none of them yields null.
		if (instruction.getCountDown() > 0) {
			layer = new OverlayLayer(instruction.getCountDown(),
					instruction.getStyle().getSize(), 
					instruction.getStyle().getFont(), 
					instruction.getStyle().getStyle().getValue(), 
					instruction.getStyle().getColor(), 
					(int) measured.getWidth(), 
					(int) measured.getHeight(), 
					instruction.getOpacity(), 
					instruction.hashCode(),
					instruction.getPosition().getZ());
			applyTransitions(instruction, layer);
		} else if (instruction.getClock() != null){
			SimpleDateFormat format;
			try {
				format = new SimpleDateFormat(instruction.getClock());
			} catch (IllegalArgumentException ex) {
				logger.error("Illegal date format found: " 
						+ instruction.getClock() + ". Please look at the docs: " 
						+ "https://docs.oracle.com/javase/7/docs/api/java/text/SimpleDateFormat.html");
				format = new SimpleDateFormat("HH:mm:ss");
			}
			
			layer = new OverlayLayer(format, 
					instruction.getStyle().getSize(), 
					instruction.getStyle().getFont(), 
					instruction.getStyle().getStyle().getValue(), 
					instruction.getStyle().getColor(), 
					(int) measured.getWidth(), 
					(int) measured.getHeight(), 
					instruction.getOpacity(), 
					instruction.hashCode(),
					instruction.getPosition().getZ());
			applyTransitions(instruction, layer);
		} else if (instruction.getText() != null) {
			// Text whose measured width or height is not positive produces no layer.
			if (measured.getWidth() > 0 && measured.getHeight() > 0) {
				layer = new OverlayLayer(instruction.getText(), 
						instruction.getStyle().getSize(), 
						instruction.getStyle().getFont(), 
						instruction.getStyle().getStyle().getValue(), 
						instruction.getStyle().getColor(), 
						(int) measured.getWidth(), 
						(int) measured.getHeight(), 
						instruction.getOpacity(), 
						instruction.hashCode(),
						instruction.getPosition().getZ());
				applyTransitions(instruction, layer);
			}
		} else if (instruction.getImage() != null) {
			String imagePath;
			// A URL image is resolved to a local path through imageResolver; otherwise the image
			// string is used directly as the path.
			if (instruction.isImageUrl()) {
				imagePath = imageResolver.getLocalPath(instruction.getImage());
			} else {
				imagePath = instruction.getImage();
			}

			layer = new OverlayLayer(imagePath, 
					instruction.getOpacity(), 
					instruction.hashCode(),
					this.fps, 
					instruction.getPosition().getZ());
			applyTransitions(instruction, layer);
		}
		Shadow s;
		// The shadow filter is added to any kind of layer that was created.
		if ((s = instruction.getShadow()) != null && layer != null) {
			layer.addFilter(new DropShadowFilter(s.getRadius(), 
					s.getOffsetX(), s.getOffsetY(), s.getOpacity()));
		}
		
		return layer;
		
	}
	
	/**
	 * Durations are in seconds and become frame counts by multiplying by fps. With fps 25, a 10 s
	 * caption, a 1 s fade-in and a 2 s fade-out produce a 25-frame fade, a 175-frame hold (10 - 2
	 * - 1 = 7 s) and a 50-frame fade, 250 frames in all.
	 */
	private void applyTransitions(CaptionInstruction instruction, OverlayLayer layer) {
		if (instruction.getTransitionIn() != null) {
			
			if ("fade".equalsIgnoreCase(instruction.getTransitionIn().getType())) {
				layer.addFade(
						0, 100, instruction.getTransitionIn().getDuration() * fps);
				double duration = 0;
				
				if (instruction.getTransitionOut() != null) {
					duration = instruction.getTransitionOut().getDuration();
				}
				
				layer.addDelay((instruction.getDuration() - duration - instruction.getTransitionIn().getDuration()) * fps);
			}
			
			if ("ticker".equalsIgnoreCase(instruction.getTransitionIn().getType()) 
					|| "ticker-rtl".equalsIgnoreCase(instruction.getTransitionIn().getType())) {
				
				Dimension measured = instruction.getMeasuredDimensions();
				
				// The type is matched case-insensitively above, so "rtl" is looked for in
				// lowercase. Only y follows the fraction rule; no anchor offset applies to a
				// ticker.
				boolean isRTL = instruction.getTransitionIn().getType().toLowerCase().contains("rtl");
				double posY = instruction.getPosition().getY();
                
                if (posY < 1.0) {
                	posY = posY * height;
                }
				
				int y = (int) (posY);
				double distance;
				int maxIdle = 0;

				// A speed of 0 means duration-driven. For example, width 1280, caption 320, 8 s at
				// 25 fps and a 2 s delay give 200 frames, 1600/8 = 200 px/s, and maxIdle = 400 px.
				if (instruction.getTransitionIn().getSpeed() == 0) {
					distance = instruction.getTransitionIn().getDuration() * fps;
					// The whole path, frame width plus caption width, is covered in the duration.
					double pixelRate = (width + measured.getWidth()) / instruction.getTransitionIn().getDuration();
					maxIdle = (int)(pixelRate * instruction.getTransitionIn().getDelay());
				}
				else {
					// With an explicit speed, the extra travel is speed times delay, and the last
					// addMove argument is the path length divided by speed.
					maxIdle = (int)(instruction.getTransitionIn().getSpeed() * instruction.getTransitionIn().getDelay());
					distance = (width + measured.getWidth()) / instruction.getTransitionIn().getSpeed(); 
				}

				// Left-to-right enters at the right edge and exits past -captionWidth;
				// right-to-left mirrors this. maxIdle extends the path beyond the visible edge.
				layer.addMove(isRTL ? (int)-measured.getWidth() : width, y,
						isRTL ? width + maxIdle : (int)-measured.getWidth() - maxIdle, y, distance);

				// The ticker path repeats for as long as the layer stays attached.
				layer.setLoop(true);
				
			}
			
			if ("scroll".equalsIgnoreCase(instruction.getTransitionIn().getType())) {
				Dimension measured = instruction.getMeasuredDimensions();

				double posY = instruction.getPosition().getY();
				double posX = instruction.getPosition().getX();
				Dimension coord = computeAnchoredPosition(instruction.getPosition().getAnchor(),
						posX, posY, measured.getWidth(), measured.getHeight());
				
				double duration = 0;
				
				if (instruction.getTransitionOut() != null) {
					duration = instruction.getTransitionOut().getDuration();
				}
							
				// Enters from the right edge at the anchored y and slides to the anchored x, then
				// holds, using the same hold formula as the fade-in.
				layer.addMove(width, 
						(int) coord.getHeight(), 
						(int) coord.getWidth(), 
						(int) coord.getHeight(), 
						instruction.getTransitionIn().getDuration() * fps);
				layer.addDelay((instruction.getDuration() - duration - instruction.getTransitionIn().getDuration()) * fps);
			}
		}
		
		if (instruction.getTransitionOut() != null) {
			if ("fade".equalsIgnoreCase(instruction.getTransitionOut().getType())) {
				// Without a transition-in, the hold is added here so the fade ends at the
				// caption's duration: 10 s, a 2 s fade and 25 fps give a 200-frame hold and then a
				// 50-frame fade.
				if (instruction.getTransitionIn() == null) {
					layer.addDelay((instruction.getDuration() - instruction.getTransitionOut().getDuration()) * fps);
				}
				
				layer.addFade(100, 0, instruction.getTransitionOut().getDuration() * fps);
			}
			if ("scroll".equalsIgnoreCase(instruction.getTransitionOut().getType())) {
				Dimension measured = instruction.getMeasuredDimensions();

				double posY = instruction.getPosition().getY();
				double posX = instruction.getPosition().getX();
				Dimension coord = computeAnchoredPosition(instruction.getPosition().getAnchor(),
						posX, posY, measured.getWidth(), measured.getHeight());
				
				
								
				// Slides from the anchored position to just off the left edge at -captionWidth,
				// keeping the same y.
				layer.addMove((int) coord.getWidth(), 
						(int) coord.getHeight(), 
						(int) -measured.getWidth(), 
						(int) coord.getHeight(), 
						instruction.getTransitionOut().getDuration() * fps);
			}
			
		}

	}

	@SuppressWarnings("unused")
	private OverlayLayer getMainOverlay() {
		return this.mainImage;
	}
		
}
