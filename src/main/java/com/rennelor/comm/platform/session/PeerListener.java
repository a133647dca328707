/*
 * Callbacks for a SessionEndpoint being established, failed, closing or terminated.
 */
package com.rennelor.comm.platform.session;

public interface PeerListener
{
    public void onSessionEstablished(SessionEndpoint endpoint);
    
    public void onSessionFailed(SessionEndpoint endpoint);
    
    public void onSessionClosing(SessionEndpoint endpoint);
    
    public void onSessionTerminated(SessionEndpoint endpoint);
}
