// Stand-in for an item of the streaming server's server-side playlist (the server can't be had here).
package com.wowza.wms.stream.publish;

public class PlaylistItem {

    private final String name;
    private final int index;

    public PlaylistItem(String name, int index) {
        this.name = name;
        this.index = index;
    }

    public String getName() {
        return name;
    }

    public int getIndex() {
        return index;
    }
}
