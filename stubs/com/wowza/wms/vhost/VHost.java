// Stand-in for the streaming server's virtual host (the server can't be had here).
package com.wowza.wms.vhost;

import com.wowza.wms.application.WMSProperties;

public class VHost implements IVHost {

    private final WMSProperties properties = new WMSProperties();
    private final HostPortList hostPorts = new HostPortList();

    public WMSProperties getProperties() {
        return properties;
    }

    public HostPortList getHostPortsList() {
        return hostPorts;
    }
}
