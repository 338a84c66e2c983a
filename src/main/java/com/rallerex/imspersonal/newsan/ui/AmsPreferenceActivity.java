package com.rallerex.imspersonal.newsan.ui;

import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.RemoteException;
import android.preference.EditTextPreference;
import android.preference.PreferenceActivity;
import android.preference.PreferenceManager;

import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.R;
import com.rallerex.imspersonal.newsan.service.ISharingService;

/**
 * This class represents the preferences activity. User should be able to set settings here.
 */
public class AmsPreferenceActivity extends PreferenceActivity implements
        SharedPreferences.OnSharedPreferenceChangeListener {

    /**
     * Set in onCreate and reused by the change listener; its title shows the current server name.
     */
    private EditTextPreference iServerNamePreference;

    /**
     * Defines the key {@link SharedPreferences} used to maintain user "show privacy policy dialog"
     * setting.
     */
    public static final String PRIVACY_POLICY_SHOWN_PREFERENCE_KEY = "ppPref";

    /**
     * Defines the key {@link SharedPreferences} used to maintain user "don't show this dialog
     * again" setting.
     */
    public static final String DONT_SHOW_PREFERENCE_KEY = "dontShowPref";

    /**
     * Defines the key {@link SharedPreferences} used to keep the number of app launches.
     */
    public static final String NUMBER_OF_LAUNCHES_PREFERENCE_KEY = "numLaunchesPref";

    /**
     * Defines the key {@link SharedPreferences} used to keep whether the email input has been
     * shown.
     */
    public static final String EMAIL_INPUT_SHOWN_PREFERENCE_KEY = "emailInputPref";

    /**
     * Defines the key {@link SharedPreferences} which will be used to keep user provided email
     * address.
     */
    public static final String EMAIL_PREFERENCE_KEY = "emailPref";

    /**
     * Defines the key {@link SharedPreferences} used for the "What's New" dialog.
     */
    public static final String WHATS_NEW_PREFERENCE_KEY = "whatsNewPref";

    public static final String INSTALL_DATE_PREFERENCE_KEY = "installDatePref";

    public static final String SERVER_NAME_PREFERENCE_KEY = "serverNamePref";

    public static final String YT_FORMULAS = "ytFormulas";
    public static final String LAST_UDN = "lastUdn";
    public static final String YT_FORMULAS_LAST_UPD = "ytFormulasLastUpd";

    public static final String FB_PUBLISH_ON_TIMELINE = "fbPublishOnTimeline";
    public static final String IS_USER_GUIDE_USED = "isUserGuideUsed";
    public static final String IMS_109 = "ims109";
    public static final String FB_LOGIN_SHOWN = "fbLogin";

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        addPreferencesFromResource(R.layout.preferences);
        // The preferences layout must define an EditTextPreference under this key, or the cast
        // fails or formatSetServerNameTitle throws on null.
        iServerNamePreference = (EditTextPreference) findPreference(SERVER_NAME_PREFERENCE_KEY);
        formatSetServerNameTitle();
    }

    private void formatSetServerNameTitle() {
        String title = getString(R.string.lstr_server_name_title);
        // A null text would show as "null" after the colon.
        iServerNamePreference.setTitle(title + ": " + iServerNamePreference.getText());
    }

    @Override
    public void onSharedPreferenceChanged(SharedPreferences sharedPreferences, String key) {
        if (key.equals(SERVER_NAME_PREFERENCE_KEY)) {
            String newServerName = iServerNamePreference.getText();
            // A blank or whitespace-only name falls back to the default. setText writes it back,
            // which fires this callback again; that second pass skips this branch once the stored
            // name is non-blank.
            if (null == newServerName || 0 == newServerName.trim().length()) {
                newServerName = getString(R.string.lstr_default_server_name);
                iServerNamePreference.setText(newServerName);
            }
            // If the service is absent or the remote call fails, the new name is not passed on,
            // but the title below is still refreshed.
            try {
                ISharingService sharingService =
                        AmsApplication.getApplication().getSharingService();
                if (null != sharingService) {
                    sharingService.onServerNameChanged(newServerName);
                }
            } catch (RemoteException e) {
            }
            formatSetServerNameTitle();
        }

    }

    @Override
    protected void onResume() {
        super.onResume();

        // Register to listen for preference changes.
        SharedPreferences prefMgr =
                PreferenceManager.getDefaultSharedPreferences(AmsApplication.getContext());
        // The listener is active only while the screen is in the foreground; it is paired with the
        // unregister in onPause.
        prefMgr.registerOnSharedPreferenceChangeListener(this);
    }

    @Override
    protected void onPause() {
        super.onPause();

        // Unregister listener
        SharedPreferences prefMgr =
                PreferenceManager.getDefaultSharedPreferences(AmsApplication.getContext());
        // Must mirror the register in onResume so the listener never outlives the visible
        // activity.
        prefMgr.unregisterOnSharedPreferenceChangeListener(this);
    }
}
