/*
 * Static logging entry points whose debug methods have empty bodies, so calls from the rest of the
 * app produce no output; setDefaultPrefix only replaces the stored prefix.
 */
package com.evdario;

public class Logger {
    public static final boolean DEBUG = false;
    private static String defaultPrefix = "X2TV";

    public static void setDefaultPrefix(String prefix) {
        defaultPrefix = prefix;
    }

    public static void debug(String tag, String msg) {
    }    
    
    public static void debugMemory(String tag, String prefixMsg) {
    }
    
    public static void debug(String tag, String msg, Throwable ex) {
    }

}
