// Stand-in for a host port of the streaming server (the server can't be had here).
package com.wowza.wms.vhost;

public class HostPort {

    private final int port;
    private final SSLConfig sslConfig;

    public HostPort(int port, SSLConfig sslConfig) {
        this.port = port;
        this.sslConfig = sslConfig;
    }

    public SSLConfig getSSLConfig() {
        return sslConfig;
    }

    public boolean isSecure() {
        return sslConfig != null;
    }

    public int getPort() {
        return port;
    }
}
