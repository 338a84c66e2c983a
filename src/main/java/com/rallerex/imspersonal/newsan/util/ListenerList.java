package com.rallerex.imspersonal.newsan.util;

import java.util.Vector;

/**
 * A synchronized Vector of listeners which does not allow duplicates.
 */
public class ListenerList extends Vector<Object>
{
    private static final long serialVersionUID = -3186701759294220307L;

    /* (non-Javadoc)
     * @see java.util.Vector#add(java.lang.Object)
     */
    @Override
    public boolean add(Object obj)
    {
        /* Does not allow duplicates */
        if (contains(obj))
        {
            // Duplicates are judged by equals. Only add(Object) checks; addElement and insertion
            // by index do not.
            return false;
        }
        else
        {
            return super.add(obj);
        }
    }
}
