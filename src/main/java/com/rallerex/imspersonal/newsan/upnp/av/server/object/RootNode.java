/*
 * The tree's top container, with id "0" and the title "root".
 */
package com.rallerex.imspersonal.newsan.upnp.av.server.object;

public class RootNode extends ContainerNode {
	public RootNode() {
		setID("0");
		setTitle("root");
	}
}
