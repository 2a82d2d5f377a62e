// Stand-in for the streaming server's module base class (the server can't be had here).
package com.wowza.wms.module;

import com.wowza.wms.logging.WMSLogger;

public class ModuleBase {

    private static final WMSLogger LOGGER = new WMSLogger("module");

    public static WMSLogger getLogger() {
        return LOGGER;
    }
}
