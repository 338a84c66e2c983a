/*
 * Callback contract for one evented state-variable change, identified by subscription id and
 * sequence number.
 */
package com.rallerex.imspersonal.newsan.upnp.event;

public interface EventListener
{
    public abstract void eventNotifyReceived(String sid, long seq, String variable, String value);
}
