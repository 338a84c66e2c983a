package com.rallerex.imspersonal.newsan.upnp.av.controller.server;

import com.rallerex.imspersonal.newsan.upnp.av.server.object.item.ItemNode;

/**
 * An item read from another media server's Browse reply.
 */
public class BrowseResultNode extends ItemNode
{
}
