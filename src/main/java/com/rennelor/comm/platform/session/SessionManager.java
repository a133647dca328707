/*
 * Builds MagicSessionImpl objects from a MagicCall, giving each the manager's platform, the call's
 * description and the session listener. Each session is stored in a map keyed by session ID. A
 * session is made only when the call's participants contain hostName; otherwise null is returned
 * and nothing is registered. The map is a static field that every constructor sets to a new empty
 * HashMap. Lookups by ID or by participants, and closeSession, all go through this map.
 */
package com.rennelor.comm.platform.session;

import com.rennelor.comm.platform.CommPlatform;
import com.rennelor.comm.platform.session.exceptions.MagicSessionException;

import java.util.Collection;
import java.util.HashMap;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SessionManager
{
    static Log log = LogFactory.getLog(SessionManager.class);
    
    private CommPlatform platform = null;
    
    /**
     * Handed to each session at creation, so changing it later does not reach sessions that
     * already exist.
     */
    private MagicSessionListener sessionListener = null;
    
    public void setSessionListener(MagicSessionListener l)
    {
        sessionListener = l;
    }
    
    public MagicSessionListener getSessionListener()
    {
        return sessionListener;
    }
    
    public void setPlatform(CommPlatform platform)
    {
        this.platform = platform;
    }
    
    public CommPlatform getPlatform()
    {
        return this.platform;
    }
    
    private static HashMap sessions = null;
    
    public SessionManager(CommPlatform platform)
    {
        this.platform = platform;
        sessions = new HashMap();
    }
    
    public static SessionManager create(CommPlatform platform)
    {
        return new SessionManager(platform);
    }
    
    /**
     * The registration key is whatever ID the new MagicSessionImpl reports for itself.
     */
    public MagicSessionImpl createSession(String username, MagicCall call, boolean isHost, String hostName)
    {
        // The check uses the collection's contains. With participants ["alice", "bob"], hostName
        // "bob" creates a session, while "carol" returns null.
        if (call.getParticipants().contains(hostName))
        {
            MagicSessionImpl newSession = new MagicSessionImpl(username, call, isHost, hostName);
            newSession.setPlatform(platform);
            newSession.setDesc(call.getDesc());
            newSession.setSessionListener(sessionListener);
            registerSession(newSession.getSessionID(), newSession);            
            return newSession;
        } 
        else
        {
            return null;
        }
    }
    
    /**
     * The caller's sessionID replaces the generated one before registration. HashMap.put then
     * replaces any session already stored under that ID.
     */
    public MagicSessionImpl createSessionWithId(String username, MagicCall call, boolean isHost, String hostName, String sessionID)
    {
        if (call.getParticipants().contains(hostName))
        {
            MagicSessionImpl newSession = new MagicSessionImpl(username, call, isHost, hostName);
            newSession.setPlatform(platform);
            newSession.setSessionListener(sessionListener);
            newSession.setSessionID(sessionID);            
            newSession.setDesc(call.getDesc());
            registerSession(sessionID, newSession);            
            return newSession;
        } 
        else
        {
            return null;
        }
    }  
    
    /**
     * Returns at once and runs on a new thread. A MagicSessionException from openSession only
     * reaches stderr, never the caller, and a call without hostName among its participants only
     * reaches the log.
     */
    public void startSessionAsync(final String username, final MagicCall call, final boolean isHost,
            final String hostName, final String sessionID)
    {
        new Thread() 
        {
            public void run() 
            {
                // Creation and registration run on the new thread, so getSession called right
                // after startSessionAsync returns may not find the session yet.
                MagicSessionImpl newSession = createSessionWithId(username, call, isHost,
                        hostName, sessionID);
                if (newSession == null)
                {
                    log.info("no session " + sessionID + ": " + hostName + " is not in" + call);
                    return;
                }
                try 
                {
                    newSession.openSession();
                } catch (MagicSessionException e) 
                {
                    e.printStackTrace(System.err);
                }
            }
        }.start();
    }
    
    private void registerSession(String sessionID, MagicSession session)
    {
        log.debug("session registered as:" + sessionID);
        // Each access in this class locks on the map object itself.
        synchronized (sessions)
        {
            sessions.put(sessionID, session);
        }
    }
    
    private void unregisterSession(String sessionID)
    {
        synchronized (sessions)
        {
            sessions.remove(sessionID);
        }
    }
    
    public MagicSessionImpl getSession(String sessionID)
    {
        synchronized (sessions)
        {
            return (MagicSessionImpl) sessions.get(sessionID);
        }
    }
    
    /**
     * This finds only sessions registered under generateSessionID of an equal participant
     * collection. A session stored under a caller-chosen ID matches only if the two IDs are equal.
     */
    public MagicSessionImpl getSessionByParticipants(Collection participants)
    {
        synchronized (sessions)
        {
            return (MagicSessionImpl) sessions.get(MagicSessionImpl
                    .generateSessionID(participants));
        }
    }
    
    /**
     * Returns the live map, not a copy. Code that iterates it should lock on it, as the methods
     * here do.
     */
    public HashMap getSessions()
    {
        return sessions;
    }    
    
    /**
     * The session closes while it is still registered, so getSession finds it during close. An
     * unknown ID makes getSession return null, and the closeSession call on that null then throws
     * NullPointerException.
     */
    public void closeSession(String sessionID)
    {
        MagicSessionImpl session = this.getSession(sessionID);
        log.debug("in SessionManager.closeSession()..........");
        session.closeSession();
        unregisterSession(sessionID);
    }
    
    /**
     * Reads the size without taking the map's lock.
     */
    public int getSessionCount()
    {
        return sessions.size();
    }    
    
}
