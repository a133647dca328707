/*
 * SIP request method names and response codes, all held as strings. MagicCall places ringing and
 * accepted in front of its Ringing and Accepted statuses.
 */
package com.rennelor.comm.platform.session;

public class SipConstants
{
    public static String invite = "INVITE";
    
    public static String ack = "ACK";
    
    public static String options = "OPTIONS";
    
    public static String bye = "BYE";
    
    public static String cancel = "CANCEL";
    
    public static String register = "REGISTER";
    
    public static String info = "INFO";
    
    public static String prack = "PRACK";
    
    public static String subscribe = "SUBSCRIBE";
    
    public static String modify = "MODIFY";
    
    public static String update = "UPDATE";
    
    public static String message = "MESSAGE";
    
    public static String refer = "REFER";
    
    public static String publish = "PUBLISH";
    
    /**
     * Codes are decimal strings, not ints, so they join text directly. ringing plus " " plus the
     * prefix starts MagicCall's Ringing as "180 MAGIC_CALL_...".
     */
    public static String trying = "100";
    
    public static String ringing = "180";
    
    public static String ok = "200";
    
    public static String accepted = "202";
    
    public static String multipleChoices = "300";
    
    public static String moved = "302";
    
    public static String badRequest = "400";
    
    public static String unauthorized = "401";
    
    public static String requestPending = "491";
    
    public static String serverError = "500";
}
