/*
 * Configures an SSDP request as a NOTIFY whose request target is "*", since a NOTIFY addresses no
 * particular resource.
 */
package com.rallerex.imspersonal.newsan.upnp.ssdp;

public class SSDPNotifyRequest extends SSDPRequest
{

    public SSDPNotifyRequest()
    {
        setMethod("NOTIFY");
        setURI("*");
    }
}
