// Stand-in for the streaming server's worker thread (the server can't be had here).
package com.wowza.wms.vhost;

public class VHostWorkerThread extends Thread {

    public VHostWorkerThread(IVHost vhost) {
    }
}
