// Stand-in for a host port's SSL settings in the streaming server (the server can't be had here).
package com.wowza.wms.vhost;

public class SSLConfig {

    private final String keyStorePath;
    private final String keyStorePass;

    public SSLConfig(String keyStorePath, String keyStorePass) {
        this.keyStorePath = keyStorePath;
        this.keyStorePass = keyStorePass;
    }

    public String getKeyStorePath() {
        return keyStorePath;
    }

    public String getKeyStorePass() {
        return keyStorePass;
    }
}
