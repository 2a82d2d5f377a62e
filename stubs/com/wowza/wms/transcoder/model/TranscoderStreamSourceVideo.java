// Stand-in for the streaming server's transcoder's source video (the server can't be had here).
package com.wowza.wms.transcoder.model;

public class TranscoderStreamSourceVideo extends TranscoderVideoOverlays {
}
