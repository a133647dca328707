/*
 * Example SessionMessageHandler that prints its name, the sender and the receiver to standard
 * output, logs the payload at info level, and returns true for every message.
 */
package com.rennelor.comm.platform.session;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class SampleSessionMessageHandler implements SessionMessageHandler
{
    static Log log = LogFactory.getLog(SampleSessionMessageHandler.class);
    
    String name = null;
    
    public SampleSessionMessageHandler(String name)
    {
        this.name = name;
    }
    
    public boolean onSessionMessage(SessionMessage message)
    {
        // print adds no line break, so output from successive messages runs together on standard
        // output.
        System.out.print("SampleSessionMessageHandler is called:" + name);
        System.out.print("---from " + message.getSender());
        System.out.print(" to:" + message.getReceiver());
        log.info(" message:" + message.getPayload());
        return true;
    }
}
