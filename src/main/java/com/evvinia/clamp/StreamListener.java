/*
 * Callback contract notified with a stream name when a stream starts or stops.
 */
package com.evvinia.clamp;

public interface StreamListener {
	void onNewStreamStarted(String streamName);
	void onStreamStopped(String streamName);

}
