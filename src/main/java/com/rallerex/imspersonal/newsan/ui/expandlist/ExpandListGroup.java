package com.rallerex.imspersonal.newsan.ui.expandlist;

import com.rallerex.imspersonal.newsan.data.Channel;

import java.util.ArrayList;

/**
 * A named group of channels, in the order they were added.
 */
public class ExpandListGroup {

	private final String name;
	private final ArrayList<Channel> channels = new ArrayList<Channel>();

	public ExpandListGroup(String name) {
		this.name = name;
	}

	public void add(Channel channel) {
		channels.add(channel);
	}

	public ArrayList<Channel> getChannels() {
		return channels;
	}

	public String getName() {
		return name;
	}
}
