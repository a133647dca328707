/*
 * Defines the int event codes that CommPlatformListener callbacks compare against, grouped by
 * hundreds: under 100 for the platform as a whole, 1xx for the direct daemon, 2xx for the P2P
 * daemon and its rendezvous link, 3xx for the relay daemon.
 */
package com.rennelor.comm.platform;

/**
 * CommPlatformEvent is the class that describes those signals of the state change of the Comm Platform.
 */
public class CommPlatformEvent {
    /**
     * Package-private and without a getter, so only code in this package can read it.
     */
    int eventCode;

    /**
     * The sample main in CommPlatform blocks until it receives this code.
     */
    public static final int CommPlatformBootedEvent = 10;
    public static final int CommPlatformShutdownEvent = 20;
    public static final int CommPlatformConnectedEvent = 30;
    public static final int CommPlatformConnectingEvent = 31;
    public static final int CommPlatformDisconnectedEvent = 40;

    public static final int CommPlatformDirectDaemonStartedEvent = 101;
    public static final int CommPlatformDirectDaemonStoppedEvent = 102;

    public static final int CommPlatformP2PDaemonStartedEvent = 201;
    public static final int CommPlatformP2PDaemonStoppedEvent = 202;
    public static final int CommPlatformConnectingRendezvousEvent = 203;
    public static final int CommPlatformConnectedRendezvousEvent = 204;
    public static final int CommPlatformDisconnectedRendezvousEvent = 205;
    public static final int CommPlatformReconnectedRendezvousEvent = 206;
    public static final int CommPlatformFailedConnectedRendezvousEvent = 207;
    public static final int CommPlatformRelayDaemonStartedEvent = 301;
    public static final int CommPlatformRelayDaemonStoppedEvent = 302;


    /**
     * Leaves eventCode at 0, which matches none of the constants.
     */
    public CommPlatformEvent() {
    }

    public CommPlatformEvent(int eventCode) {
        this.eventCode = eventCode;
    }
}
