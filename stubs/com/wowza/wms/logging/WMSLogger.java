// Stand-in for the streaming server's logger (the server can't be had here): prints to the console.
package com.wowza.wms.logging;

import org.apache.log4j.BasicConfigurator;
import org.apache.log4j.Level;
import org.apache.log4j.LogManager;
import org.apache.log4j.Logger;

public class WMSLogger extends Logger {

    static {
        if (!LogManager.getRootLogger().getAllAppenders().hasMoreElements()) {
            BasicConfigurator.configure();
        }
    }

    public WMSLogger(String name) {
        super(name);
        // a logger made with new is in no hierarchy: join it so that log4j's own methods print too
        repository = LogManager.getLoggerRepository();
        parent = LogManager.getRootLogger();
    }

    public void info(String msg) {
        super.info(msg);
    }

    public void warn(String msg) {
        super.warn(msg);
    }

    public void error(String msg) {
        super.error(msg);
    }

    public void error(String msg, Throwable t) {
        super.error(msg, t);
    }

    public boolean isErrorEnabled() {
        return isEnabledFor(Level.ERROR);
    }
}
