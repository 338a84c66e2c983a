package com.rallerex.imspersonal.newsan.service;

import android.content.Context;
import android.net.wifi.WifiManager;
import android.provider.Settings;
import android.telephony.TelephonyManager;
import android.text.TextUtils;
import android.util.Log;

import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.data.Channel;
import com.rallerex.imspersonal.newsan.upnp.av.controller.ControllerItem;
import com.rallerex.imspersonal.newsan.util.AmsProperties;
import com.rallerex.imspersonal.newsan.util.NetworkUtil;
import com.rallerex.imspersonal.newsan.util.ParamCrypt;
import com.rallerex.imspersonal.newsan.util.StringUtil;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.UUID;

public class RemoteGateway {
	
	/**
	 * Values for the Parameter.ACTION key; each request carries exactly one of these single-letter
	 * codes.
	 */
	public static class Action {
		public static final String GET_INFO = "I";
		public static final String GET_SHORT_LINK = "O";
		public static final String GET_CHANNELS = "C";
		public static final String REPORT_PLAYBACK = "P";
		public static final String REDIRECT = "L";
		public static final String BROWSE_REMOTE_SERVICE = "R";
		public static final String SHARE_CONTENT = "H";
		public static final String START_SESSION = "S";		
		public static final String END_SESSION = "E";
		public static final String USER_INFO = "U";
		public static final String GET_FORMULAS = "Y";
		public static final String DEVICE_DISCOVERY = "D";
		public static final String WIBI_LOGIN = "W";
		public static final String MTEL_EMAIL = "M";
		public static final String GET_CONTENT = "G";
	}
	
	/**
	 * Keys set into AmsProperties before encryption; keys are case-sensitive, so "c" (CHANNEL) and
	 * "C" (CONTENT_TYPE) are different parameters.
	 */
	public static class Parameter {
		public static final String QUERY = "q";
		public static final String CHANNEL = "c";
		public static final String EMAIL = "e";
		public static final String THUMBNAIL = "n";
		public static final String URL = "u";
		public static final String IMS_VERSION = "v";
		public static final String FIRMWARE_VERSION = "f";
		public static final String DEVICE_USER_AGENT = "A";
		public static final String DEVICE_X_INFO = "X";
		public static final String DEVICE_NAME = "N";
		public static final String DEVICE_MANUFACTURER = "U";
		public static final String DEVICE_TYPE = "T";
		public static final String DEVICE_MODEL_NAME = "L";
		public static final String DEVICE_MODEL_NUMBER = "R";
		public static final String PN = "g";
		public static final String OS = "y";
		public static final String HANDSET_ID = "h";
		public static final String DEVICE_ID = "I";
		public static final String CONTENT_TYPE = "C";
		public static final String PHONE_MANUFACTURER = "p";
		public static final String PHONE_MODEL = "m";
		public static final String OPERATOR = "o";
		public static final String VISITED_OPERATOR = "w";
		public static final String IMSI = "j";
		public static final String API_VERSION = "F";
		public static final String LOCAL_PHOTOS = "P";
		public static final String LOCAL_MUSIC = "M";
		public static final String LOCAL_VIDEOS = "V";
		public static final String MY_NETWORK_PHOTOS = "B";
		public static final String MY_NETWORK_MUSIC = "D";
		public static final String MY_NETWORK_VIDEOS = "E";
		public static final String SID = "s";
		public static final String USER_ID = "k";
		public static final String SESS_ID = "l";
		public static final String ACTION = "a";
		public static final String SHARE_CHANNEL = "H";
		public static final String SUB_CHANNEL = "S";
		public static final String CI = "x";
		public static final String EXTRA_DATA = "i";
		public static final String SUFFIX = "b";
		public static final String START_INDEX = "z";
		public static final String FILTER_ID = "d";
		public static final String IMS_TYPE = "t";
	}
	
	/**
	 * Header name constants, kept apart from the one-letter Parameter keys.
	 */
	public static class Headers {
		public static final String SESSION_ID = "IMS-SESS-ID";
		public static final String RALLEREX_ICON = "IMS-RALLEREX-ICON";
		public static final String RALLEREX_LINK = "IMS-RALLEREX-LINK";
		public static final String YOUTUBE_DIRECT_STREAMING = "IMS-YT-DS";
		public static final String SUSPEND = "SUSPEND";
		public static final String FORMULAS_LAST_UPDATE_TIME = "IMS-FORMULAS-UPD";
	}
	
	/**
	 * MAC strings that isValidMacAddress treats as not a real address, so getAppId moves on to the
	 * next identifier instead of hashing one of them.
	 */
	private static final String DEFAULT_MAC_ADDRESS_1 = "02:00:00:00:00:00";
	private static final String DEFAULT_MAC_ADDRESS_2 = "00:00:00:00:00:00";

	public static final String AD_SERVER = "ads.example:8080";
	
	public static final String CONTENT_SHARING_HOST = "content.example";
	
	/**
	 * Milliseconds; send uses it only as the connect timeout and sets no read timeout.
	 */
	public static final int DEFAULT_TIMEOUT = 3000;
	public static final String CONTEXT_PATH = "app";
	public static final String PORT = "8080";
	public static final String HOST = "gateway.example";

	/**
	 * Gateway address in "host:port" form, here "gateway.example:8080".
	 */
	public static final String CONTENT_SERVER = HOST + ":" + PORT;

	public static String gatewayIp = null;
	
	
	/**
	 * Plain GET with the default timeout and the "info" extension.
	 */
	public static void send(AmsProperties params) throws IOException {
		send(params, null);
	}
	
