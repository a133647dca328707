package com.rennelor.comm.platform;

/**
 * <p>Listen to the status change of a peer user.
 * Known status: ONLINE, OFFLINE, AWAY.
 * </p>
 */
public interface CommPlatformPeerStatusListener {
    /**
     * In milliseconds: 60000 ms is 60 s.
     */
    public static final int PeerStatusChangeMessageTimeout = 60000; // expired in 60 seconds
    /**
     * Every status message starts with this prefix. Example: the away message is "CP_PSCM_AWAY".
     */
    public static final String PeerStatusChangeMessagePrefix = "CP_PSCM_";
    public static final String PeerStatusChangeMessageOnline = PeerStatusChangeMessagePrefix + "ONLINE";
    public static final String PeerStatusChangeMessageOffline = PeerStatusChangeMessagePrefix + "OFFLINE";
    public static final String PeerStatusChangeMessageAway = PeerStatusChangeMessagePrefix + "AWAY";

    void onPeerStatusChange(String peerStatusChangeMsg);

}
