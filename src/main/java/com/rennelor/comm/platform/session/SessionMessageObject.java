/*
 * Object-type SessionMessage. The no-argument constructor sets the type to TYPE_OBJECT and a null
 * payload. The other constructors run it first, then set the receiver, sender and payload.
 */
package com.rennelor.comm.platform.session;

import java.io.Serializable;

public class SessionMessageObject extends SessionMessage implements Serializable
{
    
    public SessionMessageObject()
    {
        this.type = SessionMessage.TYPE_OBJECT;
        this.payload = null;
    }
    
    public SessionMessageObject(Object o)
    {
        this();
        this.setPayload(o);
    }
    
    public SessionMessageObject(String receiver, Object o)
    {
        this();
        this.setReceiver(receiver);
        this.setPayload(o);
    }
    
    public SessionMessageObject(String sender, String receiver, Object o)
    {
        this();
        this.setSender(sender);
        this.setReceiver(receiver);
        this.setPayload(o);
    }
}
