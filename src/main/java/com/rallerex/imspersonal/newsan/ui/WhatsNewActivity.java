/*
 * Shows a "what's new" screen. Two condensed fonts are loaded from assets, and a close button
 * finishes the activity. The installed app's version name fills the title template, and the
 * release text is shown with tappable links.
 */
package com.rallerex.imspersonal.newsan.ui;

import android.app.Activity;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.rallerex.imspersonal.newsan.R;

public class WhatsNewActivity extends Activity {
	
	private Typeface regularFont = null;
	private Typeface boldFont = null;

	@Override
	protected void onCreate(final Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		
		setContentView(R.layout.whats_new_activity);
		initUI();
	}
	
	private void initUI(){
		// Both fonts are read from the app's assets each time the screen is created;
		// createFromAsset throws if a path is absent.
		regularFont = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");
		boldFont = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Bold.ttf");
		
		findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(final View v) {
				finish();
			}
		});
		
		// This fallback stays in the title when the package lookup fails, since that exception is
		// swallowed.
		String currentVersion = "1.0";
        try {
            // Flags 0 request only the basic package info, which is enough for versionName.
            final PackageInfo info = getPackageManager().getPackageInfo("com.rallerex.imspersonal.newsan", 0);
            currentVersion = info.versionName;
        } catch (final PackageManager.NameNotFoundException e) {
        }
		
		final TextView titleView = (TextView) findViewById(R.id.whats_new_title);
		titleView.setTypeface(boldFont);
		// The title string is a format template; the version name (or "1.0") is substituted into
		// it.
		titleView.setText(String.format(getString(R.string.lstr_whats_new_title), currentVersion));
		
		final TextView textView = (TextView) findViewById(R.id.whats_new_text);
		textView.setTypeface(regularFont);
		textView.setText(getString(R.string.lstr_whats_new_text));
		// LinkMovementMethod makes links inside the text respond to taps.
		textView.setMovementMethod(LinkMovementMethod.getInstance());
	}
}
