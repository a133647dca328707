/*
 * Example MagicSessionListener that only writes debug log lines. The exception is preSessionOpen,
 * which first adds a new SampleSessionMessageHandler to the session. onCallStatus has an empty
 * body.
 */
package com.rennelor.comm.platform.session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SampleSessionListener implements MagicSessionListener
{
    static Log log = LogFactory.getLog(SampleSessionListener.class);
    
    public void afterSessionOpen(MagicSession session)
    {
        log.debug("after session is open");
        
    }
    
    public void preSessionOpen(MagicSession session)
    {
        // A new handler instance is created on every call to this method.
        session.addSessionMessageHandler(new SampleSessionMessageHandler("Sample Handler 1"));
        
        log.debug("before session is open");
        
    }
    
    public void preSessionClose(MagicSession session)
    {
        log.debug("before session is closed");
        
    }
    
    public void afterSessionClose(MagicSession session)
    {
        log.debug("after session is closed");
    }
    
    /**
     * onCallRinging and onCallFinished are not MagicSessionListener methods, so calls made through
     * that interface never reach them.
     */
    public void onCallRinging(MagicCall data)
    {
        
    }
    
    public void onCallFinished(MagicCall data)
    {
        
    }

    public void onIncomingCall(MagicCall call)
    {
        log.debug("getting incoming call:" + call);
    }

    @Override
    public void onCallStatus(String sessionID, String desc, String status)
    {
        
    }
    
}
