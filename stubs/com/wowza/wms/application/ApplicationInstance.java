// Stand-in for the streaming server's application instance (the server can't be had here).
package com.wowza.wms.application;

import com.wowza.wms.stream.livetranscoder.ILiveStreamTranscoderNotify;
import com.wowza.wms.vhost.IVHost;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class ApplicationInstance implements IApplicationInstance {

    private final IApplication application;
    private final String name;
    private final WMSProperties properties = new WMSProperties();
    private final List<ILiveStreamTranscoderNotify> transcoderListeners = new CopyOnWriteArrayList<>();

    public ApplicationInstance(IApplication application, String name) {
        this.application = application;
        this.name = name;
    }

    public IApplication getApplication() {
        return application;
    }

    public String getName() {
        return name;
    }

    public IVHost getVHost() {
        return application.getVHost();
    }

    public WMSProperties getProperties() {
        return properties;
    }

    public void addLiveStreamTranscoderListener(ILiveStreamTranscoderNotify listener) {
        transcoderListeners.add(listener);
    }

    public List<ILiveStreamTranscoderNotify> getLiveStreamTranscoderListeners() {
        return transcoderListeners;
    }
}
