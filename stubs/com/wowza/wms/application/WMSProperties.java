// Stand-in for the streaming server's properties (the server can't be had here).
package com.wowza.wms.application;

import java.util.concurrent.ConcurrentHashMap;

public class WMSProperties extends ConcurrentHashMap<String, Object> {

    public String getPropertyStr(String key, String defaultValue) {
        Object value = get(key);
        return value == null ? defaultValue : value.toString();
    }

    public boolean getPropertyBoolean(String key, boolean defaultValue) {
        Object value = get(key);
        return value == null ? defaultValue : Boolean.parseBoolean(value.toString().trim());
    }

    public int getPropertyInt(String key, int defaultValue) {
        Object value = get(key);
        return value == null ? defaultValue : Integer.parseInt(value.toString().trim());
    }

    public void setProperty(String key, Object value) {
        put(key, value);
    }
}
