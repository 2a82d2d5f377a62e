// Stand-in for the streaming server's transcoder's frame listener base (the server can't be had here).
package com.wowza.wms.transcoder.model;

public class TranscoderVideoDecoderNotifyBase {

    public void onBeforeScaleFrame(TranscoderSessionVideo sessionVideo, TranscoderStreamSourceVideo sourceVideo, long frameCount) {
    }
}
