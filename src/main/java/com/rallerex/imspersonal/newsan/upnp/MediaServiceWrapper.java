/*
 * Binds one service of a media server, chosen by the type string each subclass supplies, and loads
 * the given service description into it. The listener setters forward to that service, and lock
 * and unlock bracket work on a mutex private to this wrapper.
 */
package com.rallerex.imspersonal.newsan.upnp;

import com.rallerex.imspersonal.newsan.upnp.av.server.MediaServer;
import com.rallerex.imspersonal.newsan.upnp.control.ActionListener;
import com.rallerex.imspersonal.newsan.upnp.control.QueryListener;
import com.rallerex.imspersonal.newsan.upnp.device.InvalidDescriptionException;
import com.rallerex.imspersonal.newsan.util.Mutex;
import com.rallerex.imspersonal.newsan.util.ThreadCore;

public abstract class MediaServiceWrapper extends ThreadCore
{
    protected abstract String serviceType();

    private Mutex iMutex = new Mutex();

    private MediaServer iMediaServer;

    private Service iService;

    /**
     * Leaves the server and service null, so the listener setters need the two-argument
     * constructor.
     */
    public MediaServiceWrapper()
    {
    }

    public MediaServiceWrapper(MediaServer msServer, String serviceDescription)
    {
        this.iMediaServer = msServer;
        // serviceType() runs here, before subclass field initializers, so it must not depend on
        // subclass instance fields.
        iService = msServer.getService(serviceType());

        try
        {
            iService.loadScpd(serviceDescription);
        }
        catch (InvalidDescriptionException e)
        {
            // A bad description is only printed, and the constructor still returns normally.
            e.printStackTrace();
        }
    }

    public void lock()
    {
        iMutex.lock();
    }

    public void unlock()
    {
        iMutex.unlock();
    }

    public void setQueryListener(QueryListener queryListener)
    {
        iService.setQueryListener(queryListener);
    }

    public void setActionListener(ActionListener actionListener)
    {
        iService.setActionListener(actionListener);
    }

    public MediaServer getMediaServer()
    {
        return iMediaServer;
    }
}
