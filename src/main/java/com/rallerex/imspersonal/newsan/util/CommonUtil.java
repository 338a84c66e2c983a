/*
 * Stateless Android helpers that pick a random index other than the current one, switch activities
 * on or off by a "target_device" meta-data tag according to screen size, and fetch a shortened
 * share link from the remote gateway. They also convert between dp and pixels and check whether a
 * package is installed. getShortLinkUrl builds its request from AmsProperties.getDefaultInstance
 * and ParamCrypt, and turns every failure into an empty string.
 */
package com.rallerex.imspersonal.newsan.util;

import android.content.ComponentName;
import android.content.Context;
import android.content.pm.ActivityInfo;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.content.res.Resources;
import android.util.DisplayMetrics;

import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.service.RemoteGateway;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.Locale;

public class CommonUtil
{
    public static final String RALLEREX_FREE_PACKAGE = "com.bianor.ams";
    public static final String RALLEREX_HD_PACKAGE   = "com.bianor.amspremium";

    private CommonUtil()
    {
        /* Empty */
    }
    
    /**
     * Returns 0 when size is 0 or 1, even if current is 0. Otherwise it redraws until it gets an
     * index in [0, size) that differs from current. For example, current 2 and size 3 yields 0 or
     * 1, and a current outside the range accepts the first draw.
     */
    public static int nextRandom(int current, int size)
    {
        int result = 0;

        if(size > 1)
        {
            while((result = (int) (Math.random() * size)) == current || result == size)
            {
                ;
            }
        }

        return result;
    }

    /**
     * Reads each activity declared in the manifest along with its meta-data. On an xlarge screen,
     * activities tagged "phone" are disabled. On smaller screens, activities tagged "tablet" are
     * disabled. All other tagged activities are enabled, and untagged ones are left as they are.
     * DONT_KILL_APP keeps the running process alive while components change state.
     */
    public static void configureDeviceSpecificActivities(Context context)
    {
        PackageManager package_manager = context.getPackageManager();
        boolean isXLarge = AmsApplication.isXLarge();
        try
        {
            ActivityInfo[] activity_info = package_manager.getPackageInfo( context.getPackageName(),
                                                                           PackageManager.GET_ACTIVITIES |
                                                                           PackageManager.GET_META_DATA ).activities;

            for(ActivityInfo info : activity_info)
            {
                if(info.metaData != null)
                {
                    String target_device = info.metaData.getString("target_device");
                    if (target_device != null)
                    {
                        // A fixed locale makes "Tablet" or "PHONE" match whatever the device
                        // language is.
                        target_device = target_device.toLowerCase(Locale.US);
                        boolean is_for_tablet = target_device.equals("tablet");
                        boolean is_for_phone = target_device.equals("phone");
                        String class_name = info.name;

                        // Class.forName must load each tagged class; a ClassNotFoundException
                        // leaves the loop, so later activities keep their current state.
                        package_manager.setComponentEnabledSetting( new ComponentName(context,
                                                                                      Class.forName(class_name)),
                                                                    isXLarge && is_for_phone ?
                                                                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED :
                                                                    (!isXLarge && is_for_tablet) ?
                                                                    PackageManager.COMPONENT_ENABLED_STATE_DISABLED :
                                                                    PackageManager.COMPONENT_ENABLED_STATE_ENABLED,
                                                                    PackageManager.DONT_KILL_APP );
                    }
                }
            }
        }
        catch (PackageManager.NameNotFoundException e)
        {
            // Ignore
        }
        catch (ClassNotFoundException e)
        {
            // Ignore
        }
    }

    /**
     * Returns shorten url returned from gateway.
     * 
     * @param longUrl
     *            long url
     * @param channel
     *            channel name
     * @return shortened url returned from gateway.
     */
    public static String getShortLinkUrl(String longUrl, String channel)
    {
        String result = null;

        HttpURLConnection conn = null;

        try
        {
            AmsProperties params = AmsProperties.getDefaultInstance();
            // These values pass through AmsProperties.setProperty, so a null or blank longUrl or
            // channel is simply omitted from the request.
            params.setProperty(RemoteGateway.Parameter.ACTION, RemoteGateway.Action.GET_SHORT_LINK);
            params.setProperty(RemoteGateway.Parameter.URL, longUrl);
            params.setProperty(RemoteGateway.Parameter.SHARE_CHANNEL, channel);

            String basePath = "http://gateway.example:8080/app/";
            // The whole parameter set is encoded into the path by ParamCrypt with a ".info"
            // suffix. The response body, read as UTF-8 by IOUtils.readStream, is taken as the
            // short link.
            String url = basePath + ParamCrypt.encrypt(params) + ".info";
            URL u = new URL(url);
            conn = (HttpURLConnection)u.openConnection();
            // Only connecting is bounded; reading the response uses the connection's default
            // timeout.
            conn.setConnectTimeout(3000); // 3 seconds
            conn.setRequestMethod("GET");

            InputStream is = conn.getInputStream();

            result = IOUtils.readStream(is);

            is.close();
        }
        catch(Exception ex)
        {
            // ignore error.
        }
        finally
        {
            if(conn != null)
            {
                conn.disconnect();
            }
        }

        // Any failure, including an HTTP error status that makes getInputStream throw, arrives
        // here as null, so callers always get a non-null string, empty on failure.
        if(null == result)
        {
            result = "";
        }
        
        return result;
    }

    public static float convertDpToPixel(float dp, Context context)
    {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Android's baseline density is 160 dpi, so at 320 dpi, 10 dp becomes 20 px.
        float px = dp * (metrics.densityDpi / 160f);
        return px;
    }

    public static float convertPixelsToDp(float px, Context context)
    {
        Resources resources = context.getResources();
        DisplayMetrics metrics = resources.getDisplayMetrics();
        // Inverse of convertDpToPixel: at 240 dpi, 30 px becomes 20 dp.
        float dp = px / (metrics.densityDpi / 160f);
        return dp;
    }

    public static boolean isAppInstalled(String uri, Context context)
    {
        PackageManager pm = context.getPackageManager();
        boolean result = false;
        try
        {
            // The returned info is discarded; only whether NameNotFoundException is thrown decides
            // the result.
            @SuppressWarnings("unused")
            PackageInfo info = pm.getPackageInfo(uri, PackageManager.GET_ACTIVITIES);
            result = true;
        }
        catch(PackageManager.NameNotFoundException e)
        {
            result = false;
        }

        return result;
    }
}
