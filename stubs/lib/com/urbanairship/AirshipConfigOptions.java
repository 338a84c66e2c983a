// Stand-in for Urban Airship's AirshipConfigOptions: the options in assets/airshipconfig.properties, if any.
package com.urbanairship;

import android.content.Context;

import java.io.InputStream;
import java.util.Properties;

public class AirshipConfigOptions {
    final Properties properties = new Properties();

    public static AirshipConfigOptions loadDefaultOptions(Context context) {
        AirshipConfigOptions options = new AirshipConfigOptions();
        try (InputStream in = context.getAssets().open("airshipconfig.properties")) {
            options.properties.load(in);
        } catch (Exception none) {
            // no options file: defaults
        }
        return options;
    }
}
