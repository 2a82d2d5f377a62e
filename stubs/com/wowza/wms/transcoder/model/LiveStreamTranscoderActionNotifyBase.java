// Stand-in for the streaming server's transcoder's action listener base (the server can't be had here).
package com.wowza.wms.transcoder.model;

public class LiveStreamTranscoderActionNotifyBase {

    public void onSessionVideoEncodeSetup(LiveStreamTranscoder transcoder, TranscoderSessionVideoEncode encodeSession) {
    }
}
