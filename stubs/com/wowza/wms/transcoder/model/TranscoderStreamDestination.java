// Stand-in for the streaming server's transcoder destination (the server can't be had here).
package com.wowza.wms.transcoder.model;

public class TranscoderStreamDestination {

    private final String name;
    private final TranscoderStreamDestinationVideo video;

    public TranscoderStreamDestination(String name, TranscoderStreamDestinationVideo video) {
        this.name = name;
        this.video = video;
    }

    public String getName() {
        return name;
    }

    public TranscoderStreamDestinationVideo getVideo() {
        return video;
    }
}
