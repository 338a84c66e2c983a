/*
 * Finds a URI's final location by sending a HEAD request with redirects followed and reading the
 * connection URL afterwards; on any error it logs and returns the input unchanged.
 */
package com.rallerex.imspersonal.newsan.util;

import android.net.Uri;
import android.util.Log;

import java.net.HttpURLConnection;
import java.net.URL;

public class HttpUtils
{
    public static Uri followRedirectsOf(Uri u)
    {
        try
        {
            URL url = new URL(u.toString());
            HttpURLConnection c = (HttpURLConnection)url.openConnection();
            c.setRequestMethod("HEAD");
            c.setInstanceFollowRedirects(true);
            c.getHeaderFields();
            u = Uri.parse(c.getURL().toString());
        }
        catch(Exception ex)
        {
            Log.w("IMS:HttpUtils", "error resolving url", ex);
        }

        return u;
    }
}
