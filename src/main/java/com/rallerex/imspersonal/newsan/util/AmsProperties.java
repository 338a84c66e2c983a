/*
 * Builds the common parameter set sent to the remote gateway: application type, session id,
 * application version and API version. Each call to getDefaultInstance returns a fresh instance.
 * The package version is looked up only once and kept in a static field. The overridden
 * setProperty trims values and silently skips null or blank ones, so absent parameters are left
 * out rather than stored empty.
 */
package com.rallerex.imspersonal.newsan.util;

import android.content.pm.PackageManager;
import android.util.Log;

import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.service.RemoteGateway;
import com.rallerex.imspersonal.newsan.upnp.UPnP;

import java.util.Properties;

public class AmsProperties extends Properties
{
    private static final long serialVersionUID = -1786346735514854076L;
    private static String appVersion = null;

    private AmsProperties()
    {
        /* empty */
    }

    public static AmsProperties getDefaultInstance()
    {
        AmsProperties result = new AmsProperties();
        if(appVersion == null)
        {
            // The fallback is stored before the lookup, so the field is non-null even if the
            // lookup throws, and a failed lookup is not retried on later calls.
            appVersion = "1.0";
            try
            {
                appVersion = AmsApplication.getApplication().getPackageManager()
                        .getPackageInfo("com.rallerex.imspersonal.newsan", 0).versionName;
            }
            catch(PackageManager.NameNotFoundException e)
            {
                Log.w("IMS:AmsProperties", "Could not retreive application version.", e);
            }
        }

        int appType = AmsApplication.getApplicationId();
        if(AmsApplication.isXLarge())
        {
            // XLarge screens report the application id scaled by 100, so id 43 becomes 4300.
            appType *= 100;
        }

        result.setProperty(RemoteGateway.Parameter.IMS_TYPE, String.valueOf(appType));

        result.setProperty(RemoteGateway.Parameter.SESS_ID, UPnP.gwSessionId);
        result.setProperty(RemoteGateway.Parameter.IMS_VERSION, appVersion);

        result.setProperty(RemoteGateway.Parameter.API_VERSION, "6");

        return result;
    }

    /* (non-Javadoc)
     * @see java.util.Properties#setProperty(java.lang.String, java.lang.String)
     */
    @Override
    public Object setProperty(String key, String value)
    {
        // A null or blank value, such as a missing session id, leaves the key absent; otherwise "
        // 6 " is stored as "6".
        if(value == null || value.trim().length() == 0) return null;

        return super.setProperty(key, value.trim());
    }

}
