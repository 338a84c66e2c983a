/*
 * Thin wrappers over android.util.Log that prefix each tag with "IMS:", so a tag "Player" is
 * logged as "IMS:Player".
 */
package com.rallerex.imspersonal.newsan.util;

import android.util.Log;

public class LogWrapper
{
    public static final String AMS_LOG_PREFFIX = "IMS";
    
    public static void v(String tag, String string)
    {
        Log.v(buildTag(tag), string);
    }
    
    public static void v(String tag, String string, Throwable t)
    {
        Log.v(buildTag(tag), string, t);
    }
    
    public static void d(String tag, String string)
    {
        Log.d(buildTag(tag), string);
    }
    
    public static void d(String tag, String string, Throwable t)
    {
        Log.d(buildTag(tag), string, t);
    }
    
    public static void e(String tag, String string)
    {
        Log.e(buildTag(tag), string);
    }
    
    public static void e(String tag, String string, Throwable t)
    {
        Log.e(buildTag(tag), string, t);
    }
    
    public static void i(String tag, String string)
    {
        Log.i(buildTag(tag), string);
    }
    
    public static void i(String tag, String string, Throwable t)
    {
        Log.i(buildTag(tag), string, t);
    }
    
    /**
     * Logs the exception with its stack trace and no separate message; this is the only overload
     * that pairs a throwable with warning level.
     */
    public static void w(String tag, InterruptedException e)
    {
        Log.w(buildTag(tag), e);
    }
    
    public static void w(String tag, String string)
    {
        Log.w(buildTag(tag), string);
    }
    
    private static final String buildTag(String tag)
    {
        return AMS_LOG_PREFFIX + ":" + tag;
    }
    
    /**
     * Unlike the logging methods, this checks the tag as given, without the "IMS:" prefix, so pass
     * the full tag to match what is logged.
     */
    public static boolean isLoggable(String tag, int level)
    {
        return Log.isLoggable(tag, level);
    }
}