	public static void send(AmsProperties params, byte[] data) throws IOException {
		send(params, data, DEFAULT_TIMEOUT);
	}
	
	public static void send(AmsProperties params, byte[] data, int timeout) throws IOException {
		send(params, data, timeout, "info");
	}
	
	private static void send(AmsProperties params, byte[] data, int timeout, String extension) throws IOException {
		
		if (NetworkUtil.isOnline() == true) {
			String basePath = "http://" + RemoteGateway.HOST + ":" + RemoteGateway.PORT + "/" + RemoteGateway.CONTEXT_PATH + "/";
			String url = basePath + ParamCrypt.encrypt(params) + "." + extension;
			
			URL updateURL = new URL(url);
	        HttpURLConnection conn = (HttpURLConnection)updateURL.openConnection();         
	        conn.setConnectTimeout(timeout);      
	        
	        try {
		        // A non-null body turns the request into a POST; the body has to be written before
		        // getInputStream, which is the call that completes the exchange.
		        if (data != null) {
		        	conn.setRequestMethod("POST");         
			        conn.setDoInput(true);
			        conn.setDoOutput(true);
			        try (OutputStream os = conn.getOutputStream()) {
			        	os.write(data);
			        }
		        } else {
		        	conn.setRequestMethod("GET"); 
		        }
		        
		        // The response body is discarded; opening the stream is what makes an HTTP error
		        // status surface to the caller as an IOException.
		        InputStream is = conn.getInputStream();	        
		        is.close();
	        } finally {
	        	// Runs even when writing the body or opening the response throws, so the
	        	// connection is always released.
	        	conn.disconnect();
	        }
		}		
	}
	
	/**
	 * Every exception, including one from an item with no channel, is caught and logged, so
	 * callers never see a failed report.
	 */
	public static void reportPlayback(ControllerItem item, String deviceId) {
		try {
			AmsProperties params = AmsProperties.getDefaultInstance();
			params.setProperty(Parameter.ACTION, RemoteGateway.Action.REPORT_PLAYBACK);
			params.setProperty(Parameter.CHANNEL, item.getChannel().getCode());
			
			if (item.getChannel().getSubChannel() != null) {
				params.setProperty(Parameter.SUB_CHANNEL, item.getChannel().getSubChannel());
			}
			
			
			// The direct link is sent when deviceId is "1" and a link exists, or whenever the
			// channel code is "yt"; otherwise the item's resource is sent. Example:
			// reportPlayback("abc") gives deviceId "1" and link "abc", so URL is "abc".
			if ((deviceId != null) && deviceId.equals("1") && (item.getDirectLink() != null)) {
				params.setProperty(Parameter.URL, item.getDirectLink());
			} else if (item.getChannel().getCode().equals("yt")) {
				params.setProperty(Parameter.URL, item.getDirectLink());
			} else {
				params.setProperty(Parameter.URL, item.getResource());
			}
			
			
			// Sent as given, including when the caller passed null.
			params.setProperty(Parameter.DEVICE_ID, deviceId);
			
			// The timeout of send(params), with a ".mp4" suffix instead of ".info".
			send(params, null, DEFAULT_TIMEOUT, "mp4");
				
		} catch (Exception e) {
			// Playback reporting is optional; failures are only logged.
			Log.w("IMS:RemoteGateway", "Could not report playback.", e);
		}
	}
	
	/**
	 * Defaults deviceId to "1", which selects the direct-link branch in
	 * reportPlayback(ControllerItem, String).
	 */
	public static void reportPlayback(String ytID) {
		reportPlayback(ytID, "1");
	}
	
	/**
	 * Wraps a bare ID in a temporary item on a channel coded "yt", so the item-based overload
	 * sends the ID itself as the URL.
	 */
	public static void reportPlayback(String ytID, String deviceId) {
		Channel c = new Channel();
		c.setCode("yt");
		ControllerItem item = new ControllerItem();
		item.setChannel(c);
		item.setDirectLink(ytID);
		
		reportPlayback(item, deviceId);
	}
	
	/**
	 * Tries the sources in order: a MAC address that passes isValidMacAddress, then a non-empty
	 * Android ID, then a non-empty telephony device ID, each hashed with StringUtil.md5. With none
	 * usable, a new upper-case UUID is returned, so that result differs on every call.
	 */
	public static String getAppId(final Context context) {
		final WifiManager wifiManager = (WifiManager) AmsApplication.getContext().getSystemService(Context.WIFI_SERVICE);
	    final String macAddress = wifiManager.getConnectionInfo().getMacAddress();
	    final String androidId = Settings.Secure.getString(context.getContentResolver(), Settings.Secure.ANDROID_ID);
	    final TelephonyManager telephonyManager = (TelephonyManager) context.getSystemService(Context.TELEPHONY_SERVICE);
	    final String deviceId = telephonyManager.getDeviceId();
	    
	    if (isValidMacAddress(macAddress)) {
	    	return StringUtil.md5(macAddress);
	    }
	    	    
	    if (!TextUtils.isEmpty(androidId)) {
	    	return StringUtil.md5(androidId);
	    } else if (!TextUtils.isEmpty(deviceId)) {
	    	return StringUtil.md5(deviceId);
	    }
	    
	    return UUID.randomUUID().toString().toUpperCase();
	}
	
	/**
	 * True only for a non-empty string that is neither of the two default MAC values.
	 */
	private static boolean isValidMacAddress(final String macAddress) {
		return !TextUtils.isEmpty(macAddress) && !macAddress.equals(DEFAULT_MAC_ADDRESS_1) && !macAddress.equals(DEFAULT_MAC_ADDRESS_2);
	}

}
