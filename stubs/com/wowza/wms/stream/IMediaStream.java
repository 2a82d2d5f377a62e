// Stand-in for the streaming server's media stream (the server can't be had here).
package com.wowza.wms.stream;

public interface IMediaStream {

    String getName();
}
