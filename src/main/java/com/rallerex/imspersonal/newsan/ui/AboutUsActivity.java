/*
 * Shows the about screen. It loads the layout, applies a condensed font from the assets to the
 * four text views and renders their HTML strings. The close button finishes the activity.
 */
package com.rallerex.imspersonal.newsan.ui;

import android.app.Activity;
import android.graphics.Typeface;
import android.os.Bundle;
import android.text.Html;
import android.text.method.LinkMovementMethod;
import android.view.View;
import android.widget.TextView;

import com.rallerex.imspersonal.newsan.R;

public class AboutUsActivity extends Activity {

    private Typeface regularFont = null;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.about_activity);
        initUI();
    }

    private void initUI() {

        // createFromAsset throws if the font file is not in the assets.
        regularFont = Typeface.createFromAsset(getAssets(), "fonts/RobotoCondensed-Regular.ttf");

        findViewById(R.id.close_button).setOnClickListener(new View.OnClickListener() {

            public void onClick(View v) {
                AboutUsActivity.this.finish();
            }
        });

        TextView aboutText = (TextView) findViewById(R.id.about_text);
        aboutText.setTypeface(regularFont);
        aboutText.setText(Html.fromHtml(getString(R.string.lstr_settings_about_personal_text)));
        // LinkMovementMethod makes the links in the rendered HTML respond to taps; without it they
        // show but do nothing.
        aboutText.setMovementMethod(LinkMovementMethod.getInstance());

        TextView privacyPolicyLink = (TextView) findViewById(R.id.about_privacy_link);
        privacyPolicyLink.setTypeface(regularFont);
        privacyPolicyLink.setText(Html.fromHtml(getString(R.string.lstr_about_privacy_policy)));
        privacyPolicyLink.setMovementMethod(LinkMovementMethod.getInstance());

        TextView termsOfServiceLink = (TextView) findViewById(R.id.about_terms_link);
        termsOfServiceLink.setTypeface(regularFont);
        termsOfServiceLink.setText(Html.fromHtml(getString(R.string.lstr_about_terms_of_service)));
        termsOfServiceLink.setMovementMethod(LinkMovementMethod.getInstance());

        String copyright = "Copyright &copy; 2014, Play & Share";

        TextView aboutCopyright = (TextView) findViewById(R.id.about_copyright);
        aboutCopyright.setTypeface(regularFont);
        aboutCopyright.setText(Html.fromHtml(copyright));
    }
}
