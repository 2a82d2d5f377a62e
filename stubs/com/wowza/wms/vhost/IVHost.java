// Stand-in for the streaming server's virtual host (the server can't be had here).
package com.wowza.wms.vhost;

import com.wowza.wms.application.WMSProperties;

public interface IVHost {

    WMSProperties getProperties();

    HostPortList getHostPortsList();
}
