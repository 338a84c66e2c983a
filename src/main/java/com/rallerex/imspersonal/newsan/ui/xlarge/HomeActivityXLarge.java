/*
 * Tablet home screen that wires the settings button to this activity's click handling on every
 * resume, and shows or hides the settings layout each time toggleSettingsMenu is called.
 */
package com.rallerex.imspersonal.newsan.ui.xlarge;

import android.view.View;

import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.ui.HomeActivity;

public class HomeActivityXLarge extends HomeActivity{
	
	@Override
	protected void onResume() {
		super.onResume();
		
		// The null check lets layouts without this button skip the wiring.
		View tabletSettings = findViewById(R.id.settings_button);
		if (tabletSettings != null) {
			tabletSettings.setOnClickListener(this);
		}
	}
	
	/**
	 * On tablet this method only toggles the visibility of the settings menu
	 */
	@Override
	public void toggleSettingsMenu(){
		View layoutRoot = findViewById(R.id.settings_layout);
		if (layoutRoot != null) {
			if (layoutRoot.getVisibility() == View.GONE) {
				layoutRoot.setVisibility(View.VISIBLE);
			}
			else {
				layoutRoot.setVisibility(View.GONE);
			}
		}
	}

}
