// Stand-in for the streaming server's playlist listener (the server can't be had here).
package com.wowza.wms.stream.publish;

public interface IStreamActionNotify {

    void onPlaylistItemStart(Stream stream, PlaylistItem item);

    void onPlaylistItemStop(Stream stream, PlaylistItem item);
}
