// Stand-in for the streaming server's application instance (the server can't be had here).
package com.wowza.wms.application;

import com.wowza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.wowza.wms.vhost.IVHost;

public interface IApplicationInstance {

    IApplication getApplication();

    String getName();

    IVHost getVHost();

    WMSProperties getProperties();

    void addLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener);
}
