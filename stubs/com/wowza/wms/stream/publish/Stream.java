// Stand-in for the streaming server's server-side playlist stream (the server can't be had here).
package com.wowza.wms.stream.publish;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class Stream {

    private final String name;
    private final List<IStreamActionNotify> listeners = new CopyOnWriteArrayList<>();
    private PlaylistItem current;

    public Stream(String name) {
        this.name = name;
    }

    public String getName() {
        return name;
    }

    public void addListener(IStreamActionNotify listener) {
        listeners.add(listener);
    }

    /** Ends the current item and starts the given one, telling every listener. */
    public void play(PlaylistItem item) {
        for (IStreamActionNotify listener : listeners) {
            if (current != null) {
                listener.onPlaylistItemStop(this, current);
            }
            listener.onPlaylistItemStart(this, item);
        }
        current = item;
    }
}
