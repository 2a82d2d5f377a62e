// Stand-in for the streaming server's transcoder destination's video (the server can't be had here).
package com.wowza.wms.transcoder.model;

public class TranscoderStreamDestinationVideo extends TranscoderVideoOverlays {

    private final boolean passThrough;
    private final int frameSizeWidth;
    private final int frameSizeHeight;
    private final int frameSizeFitMode;
    private int[] padding = new int[4];

    public TranscoderStreamDestinationVideo(boolean passThrough, int frameSizeWidth, int frameSizeHeight, int frameSizeFitMode) {
        this.passThrough = passThrough;
        this.frameSizeWidth = frameSizeWidth;
        this.frameSizeHeight = frameSizeHeight;
        this.frameSizeFitMode = frameSizeFitMode;
    }

    public boolean isPassThrough() {
        return passThrough;
    }

    public int getFrameSizeWidth() {
        return frameSizeWidth;
    }

    public int getFrameSizeHeight() {
        return frameSizeHeight;
    }

    public int getFrameSizeFitMode() {
        return frameSizeFitMode;
    }

    /** Left, right, top, bottom. */
    public void setPadding(int[] padding) {
        this.padding = padding.clone();
    }

    public int[] getPadding() {
        return padding;
    }
}
