package com.rennelor.comm.platform;

/**
 * Listen to those events of the Communication Platform
 */
public interface CommPlatformListener {
    /**
     * eventCode is one of the CommPlatformEvent constants. CommPlatform forwards every code it
     * receives.
     */
    void onCommPlatformEvent(int eventCode);
}
