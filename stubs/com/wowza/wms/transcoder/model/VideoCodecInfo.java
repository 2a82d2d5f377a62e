// Stand-in for the streaming server's transcoder's video codec info (the server can't be had here).
package com.wowza.wms.transcoder.model;

public class VideoCodecInfo {

    private final double frameRate;

    public VideoCodecInfo(double frameRate) {
        this.frameRate = frameRate;
    }

    public double getFrameRate() {
        return frameRate;
    }
}
