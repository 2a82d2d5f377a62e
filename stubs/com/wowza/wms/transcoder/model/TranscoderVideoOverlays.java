// Stand-in for the streaming server's transcoder video that takes overlay frames (the server can't be had here):
// it keeps them by priority so the host example can show them.
package com.wowza.wms.transcoder.model;

import java.util.Map;
import java.util.concurrent.ConcurrentSkipListMap;

public class TranscoderVideoOverlays {

    private final Map<Integer, TranscoderVideoOverlayFrame> overlays = new ConcurrentSkipListMap<>();

    public void addOverlay(int priority, TranscoderVideoOverlayFrame frame) {
        overlays.put(priority, frame);
    }

    public void clearOverlay(int priority) {
        overlays.remove(priority);
    }

    public Map<Integer, TranscoderVideoOverlayFrame> getOverlays() {
        return overlays;
    }
}
