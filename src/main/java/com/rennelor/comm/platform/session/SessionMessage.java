package com.rennelor.comm.platform.session;

import java.io.Serializable;

/**
 * Serializable envelope. type tells the reader how to treat the payload: 0 string, 1 file, 2
 * object. Each subclass fixes type in its constructor.
 */
public class SessionMessage implements Serializable
{
    String sender;
    
    String receiver;
    
    /**
     * Stays 0 (TYPE_STRING) when no constructor or setter assigns it, as with the no-argument
     * constructor.
     */
    int type;
    
    public final static int TYPE_STRING = 0;
    
    public final static int TYPE_FILE = 1;
    
    public final static int TYPE_OBJECT = 2;
    
    /**
     * Java serialization writes this field too, so a payload that is not Serializable makes
     * writing the message throw NotSerializableException.
     */
    Object payload;
    
    public SessionMessage()
    {
        
    }
    
    /**
     * These constructors store whatever type is given. Nothing checks that it is one of the three
     * constants.
     */
    public SessionMessage(int type, Object o)
    {
        this();
        this.setType(type);
        this.setPayload(o);
    }
    
    public SessionMessage(String receiver, int type, Object o)
    {
        this();
        this.setReceiver(receiver);
        this.setType(type);
        this.setPayload(o);
    }
    
    public SessionMessage(String sender, String receiver, int type, Object o)
    {
        this();
        this.setSender(sender);
        this.setReceiver(receiver);
        this.setType(type);
        this.setPayload(o);
    }
    
    /**
     * @param sender The sender to set.
     */
    public void setSender(String sender)
    {
        this.sender = sender;
    }
    
    /**
     * @return Returns the sender.
     */
    public String getSender()
    {
        return sender;
    }    
    
    /**
     * @param receiver The receiver to set.
     */
    public void setReceiver(String receiver)
    {
        this.receiver = receiver;
    }
    
    /**
     * @return Returns the receiver.
     */
    public String getReceiver()
    {
        return receiver;
    }    
    
    /**
     * @param type The type to set.
     */
    public void setType(int type)
    {
        this.type = type;
    }
    
    /**
     * @return Returns the type.
     */
    public int getType()
    {
        return type;
    }
    
    /**
     * @param payload The payload to set.
     */
    public void setPayload(Object payload)
    {
        this.payload = payload;
    }
    
    /**
     * @return Returns the payload/body.
     */
    public Object getPayload()
    {
        return payload;
    }
    
    public static void main(String[] args)
    {
        new SessionMessage();
    }    
}
