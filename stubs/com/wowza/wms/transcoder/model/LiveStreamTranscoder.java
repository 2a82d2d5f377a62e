// Stand-in for the streaming server's transcoder (the server can't be had here).
package com.wowza.wms.transcoder.model;

import com.wowza.wms.stream.livetranscoder.ILiveStreamTranscoder;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class LiveStreamTranscoder implements ILiveStreamTranscoder {

    private final String streamName;
    private final TranscoderStream transcodingStream;
    private final TranscoderSession transcodingSession;
    private final List<LiveStreamTranscoderActionNotifyBase> actionListeners = new CopyOnWriteArrayList<>();

    public LiveStreamTranscoder(String streamName, TranscoderStream transcodingStream, TranscoderSession transcodingSession) {
        this.streamName = streamName;
        this.transcodingStream = transcodingStream;
        this.transcodingSession = transcodingSession;
    }

    public void addActionListener(LiveStreamTranscoderActionNotifyBase listener) {
        actionListeners.add(listener);
    }

    public List<LiveStreamTranscoderActionNotifyBase> getActionListeners() {
        return actionListeners;
    }

    public TranscoderStream getTranscodingStream() {
        return transcodingStream;
    }

    public TranscoderSession getTranscodingSession() {
        return transcodingSession;
    }

    public String getStreamName() {
        return streamName;
    }
}
