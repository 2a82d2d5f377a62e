// Stand-in for the streaming server's transcoder listener (the server can't be had here).
package com.wowza.wms.stream.livetranscoder;

import com.wowza.wms.stream.IMediaStream;

public interface ILiveStreamTranscoderNotify {

    void onLiveStreamTranscoderCreate(ILiveStreamTranscoder transcoder, IMediaStream stream);

    void onLiveStreamTranscoderDestroy(ILiveStreamTranscoder transcoder, IMediaStream stream);

    void onLiveStreamTranscoderInit(ILiveStreamTranscoder transcoder, IMediaStream stream);
}
