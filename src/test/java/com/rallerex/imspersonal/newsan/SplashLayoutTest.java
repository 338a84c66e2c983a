/*
 * Inflates the splash layout under Robolectric and applies the resources a splash screen sets on
 * it. The checks cover the root id, a logo image of nonzero width, the background, black text on
 * the logo_image TextView, and the app name string.
 */
package com.rallerex.imspersonal.newsan;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class SplashLayoutTest {

    @Test
    public void splashInflatesWithTheViewsItsCodeLooksUp() {
        Application app = RuntimeEnvironment.getApplication();
        View splash = LayoutInflater.from(app).inflate(R.layout.splash, null);

        assertEquals(R.id.share_main, splash.getId());
        ImageView logo = (ImageView) splash.findViewById(R.id.splash_logo);
        logo.setImageResource(R.drawable.splash_logo_lite);
        assertTrue(logo.getDrawable().getIntrinsicWidth() > 0);
        splash.setBackgroundResource(R.drawable.splash_screen_lite);
        TextView version = (TextView) splash.findViewById(R.id.logo_image);
        version.setTextColor(app.getResources().getColor(R.color.black));
        // getColor must resolve R.color.black to opaque black, 0xFF000000 as ARGB, which the
        // TextView reports back.
        assertEquals(0xFF000000, version.getCurrentTextColor());
        assertEquals("Home Media", app.getString(R.string.lstr_app_name));
    }
}
