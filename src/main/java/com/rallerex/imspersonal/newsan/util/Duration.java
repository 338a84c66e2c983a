/*
 * Converts between "H:MM:SS[.fff]" strings and whole seconds. parse drops any fraction and needs
 * hour, minute and second fields. The format overloads split seconds into hours, minutes and
 * seconds and zero-pad them with formatNum. They can then append a fixed ".000" or strip a leading
 * zero-hour group.
 */
package com.rallerex.imspersonal.newsan.util;

import android.util.Log;

/**
 * Class to help with parsing and formatting UPnP and UI duration strings.
 */
public class Duration
{
    private Duration()
    {
        /* Empty */
    }

    /**
     * Returns 0 for null or unparsable input. For example, "1:02:03.5" gives 3723, while "02:03"
     * fails on the missing third field and gives 0.
     */
    public static int parse(String time)
    {
        int result = 0;

        if(time != null)
        {
            int index;
            if((index = time.indexOf(".")) != -1)
            {
                // drop the fractional seconds
                time = time.substring(0, index);
            }
            String[] arr = time.split(":");
            try
            {
                result = Integer.valueOf(arr[0]) * 3600 + Integer.valueOf(arr[1]) * 60 + Integer.valueOf(arr[2]);
            }
            catch(Exception ex)
            {
                Log.w("Duration", time + " could not be parsed.");
                result = 0;
            }
        }

        return result;
    }

    /**
     * Defaults to milliseconds and hours, so 75 gives "00:01:15.000".
     */
    public static String format(int sec)
    {
        return format(sec, true);
    }

    public static String format(int sec, boolean milliseconds)
    {
        return format(sec, milliseconds, true);
    }

    /**
     * Hours appear when addHours is set or the value reaches an hour. Without milliseconds, a
     * leading "00:" group added because of addHours is removed again. So format(75, false, true)
     * gives "01:15", while format(3675, false, true) gives "01:01:15".
     */
    public static String format(int sec, boolean milliseconds, boolean addHours)
    {
        int hrs = sec / 3600;
        sec -= hrs * 3600;
        int min = sec / 60;
        sec -= min * 60;

        String result = formatNum(min) + ":" + formatNum(sec);
        if(addHours || hrs > 0)
        {
            result = formatNum(hrs) + ":" + result;
        }
        if(milliseconds)
        {
            result += ".000";
        }
        if(!milliseconds && result.startsWith("00:") && addHours)
        {
            result = result.substring(3);
        }
        return result;
    }

    /**
     * Like the three-argument form, but appendZero chooses between padded and unpadded leading
     * fields. For example, format(65, false, false, false) gives "1:05", and 3665 with the same
     * flags gives "1:01:05".
     */
    public static String format(int sec, boolean milliseconds, boolean addHours, boolean appendZero)
    {
        int hrs = sec / 3600;
        sec -= hrs * 3600;
        int min = sec / 60;
        sec -= min * 60;

        String result = formatNum(sec);
        if(addHours || hrs > 0)
        {
            result = formatNum(min) + ":" + result;
            if (appendZero)
            {
                result = formatNum(hrs) + ":" + result;
            }
            else
            {
                result = String.valueOf(hrs) + ":" + result;
            }
        }
        else if (appendZero)
        {
            result = formatNum(min) + ":" + result;
        }
        else
        {
            result = String.valueOf(min) + ":" + result;
        }
        if(milliseconds)
        {
            result += ".000";
        }
        if(!milliseconds && result.startsWith("00:") && addHours)
        {
            result = result.substring(3);
        }
        return result;
    }

    private static String formatNum( int num )
    {
        // Pads single digits only; larger values print in full, so 125 hours shows as "125".
        return (num < 10) ? "0" + num : String.valueOf(num);
    }
}
