package com.evvinia.clamp;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/*
 * Container for the Clamp-related settings, flags and options
 */
public final class ClampSettings {

    private String token;

    private String label;
    /**
     * Defaults to 1; it can only be changed from inside this class.
     */
    private int priority = 1;
    /**
     * A fresh object per settings instance; callers synchronizing on getLock() share this one
     * monitor.
     */
    private Object lock = new Object();
    private boolean enabled = true;
    private boolean paused = false;
    private boolean active = false;
    private ControlOptions settings = new ControlOptions();
    private int retryCount;
    private String endpoint;
    /**
     * Holds explicit flag values only; keys absent here count as true. Being a ConcurrentHashMap,
     * it rejects null keys and values.
     */
    private Map<String, Boolean> flags = new ConcurrentHashMap<>();
    private boolean ready;
    private String title;
    private boolean verbose;
    private String description;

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

    public final boolean isEnabled() {
        return enabled;
    }

    public final void setEnabled(boolean enabled) {
        this.enabled = enabled;
    }

    public final boolean isPaused() {
        return paused;
    }

    public final void setPaused(boolean paused) {
        this.paused = paused;
    }

    public final boolean isActive() {
        return active;
    }

    public final void setActive(boolean active) {
        this.active = active;
    }

    public final ControlOptions getSettings() {
        return settings;
    }

    private void setSettings(ControlOptions settings) {
        this.settings = settings;
    }

    public final void setLabel(String label) {
        this.label = label;
    }

    public final String getLabel() {
        return label;
    }

    public final void setRetryCount(int retryCount) {
        this.retryCount = retryCount;
    }

    public final int getRetryCount() {
        return retryCount;
    }

    public final String getEndpoint() {
        return endpoint;
    }

    public final void setEndpoint(String endpoint) {
        this.endpoint = endpoint;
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

    public final boolean isReady() {
        return ready;
    }

    public final void setReady(boolean ready) {
        this.ready = ready;
    }

    public final void setTitle(String title) {
        this.title = title;
    }

    public final String getTitle() {
        return title;
    }

    public final boolean isVerbose() {
        return verbose;
    }

    public final void setVerbose(boolean verbose) {
        this.verbose = verbose;
    }

    public final String getDescription() {
        return description;
    }

    public final void setDescription(String description) {
        this.description = description;
    }

}
