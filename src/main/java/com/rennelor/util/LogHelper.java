/*
 * Static logging front end that prefixes every message with a bracketed Date string and sends it
 * to a log4j logger. When debugToStdout is true, it also echoes the message to stdout for debug,
 * info and warn, or to stderr for error and fatal.
 */
package com.rennelor.util;

import org.apache.log4j.Logger;

public class LogHelper
{

    public LogHelper()
    {
    }

    public static String timestamp()
    {
        java.util.Date date = new java.util.Date();
        return "[" + date.toString() + "]:";
    }

    public static void debug(Object obj)
    {
        // Each call builds a fresh Date, so the echoed copy and the logged copy of one message may
        // carry different times.
        if(debugToStdout)
            System.out.println(timestamp() + obj);
        logger.debug(timestamp() + obj);
    }

    public static void info(Object obj)
    {
        if(debugToStdout)
            System.out.println(timestamp() + obj);
        logger.info(timestamp() + obj);
    }

    public static void warn(Object obj)
    {
        if(debugToStdout)
            System.out.println(timestamp() + obj);
        logger.warn(timestamp() + obj);
    }

    public static void error(Object obj)
    {
        if(debugToStdout)
            System.err.println(timestamp() + obj);
        logger.error(timestamp() + obj);
    }

    public static void fatal(Object obj)
    {
        if(debugToStdout)
            System.err.println(timestamp() + obj);
        logger.fatal(timestamp() + obj);
    }

    public static org.apache.log4j.Category getLogger()
    {
        return logger;
    }

    public static org.apache.log4j.Category logger = null; 
    public static boolean debugToStdout = false;
    public static java.util.Date startTime = null;

    static {
        // This block sits after the field initializers, which run first in textual order; if it
        // were placed before them, their null and false values would overwrite what it sets.
        // Boolean.getBoolean is true only when the system property equals "true", ignoring case.
        debugToStdout = Boolean.getBoolean("rennelor.boolean.debugToStdout");
        System.out.println("Value of debugToStdout is "+debugToStdout);
        startTime = new java.util.Date();
        logger = Logger.getLogger(LogHelper.class);
    }
}
