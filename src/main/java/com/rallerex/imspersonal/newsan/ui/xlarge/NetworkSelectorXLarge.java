/*
 * Tablet network selector that only makes the root level appear on the left.
 */
package com.rallerex.imspersonal.newsan.ui.xlarge;

import com.rallerex.imspersonal.newsan.ui.NetworkSelector;

public class NetworkSelectorXLarge extends NetworkSelector {

	@Override
	protected boolean rootLevelIsOnLeft(){
		return true;
	}
}
