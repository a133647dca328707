/*
 * Callbacks a session reports to: incoming calls, call status by session ID, and hooks before and
 * after a MagicSession opens and closes.
 */
package com.rennelor.comm.platform.session;

public interface MagicSessionListener
{
    
    public void onIncomingCall(MagicCall call);
    
    public void onCallStatus(String sessionID, String desc,String status);
    
    public void preSessionOpen(MagicSession session);
    
    public void afterSessionOpen(MagicSession session);
    
    public void preSessionClose(MagicSession session);
    
    public void afterSessionClose(MagicSession session);
}
