/*
 * String-type SessionMessage that stores its text as UTF-8 bytes and decodes it on read.
 * setPayload(String) overloads the inherited setPayload(Object), so the String constructors store
 * bytes, while the Object version still stores any object as it is. getPayload overrides with a
 * String return type and casts the stored payload to byte[].
 */
package com.rennelor.comm.platform.session;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class SessionMessageString extends SessionMessage implements Serializable
{    
    public SessionMessageString()
    {
        super();
        
        this.type = SessionMessage.TYPE_STRING;
    }
    
    public SessionMessageString(String msg)
    {
        this();
        this.setPayload(msg);
    }
    
    public SessionMessageString(String receiver, String msg)
    {
        this();
        this.setReceiver(receiver);
        this.setPayload(msg);
    }
    
    public SessionMessageString(String sender, String receiver, String msg)
    {
        this();
        this.setSender(sender);
        this.setReceiver(receiver);
        this.setPayload(msg);
    }
    
    public void setPayload(String payload)
    {
        try
        {
            // Java always supports UTF-8, so "hi" becomes the two bytes of its characters. If the
            // catch were ever reached, the payload would stay unchanged.
            this.payload = payload.getBytes("UTF8");
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
    }
    
    public String getPayload()
    {
        String pl_str = null;
        try
        {
            // A payload set through setPayload(Object) that is not a byte[] makes this cast throw
            // ClassCastException.
            pl_str = new String((byte[]) this.payload, "UTF8");
        } catch (UnsupportedEncodingException e)
        {
            e.printStackTrace();
        }
        return pl_str;
    }
    
    /**
     * getBody and getPlainBody both return the same decoded text as getPayload.
     */
    public String getBody()
    {
        return this.getPayload();
    }
    
    public String getPlainBody()
    {
        return this.getPayload();
    }
}
