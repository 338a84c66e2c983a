/*
 * Tags where a filter's content comes from. Local-content filters return LOCAL_CONTENT; the remote
 * and network browsers return REMOTE_CONTENT.
 */
package com.rallerex.imspersonal.newsan.ui.filter;

public enum FilterType {
	
		LOCAL_CONTENT, REMOTE_CONTENT, UNKNOWN_SOURCE;

}
