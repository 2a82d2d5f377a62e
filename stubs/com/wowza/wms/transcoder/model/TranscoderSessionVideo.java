// Stand-in for the streaming server's transcoder's decoded video (the server can't be had here).
package com.wowza.wms.transcoder.model;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class TranscoderSessionVideo {

    private final int decoderWidth;
    private final int decoderHeight;
    private final VideoCodecInfo codecInfo;
    private final List<TranscoderVideoDecoderNotifyBase> frameListeners = new CopyOnWriteArrayList<>();

    public TranscoderSessionVideo(int decoderWidth, int decoderHeight, double frameRate) {
        this.decoderWidth = decoderWidth;
        this.decoderHeight = decoderHeight;
        this.codecInfo = new VideoCodecInfo(frameRate);
    }

    public int getDecoderWidth() {
        return decoderWidth;
    }

    public int getDecoderHeight() {
        return decoderHeight;
    }

    public VideoCodecInfo getCodecInfo() {
        return codecInfo;
    }

    public void addFrameListener(TranscoderVideoDecoderNotifyBase listener) {
        frameListeners.add(listener);
    }

    public List<TranscoderVideoDecoderNotifyBase> getFrameListeners() {
        return frameListeners;
    }
}
