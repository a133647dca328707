/*
 * An endpoint given by peer name, two further names, its owning MagicSessionImpl, and close().
 */
package com.rennelor.comm.platform.session;

public interface SessionEndpoint
{
    public String getPeerName();
    
    public String getMyName2();
    
    public String getHostName2();
    
    public MagicSessionImpl getSession();
    
    public void close();
}
