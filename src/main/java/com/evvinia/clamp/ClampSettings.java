package com.evvinia.clamp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Container for the Clamp-related settings, flags and options
 */
public final class ClampSettings {

    private String token;

    private String applicationName;
    /**
     * Defaults to 1; it can only be changed from inside this class.
     */
    private int priority = 1;
    /**
     * A fresh object per settings instance; callers synchronizing on getLock() share this one
     * monitor.
     */
    private Object lock = new Object();
    private boolean calibrate = true;
    private boolean calibrateInverse = false;
    private boolean encodeSource = false;
    private ControlOptions padding = new ControlOptions();
    private int watchPeriod;
    private String captionEncoding;
    /**
     * Holds explicit flag values only; keys absent here count as true. Being a ConcurrentHashMap,
     * it rejects null keys and values.
     */
    private Map<String, Boolean> flags = new ConcurrentHashMap<>();
    private boolean sslEnabled;
    private String basicAuthUser;
    private boolean basicAuth;
    private String basicAuthPassword;

    public final int getPriority() {
        return priority;
    }

    private void setPriority(int priority) {
        this.priority = priority;
    }

    private String getToken() {
        return token;
    }

    private void setToken(String token) {
        this.token = token;
    }

    public final Object getLock() {
        return lock;
    }

    private void setLock(Object lock) {
        this.lock = lock;
    }

    public final boolean isCalibrate() {
        return calibrate;
    }

    public final void setCalibrate(boolean calibrate) {
        this.calibrate = calibrate;
    }

    public final boolean isCalibrateInverse() {
        return calibrateInverse;
    }

    public final void setCalibrateInverse(boolean calibrateInverse) {
        this.calibrateInverse = calibrateInverse;
    }

    public final boolean isEncodeSource() {
        return encodeSource;
    }

    public final void setEncodeSource(boolean encodeSource) {
        this.encodeSource = encodeSource;
    }

    public final ControlOptions getPadding() {
        return padding;
    }

    private void setPadding(ControlOptions padding) {
        this.padding = padding;
    }

    public final void setApplicationName(String applicationName) {
        this.applicationName = applicationName;
    }

    public final String getApplicationName() {
        return applicationName;
    }

    public final void setWatchPeriod(int watchPeriod) {
        this.watchPeriod = watchPeriod;
    }

    public final int getWatchPeriod() {
        return watchPeriod;
    }

    public final String getCaptionEncoding() {
        return captionEncoding;
    }

    public final void setCaptionEncoding(String captionEncoding) {
        this.captionEncoding = captionEncoding;
    }

    /**
     * Any key never set reads as true, so a flag is off only after setFlag(key, false).
     */
    public final boolean getFlag(String key) {
        // Flags default to true
        return flags.getOrDefault(key, true);
    }

    /**
     * A later call for the same key replaces the earlier value.
     */
    public final void setFlag(String key, boolean flag) {
        flags.put(key, flag);
    }

    public final boolean isSslEnabled() {
        return sslEnabled;
    }

    public final void setSslEnabled(boolean sslEnabled) {
        this.sslEnabled = sslEnabled;
    }

    public final void setBasicAuthUser(String basicAuthUser) {
        this.basicAuthUser = basicAuthUser;
    }

    public final String getBasicAuthUser() {
        return basicAuthUser;
    }

    public final boolean isBasicAuth() {
        return basicAuth;
    }

    public final void setBasicAuth(boolean basicAuth) {
        this.basicAuth = basicAuth;
    }

    public final String getBasicAuthPassword() {
        return basicAuthPassword;
    }

    public final void setBasicAuthPassword(String basicAuthPassword) {
        this.basicAuthPassword = basicAuthPassword;
    }

}
