/*
 * Tablet Picasa selector that only makes the root level appear on the left.
 */
package com.rallerex.imspersonal.newsan.ui.xlarge;

import com.rallerex.imspersonal.newsan.ui.PicasaSelector;

public class PicasaSelectorXLarge extends PicasaSelector {

	@Override
	protected boolean rootLevelIsOnLeft() {
		return true;
	}
	
}
