/*
 * File-type SessionMessage that adds a file name stored as UTF-8 bytes, a buffer length, a
 * sequence number and an optional command string. The no-argument constructor sets the type to
 * TYPE_FILE and the sequence number to 0. Every other constructor runs it first, then sets the
 * receiver, sender and payload through the inherited setters.
 */
package com.rennelor.comm.platform.session;

import java.io.Serializable;
import java.io.UnsupportedEncodingException;

public class SessionMessageFile extends SessionMessage implements Serializable
{
    
    /**
     * Kept as bytes and decoded again on each getFilename call.
     */
    byte[] filenameBytes;
    
    long bufLength;
    
    long seqNumber;
    
    String cmd = null;
    
    public SessionMessageFile()
    {
        
        this.type = SessionMessage.TYPE_FILE;
        filenameBytes = null;
        seqNumber = 0;
    }
    
    public SessionMessageFile(Object o)
    {
        this();
        this.setPayload(o);
    }
    
    public SessionMessageFile(String receiver, Object o)
    {
        this();
        this.setReceiver(receiver);
        this.setPayload(o);
    }
    
    public SessionMessageFile(String sender, String receiver, Object o)
    {
        this();
        this.setSender(sender);
        this.setReceiver(receiver);
        this.setPayload(o);
    }
    
    public void setCmd(String cmd)
    {
        this.cmd = cmd;
    }

    public String getCmd()
    {
        return this.cmd;
    }
    
    public void setBufLength(long bufLength)
    {
        this.bufLength = bufLength;
    }
    
    public long getBufLength()
    {
        return this.bufLength;
    }

    public void setSeqNumber(long seqNumber)
    {
        this.seqNumber = seqNumber;
    }
    
    public long getSeqNumber()
    {
        return this.seqNumber;
    }
    
    public void setFilename(String filename)
    {
        try
        {
            // Java always supports UTF-8, so the default-charset fallback below is not normally
            // reached. A name containing "ü" stores that character as two bytes.
            filenameBytes = filename.getBytes("UTF8");
        } catch (UnsupportedEncodingException ue)
        {
            filenameBytes = filename.getBytes();
        }
    }

    /**
     * Until setFilename runs, filenameBytes is null, and decoding it throws NullPointerException.
     */
    public String getFilename()
    {
        String filename = null;
        try
        {
            filename = new String(filenameBytes,"UTF8");
        } catch (UnsupportedEncodingException e)
        {
            filename = new String(filenameBytes);
        }
        return filename;
    }

}
