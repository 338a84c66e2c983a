package com.rallerex.imspersonal.newsan.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.util.Log;

import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.service.RemoteGateway;

import java.net.InetAddress;
import java.net.UnknownHostException;

import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpHead;
import org.apache.http.impl.client.DefaultHttpClient;
import org.apache.http.params.BasicHttpParams;
import org.apache.http.params.HttpParams;

/**
 * Util class for network connectivity checking
 * 
 */
public class NetworkUtil {
	/**
	 * Cached result of the last gateway probe. Null means no probe has run yet, so the first
	 * isOnline call always probes.
	 */
	private static Boolean online = null;
	/**
	 * Cached connection type. Null means not yet queried, and clearConnectionType resets it so the
	 * next query reads the system again.
	 */
	private static ConnectionType type = null;

	/*------------------------------------------------------------------------------------*
	 * Checks if the device has internet connection, by connecting to the gateway
	 * 
	 * @param boolean refresh: If true then function will check again for internet connectivity rather than 
	 * return already checked online status.
	 * 
	 * @return boolean: True if internet connection available.
	 *------------------------------------------------------------------------------------*/
	public static boolean isOnline(boolean refresh) {
		if(null == online || refresh){
			// This uses the cached connection type even when refresh is true, so only the HTTP
			// probe is redone.
			ConnectionType type = getConnectionType();
			if( type.equals(ConnectionType.NO_CONNECTION) ){
				online = false;
			}else{
				HttpHead req = new HttpHead("http://gateway.example:8080/a/ok.jsp");
				HttpParams params = new BasicHttpParams();
				// Both limits are 15000 ms, so an unreachable gateway can hold the caller about 15
				// seconds to connect and up to 15 more waiting for data.
				params.setParameter("http.socket.timeout", 15000);
				params.setParameter("http.connection.timeout", 15000);
				HttpClient httpclient = new DefaultHttpClient(params);
				boolean status = false;

				try{
					// Any HTTP response counts as online, whatever its status code. Only an
					// exception counts as offline.
					httpclient.execute(req);
					status = true;
				}catch(Exception ignored){}
				httpclient.getConnectionManager().shutdown();

				online = Boolean.valueOf(status);
			}
		}

		// Both branches above set online, so it is non-null here.
		return online.booleanValue();
	}//isOnline(boolean refresh);
	
	/*------------------------------------------------------------------------------------*
	 * Checks if the device has internet connection, by connecting to the gateway
	 * 
	 * @return boolean: True if internet connection available.
	 *------------------------------------------------------------------------------------*/
	public static boolean isOnline() {
		return isOnline(false);
	}//isOnline();
	
	/*------------------------------------------------------------------------------------*
	 * Tries to do a name lookup on gateway.
	 * 
	 * @return String: last known gateway IP, or current. the device must have network connection in order to return actuall ip.
	 *------------------------------------------------------------------------------------*/
	public static String getGWIP(){
		// The lookup runs only while no address is cached. Once set, the address is returned
		// without resolving again.
		if(RemoteGateway.gatewayIp == null){
			try {
				byte[] address = InetAddress.getByName("gateway.example").getAddress();
				StringBuffer addrStr = new StringBuffer();
				for(int cnt = 0;cnt < address.length;cnt++){
					// Java bytes are signed, so adding 256 maps negative values to 128..255. For
					// example, -64 becomes 192.
					addrStr.append(((address[cnt] < 0) ? address[cnt] + 256 : address[cnt]));
					// Dots follow only the first three bytes, matching a four-byte IPv4 address.
					if( cnt < 3 ){
						addrStr.append('.');
					}
				}
				RemoteGateway.gatewayIp = addrStr.toString();
			}catch (UnknownHostException e) {
				// On failure the cache stays null, so null is returned and the next call tries
				// again.
				Log.w(RemoteGateway.class.getSimpleName(), "Unable to resolve gateway,", e);
			}
		}
		
		return RemoteGateway.gatewayIp;
	}//getGWIP();
	
	// ---------GET CONNECTION TYPE
	
	public enum ConnectionType{
		MOBILE, // device is connected through mobile network
		WIFI, // device is connected to wifi hotspot
		NO_CONNECTION
	}
	
	/*------------------------------------------------------------------------------------*
	 * Checks and returns the type of connection that the device has so far.
	 * 
	 * @param boolean refresh: if set to true then connectivity manager is quired again and existing value replaced.
	 * 
	 * @return ConnectionType: 
	 *------------------------------------------------------------------------------------*/
	public static ConnectionType getConnectionType(boolean refresh) {
		if(type == null || refresh){
			ConnectivityManager connMgr = (ConnectivityManager) AmsApplication.getApplication().getSystemService(Context.CONNECTIVITY_SERVICE);
			NetworkInfo wifi = connMgr.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
			NetworkInfo mobile = connMgr.getNetworkInfo(ConnectivityManager.TYPE_MOBILE);
			
			// Wi-Fi is checked first, so it wins when both networks are connected.
			if(wifi != null && wifi.isAvailable() && wifi.isConnected()){
				type = ConnectionType.WIFI;
			}else if(mobile == null){
				type = ConnectionType.NO_CONNECTION;
			}else if(mobile.isAvailable() && mobile.isConnected()){
				type = ConnectionType.MOBILE;
			}else{
				type = ConnectionType.NO_CONNECTION;
			}
		}
		
		return type;
	}//getConnectionType(boolean refresh);
	
	/*------------------------------------------------------------------------------------*
	 * Return the connection type, gets from internal values.
	 *------------------------------------------------------------------------------------*/
	public static ConnectionType getConnectionType() {
		return getConnectionType(false);
	}//getConnectionType();
	
	public static void clearConnectionType(){ type = null; }
	
	/*------------------------------------------------------------------------------------*
	 * Always checks online status
	 *------------------------------------------------------------------------------------*/
	public static boolean isOnlineNow() {
		boolean onlineNow;
		// This reuses the cached connection type, so only the probe is fresh. The probe has 5000
		// ms limits and leaves the cached online value unchanged.
		ConnectionType type = getConnectionType();
		if( type.equals(ConnectionType.NO_CONNECTION) ){
			onlineNow = false;
		}else{
			HttpHead req = new HttpHead("http://gateway.example:8080/a/ok.jsp");
			HttpParams params = new BasicHttpParams();
			params.setParameter("http.socket.timeout", 5000);
			params.setParameter("http.connection.timeout", 5000);
			HttpClient httpclient = new DefaultHttpClient(params);
			boolean status = false;

			try{
				httpclient.execute(req);
				status = true;
			}catch(Exception ignored){}
			httpclient.getConnectionManager().shutdown();

			onlineNow = status;
		}

		return onlineNow;
	}//isOnlineNow();
}//NetworkUtil;
