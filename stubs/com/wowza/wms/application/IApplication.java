// Stand-in for the streaming server's application (the server can't be had here).
package com.wowza.wms.application;

import com.wowza.wms.vhost.IVHost;

public interface IApplication {

    String getName();

    IVHost getVHost();

    /** The application's config file, e.g. conf/live/Application.properties under the server's home. */
    String getConfigPath();
}
