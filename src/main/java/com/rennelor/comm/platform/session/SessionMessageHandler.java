/*
 * One callback that receives a SessionMessage and returns a boolean.
 */
package com.rennelor.comm.platform.session;

public interface SessionMessageHandler 
{
    public abstract boolean onSessionMessage(SessionMessage message);
}
