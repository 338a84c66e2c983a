/*
 * Selector base for content stored on the phone: it reports the PHONE source type, keeps the root
 * level off the left side and returns an empty label and empty root info. onCreate then toggles
 * ads according to the number of filters.
 */
package com.rallerex.imspersonal.newsan.ui;

import android.os.Bundle;

import com.rallerex.imspersonal.newsan.upnp.av.controller.ControllerItem;

public abstract class LocalSelector extends Selector {
	
	@Override
	protected int getSourceType() {
		return ControllerItem.SourceType.PHONE;
	}
	
	@Override
	protected boolean rootLevelIsOnLeft() {
		return false;
		
	}
	
	@Override
	protected String getRootLevelInfo() {

		return "";
	}
	@Override
	protected String getLabel() {
		return "";
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

		toggleAds(getFilters().size());
	}
}
