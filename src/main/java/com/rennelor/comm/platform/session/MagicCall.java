/*
 * Holds one call's caller, participant collection, description, optional session ID and a status
 * string. Status starts at Ringing. Each of accept, reject, cancel, close and timeout replaces the
 * status while holding this object's lock, then calls notify(). SessionManager builds a session
 * from a call only when its participants contain the host name, and copies the call's description
 * into the session.
 */
package com.rennelor.comm.platform.session;

import com.rennelor.comm.platform.channel.BaseChannel;

import java.util.Collection;

public class MagicCall
{
    /**
     * All status strings share this prefix. Only Ringing and Accepted also lead with a SIP code,
     * so Ringing is "180 MAGIC_CALL_RINGING" and Accepted is "202 MAGIC_CALL_ACCEPTED", while
     * Closed is just "MAGIC_CALL_CLOSED".
     */
    public static String MagicCallPrefix = "MAGIC_CALL_";
    
    public static String Ringing = SipConstants.ringing + " " + MagicCallPrefix + "RINGING";
    
    public static String Accepted = SipConstants.accepted + " " + MagicCallPrefix + "ACCEPTED";
    
    public static String Closed = MagicCallPrefix + "CLOSED";
    
    public static String Cancelled = MagicCallPrefix + "CANCELLED";
    
    public static String Rejected = MagicCallPrefix + "REJECTED";
    
    public static String TimedOut = MagicCallPrefix + "TIMEDOUT";
    
    public static String ConnectFail = MagicCallPrefix + "CONNECT_FAIL";
    
    public static String Unknown = MagicCallPrefix + "UNKNOWN";
    
    /**
     * Static, so one value is shared by every call, and setTimeOut changes it for all of them. The
     * instance method timeout() never reads it; it only sets the status.
     */
    public static int timeout = 600;
    
    private String status;
    
    private String sessionID;
    
    private String caller;
    
    private Collection participants;
    
    private String desc;
    
    public static void setTimeOut(int timeout)
    {
        MagicCall.timeout = timeout;
    }
    
    public void setSessionID(String id)
    {
        sessionID = id;
    }
    
    public String getSessionID()
    {
        return sessionID;
    }
    
    public String getStatus()
    {
        return status;
    }
    
    public MagicCall(String caller, Collection participants, String desc)
    {
        status = Ringing;
        this.caller = caller;
        this.participants = participants;
        this.desc = desc;
    }
    
    public synchronized void accept()
    {
        status = Accepted;
        // notify() wakes at most one thread waiting on this call's monitor. A waiter must hold the
        // same lock, which these synchronized methods take.
        this.notify();
    }
    
    public synchronized void reject()
    {
        status = Rejected;
        this.notify();
    }
    
    public synchronized void cancel()
    {
        status = Cancelled;
        this.notify();
    }
    
    public synchronized void close()
    {
        status = Closed;
        this.notify();
    }
    
    public synchronized void timeout()
    {
        status = TimedOut;
        this.notify();
    }
    
    public String getCaller()
    {
        return caller;
    }
    
    public String getDesc()
    {
        return desc;
    }
    
    public Collection getParticipants()
    {
        return participants;
    }
    
    public void setCaller(String caller)
    {
        this.caller = caller;
    }
    
    public void setDesc(String desc)
    {
        this.desc = desc;
    }
    
    public void setParticipants(Collection participants)
    {
        this.participants = participants;
    }
    
    public String toString()
    {
        // The participants are rendered by BaseChannel.join.
        return new StringBuffer()
                .append(" call from ")
                .append(caller)
                .append(" participants are: ")
                .append(BaseChannel.join(participants))
                .append(" desc is:")
                .append(desc)
                .toString();
    }
    
}
