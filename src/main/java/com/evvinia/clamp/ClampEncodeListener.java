package com.evvinia.clamp;

import com.wowza.wms.logging.WMSLogger;
import com.wowza.wms.transcoder.model.LiveStreamTranscoder;
import com.wowza.wms.transcoder.model.LiveStreamTranscoderActionNotifyBase;
import com.wowza.wms.transcoder.model.TranscoderSession;
import com.wowza.wms.transcoder.model.TranscoderSessionVideo;
import com.wowza.wms.transcoder.model.TranscoderSessionVideoEncode;
import com.wowza.wms.transcoder.model.TranscoderStream;
import com.wowza.wms.transcoder.model.TranscoderStreamDestination;
import com.wowza.wms.transcoder.model.TranscoderStreamDestinationVideo;

import java.util.List;

/**
 * Wowza transcoder integration class, attaching {@link OverlayRenderer} object 
 * for further processing when transcoded related functionality is being executed.
 */
public final class ClampEncodeListener extends LiveStreamTranscoderActionNotifyBase {

	/** {@link OverlayRenderer} created on the first encode session setup */
	private OverlayRenderer engine = null;
	/** {@link ClampSettings} object holding core properties */
	private final ClampSettings settings;
	
	private final CaptionStore captionSource;
	
	private final ImageCache imageResolver;
	
	private WMSLogger logger;
	
	/** 
	 * Custom constructor storing all related parameters.
	 * @param settings {@link ClampSettings} object with core properties
	 * @param logger {@link WMSLogger} object to log related messages
	 * @param captionSource {@link CaptionStore} providing caption instructions
	 * @param imageResolver {@link ImageCache} resolving image URLs
	 */
	public ClampEncodeListener(
							ClampSettings settings,
							WMSLogger logger,
							CaptionStore captionSource,
							ImageCache imageResolver) {
		this.settings = settings;
		this.logger = logger;
		this.captionSource = captionSource;
		this.imageResolver = imageResolver;
	}
	
	
	/**
	 * Methods being implemented from super-class.
	 * Called whenever new encoded session is being created.
	 */
	public final void onSessionVideoEncodeSetup(LiveStreamTranscoder transcoder,
			TranscoderSessionVideoEncode encodeSession) {
		
		// The transcoding stream may be null, and in that case no engine is built.
		TranscoderStream ts = transcoder.getTranscodingStream();
		logger.info("Setting up new Clamp video encode session in stream " 
				+ transcoder.getStreamName());
		
		if (ts != null) {
			// only the first session creates the engine
			if (engine == null) {
				TranscoderSession session = transcoder.getTranscodingSession();
				TranscoderSessionVideo tsv = session.getSessionVideo();
				List<TranscoderStreamDestination> destList = ts.getDestinations();
				
				// The engine works at the decoder's resolution, before any per-destination
				// scaling.
				int renderWidth = tsv.getDecoderWidth();
				int renderHeight = tsv.getDecoderHeight();
				double framerate = tsv.getCodecInfo().getFrameRate();
				logger.info("Decoder width = " + renderWidth 
						+ ", decoder height = " + renderHeight 
						+ ", frame rate = " + framerate);
				
				engine = new OverlayRenderer(settings, 
											renderWidth,
											renderHeight,
											logger,
											framerate,
											captionSource,
											transcoder.getStreamName(),
											imageResolver);
					// Only destinations that exist when the first session is set up are
					// registered; later encode setups never add more, because engine is already
					// non-null.
					tsv.addFrameListener(engine);
					// register encoded destinations with the engine
					for (TranscoderStreamDestination dest : destList) {
						TranscoderStreamDestinationVideo destVideo = dest.getVideo();
						// Every destination is paired with this first encodeSession; destinations
						// without a video part are skipped.
						if (encodeSession != null && destVideo != null) {
							engine.addDestination(dest.getName(), 
									encodeSession, destVideo);
						}
					}
			}
		}
	}
}
