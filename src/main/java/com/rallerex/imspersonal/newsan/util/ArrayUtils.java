/*
 * Linear membership test over a string array.
 */
package com.rallerex.imspersonal.newsan.util;

public class ArrayUtils
{
    private ArrayUtils()
    {
        /* Empty */
    }

    public static boolean contains(String[] a, String val)
    {
        boolean result = false;
        // Calls equals on each element, so a null element throws NullPointerException, while a
        // null val just matches nothing and yields false.
        for(String i : a)
        {
            if(i.equals(val))
            {
                result = true;
                break;
            }
        }

        return result;
    }
}
