// Stand-in for the streaming server's live stream transcoder (the server can't be had here).
package com.wowza.wms.stream.livetranscoder;

public interface ILiveStreamTranscoder {
}
