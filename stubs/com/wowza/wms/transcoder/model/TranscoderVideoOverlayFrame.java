// Stand-in for the streaming server's transcoder's overlay frame (the server can't be had here):
// width x height pixels of 4 bytes each, R, G, B, A, drawn at dstX, dstY.
package com.wowza.wms.transcoder.model;

public class TranscoderVideoOverlayFrame {

    private final int width;
    private final int height;
    private final byte[] data;
    private int dstX;
    private int dstY;

    public TranscoderVideoOverlayFrame(int width, int height, byte[] data) {
        this.width = width;
        this.height = height;
        this.data = data;
    }

    public void setDstX(int dstX) {
        this.dstX = dstX;
    }

    public void setDstY(int dstY) {
        this.dstY = dstY;
    }

    public int getWidth() {
        return width;
    }

    public int getHeight() {
        return height;
    }

    public byte[] getData() {
        return data;
    }

    public int getDstX() {
        return dstX;
    }

    public int getDstY() {
        return dstY;
    }
}
