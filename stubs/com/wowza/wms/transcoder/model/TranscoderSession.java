// Stand-in for the streaming server's transcoder session (the server can't be had here).
package com.wowza.wms.transcoder.model;

public class TranscoderSession {

    private final TranscoderSessionVideo sessionVideo;

    public TranscoderSession(TranscoderSessionVideo sessionVideo) {
        this.sessionVideo = sessionVideo;
    }

    public TranscoderSessionVideo getSessionVideo() {
        return sessionVideo;
    }
}
