// Stand-in for the streaming server's application (the server can't be had here).
package com.wowza.wms.application;

import com.wowza.wms.vhost.IVHost;

public class Application implements IApplication {

    private final String name;
    private final IVHost vhost;
    private final String configPath;

    public Application(String name, IVHost vhost, String configPath) {
        this.name = name;
        this.vhost = vhost;
        this.configPath = configPath;
    }

    public String getName() {
        return name;
    }

    public IVHost getVHost() {
        return vhost;
    }

    public String getConfigPath() {
        return configPath;
    }
}
