package com.rallerex.imspersonal.newsan.upnp.av.format;

import java.io.File;

public abstract class Header {
	public static String getSuffix(File file) {
		return getSuffix(file.getName());
	}

	/** The lower-case extension, without the dot, of a file name, path or URL; "" when it has none. */
	public static String getSuffix(String name) {
		int end = name.length();
		for (char c : new char[] { '?', '#' }) {
			int i = name.indexOf(c);
			if (i != -1 && i < end)
				end = i;
		}
		name = name.substring(name.lastIndexOf('/', end - 1) + 1, end);
		int dot = name.lastIndexOf('.');
		return dot == -1 ? "" : name.substring(dot + 1).toLowerCase();
	}
}
