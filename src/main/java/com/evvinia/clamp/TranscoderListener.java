/*
 * Reacts to live stream transcoder lifecycle callbacks. On creation it tells the stream listener a
 * stream started and attaches a new encode listener built from the shared settings, logger,
 * caption store and image cache. On destruction it reports the stop, and init does nothing.
 */
package com.evvinia.clamp;

import com.wowza.wms.logging.WMSLogger;
import com.wowza.wms.stream.IMediaStream;
import com.wowza.wms.stream.livetranscoder.ILiveStreamTranscoder;
import com.wowza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.wowza.wms.transcoder.model.LiveStreamTranscoder;

/**
 * Used to handle streams as soon as they appear.
 */
public final class TranscoderListener implements ILiveStreamTranscoderNotify {
	private final WMSLogger logger;
	private final CaptionStore captionBuffer;
	private final StreamListener tracker;
	private final ClampSettings config;
	private final ImageCache imageCache;
	
	public TranscoderListener(ClampSettings config, StreamListener tracker,
			WMSLogger logger, CaptionStore captionBuffer, ImageCache imageCache) {
		this.config = config;
		this.tracker = tracker;
		this.logger = logger;
		this.captionBuffer = captionBuffer;
		this.imageCache = imageCache;
	}
	
	@Override
	public final void onLiveStreamTranscoderCreate(ILiveStreamTranscoder transcoder, IMediaStream stream) {
		logger.info("Starting new stream transcoding for stream: " + stream.getName());
		// The tracker hears of the stream before the next line attaches a fresh encode listener;
		// that cast assumes the transcoder is a LiveStreamTranscoder and throws ClassCastException
		// otherwise.
		tracker.onNewStreamStarted(stream.getName());
		((LiveStreamTranscoder)transcoder).addActionListener(new ClampEncodeListener(config, logger, captionBuffer, imageCache));
	}

	@Override
	public final void onLiveStreamTranscoderDestroy(ILiveStreamTranscoder transcoder, IMediaStream stream) {
		logger.info("Stopped transcoding stream: " + stream.getName());
		// Only the tracker is notified; nothing attached at creation is removed here.
		tracker.onStreamStopped(stream.getName());
	}

	@Override
	public final void onLiveStreamTranscoderInit(ILiveStreamTranscoder transcoder, IMediaStream stream) {
	}

}
