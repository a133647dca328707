/*
 * Declares the contract a session object fulfils. Its fixed control texts, peer-event names and
 * session-status names are interface fields, which are implicitly static and final, so they are
 * built once at class initialisation. The abstract operations cover opening and closing, calls,
 * messaging, file sending, health-check limits, peer management and listener registration.
 * SessionManager builds and stores the MagicSessionImpl implementation. SampleSessionListener
 * shows addSessionMessageHandler being called from preSessionOpen.
 */
package com.rennelor.comm.platform.session;

import com.rennelor.comm.platform.channel.BaseChannel;
import com.rennelor.comm.platform.session.exceptions.MagicSessionException;

import java.io.File;
import java.io.IOException;
import java.util.Collection;
import java.util.HashMap;
import java.util.Map;

public interface MagicSession
{
    /**
     * The keepalive text and its reply text form a pair of fixed strings.
     */
    public static String MagicSession_HealthCheck_Str = "MS_HLTHCHK_KEEPALIVE";
    
    public static String MagicSession_HealthCheck_Reply_Str = "MS_HLTHCHK_REPLY";
    
    public static String SwitchBackupSockString = "SWITCHBACKUPSOCKET";
    
    public static String magicBoardReadyString = "MAGICBOARDREADY";
    
    public static String magicBoardQuitString = "MAGICBOARDQUIT";
    
    /**
     * The peer events below are built from this prefix, for example "RENNELOR_PEER_JOINED".
     */
    public static String renneLorPeerPrefix = "RENNELOR_PEER";
    
    /** Peer joined session. */
    public static String PeerJoined = renneLorPeerPrefix + "_JOINED";
    
    /** Peer left. */
    public static String PeerLeft = renneLorPeerPrefix + "_LEFT";
    
    /** Peer removed. */
    public static String PeerRemoved = renneLorPeerPrefix + "_REMOVED";
    
    /** Peer connect to peer failed. */
    public static String PeerConnectFailed = renneLorPeerPrefix + "_CONNECTFAILED";
    
    /** Peer disappeared. */
    public static String PeerDisappeared = renneLorPeerPrefix + "_DISAPPEARED";
    
    // Magic Session status
    /** Session N/A. */
    public static String MagicSessionStatus_NA = "MS_STATUS_NA";
    
    /** Session is initializing. */
    public static String MagicSessionStatus_Init = "MS_STATUS_INIT";
    
    /** Session is established. */
    public static String MagicSessionStatus_Established = "MS_STATUS_ESTABLISHED";
    
    /** Session is closing. */
    public static String MagicSessionStatus_Closing = "MS_STATUS_CLOSING";
    
    /** Session is closed. */
    public static String MagicSessionStatus_Closed = "MS_STATUS_CLOSED";
    
    public abstract String getPeerChannelName(String the_peer_name);
    
    public abstract Collection getPeernames();
    
    public abstract String getMyName();
    
    public abstract String getHostName();
    
    public abstract boolean isHost();
    
    public abstract HashMap getSendingFileList();
    
    public abstract String getSessionID();
    
    public abstract boolean isConnected();
    
    /**
     * SessionManager.startSessionAsync calls this on a background thread, where a thrown
     * MagicSessionException only reaches stderr.
     */
    public abstract void openSession() throws MagicSessionException;
    
    public abstract boolean isSessionClosed();
    
    /**
     * SessionManager.closeSession calls this before it drops the session from its map.
     */
    public abstract void closeSession();
    
    public abstract void cancelCall();
    
    public abstract void timeoutCall();
    
    public abstract void sendMessage(String msg);
    
    /**
     * The six sendSingleFile overloads take either a File or a path string, optionally with a
     * fileMark or a requireAck flag. Each returns a String and may throw IOException.
     */
    public abstract String sendSingleFile(File fileToSend) throws IOException;
    
    public abstract String sendSingleFile(File fileToSend, String fileMark) throws IOException;
    
    public abstract String sendSingleFile(File fileToSend, boolean requireAck) throws IOException;
    
    public abstract String sendSingleFile(String filePathName) throws IOException;
    
    public abstract String sendSingleFile(String filePathName, String fileMark) throws IOException;
    
    public abstract String sendSingleFile(String filePathName, boolean requireAck) throws IOException;
    
    /**
     * A session-wide acknowledgement setting, read back by getFileTransferRequireACK.
     */
    public abstract void setFileTransferRequireACK(boolean flag);
    
    public abstract boolean getFileTransferRequireACK();
    
    public abstract void setIncomingFolder(String folder);
    
    public abstract String getIncomingFolder();
    
    public abstract void setHealthCheckIntervalUpperLimit(int sec);
    
    public abstract int getHealthCheckIntervalUpperLimit();
    
    public abstract void addPeers(Collection peers);
    
    public abstract void removePeers(Collection peers);
    
    public abstract void setPeerIPs(Collection peer_ips);
    
    public abstract Map getPeers();
    
    public abstract void setSessionListener(MagicSessionListener sessionListener);
    
    public abstract void setPeerListener(PeerListener peerListener);
    
    /**
     * Named add rather than set, taking one handler per call.
     */
    public abstract void addSessionMessageHandler(SessionMessageHandler handler);
    
    /**
     * Looks up a BaseChannel by participant name.
     */
    public abstract BaseChannel getChannel(String participant);
    
    public abstract boolean getSessionReady();
    
    public abstract String getDesc();
    
    public abstract String getStatus();
    
    public abstract Collection getAllParticipantsNames();
}
