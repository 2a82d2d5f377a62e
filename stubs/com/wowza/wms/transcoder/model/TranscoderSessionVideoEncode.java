// Stand-in for the streaming server's transcoder's encode session (the server can't be had here).
package com.wowza.wms.transcoder.model;

public class TranscoderSessionVideoEncode {
}
