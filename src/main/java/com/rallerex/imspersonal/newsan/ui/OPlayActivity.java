/*
 * Shows a static screen from the oplay layout, with a title-bar background and a back button that
 * closes the activity.
 */
package com.rallerex.imspersonal.newsan.ui;

import android.os.Bundle;
import android.view.View;

import com.rallerex.imspersonal.newsan.R;

public class OPlayActivity extends AmsActivity
{

	/** Called when the activity is first created. */
	@Override
	protected void onCreate(Bundle savedInstanceState)
	{
		super.onCreate(savedInstanceState);
		setContentView(R.layout.oplay);
		// Must come after setContentView, because init looks up views in the inflated layout.
		init();
	}
	
	private void init() 
	{
		findViewById(R.id.TitleGradientLayout).setBackgroundResource(R.drawable.title_bgr);
		findViewById(R.id.button_back).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		
	}
}
