// Stand-in for the streaming server's transcoder stream (the server can't be had here).
package com.wowza.wms.transcoder.model;

import java.util.List;

public class TranscoderStream {

    private final List<TranscoderStreamDestination> destinations;

    public TranscoderStream(List<TranscoderStreamDestination> destinations) {
        this.destinations = destinations;
    }

    public List<TranscoderStreamDestination> getDestinations() {
        return destinations;
    }
}
