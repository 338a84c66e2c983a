/*
 * Tracks per-channel view counts and whether a channel needs an ad lookup, and fetches ads from
 * the sharing service. Counting a view marks the channel for checking; getAds clears that mark
 * before asking the service with the current count, so later checks return false until the next
 * view. Both maps are static HashMaps shared by all callers. openUrl sends a GET request and
 * discards the response.
 */
package com.rallerex.imspersonal.newsan.player;

import android.os.RemoteException;
import android.util.Log;

import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.service.ISharingService;
import com.rallerex.imspersonal.newsan.upnp.av.controller.AdItem;

import java.io.IOException;
import java.util.HashMap;
import java.util.Map;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpConnectionParams;
import org.apache.http.params.HttpParams;

public class AdManager{
	private static Map<Integer, Integer> viewCounters = new HashMap<Integer, Integer>();
	private static Map<Integer, Boolean> checkForAds = new HashMap<Integer, Boolean>();
	
	/**
	 * A channel's first view sets its count to 1, and every view marks the channel for an ad
	 * check.
	 */
	public static void increaseViewCount(int channel) {
		Integer counter = viewCounters.get(channel);
		if (counter == null) {
			counter = 0;
		}
		
		counter += 1;
		viewCounters.put(channel, counter);
		
		setCheckForAds(channel, true);
	}

	public static boolean isCheckForAds(int channel) {
		if (checkForAds.containsKey(channel))
			return checkForAds.get(channel);
		
		// on first view we have to check for ads
		return true; 
	}

	public static void setCheckForAds(int channel, boolean isCheckForAds) {
		AdManager.checkForAds.put(channel, isCheckForAds);
	}
	
	public static AdItem[] getAds(int channel) {
		// The flag is cleared before the call, so it stays false even when the service call fails.
		setCheckForAds(channel, false);
		
		ISharingService service = AmsApplication.getApplication().getSharingService();
		Integer counter = viewCounters.get(channel);
		if (counter == null) {
			counter = 0;
		}
		
		AdItem[] ads = null;
		try {
			// A RemoteException is logged and null is returned; a channel with no recorded views
			// is queried with count 0.
			ads = service.getAds(channel, counter);
		} catch (RemoteException ex) {
			Log.e("AdManager", "error: " + ex.getMessage(), ex);
		}
		
		return ads;
	}
	
    /**
     * Only the 10-second connection timeout is set; the connection manager is shut down whether
     * the request succeeds or fails.
     */
    public static void openUrl(String url) {
    	HttpGet request = new HttpGet(url);
    	    	
    	HttpParams httpParameters = new BasicHttpParams();
    	HttpConnectionParams.setConnectionTimeout(httpParameters, 10000);
    	HttpClient httpClient = new DefaultHttpClient(httpParameters);
    	    	
    	try {
			httpClient.execute(request);
		} catch (IOException ex) {
			Log.e("AdManager", "error: " + ex.getMessage(), ex);
		} finally {
			httpClient.getConnectionManager().shutdown();
		}
    }
}
