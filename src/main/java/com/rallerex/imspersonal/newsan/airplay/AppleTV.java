/*
 * Represents an AirPlay receiver as a Device, built from a name, an address and a port. The
 * description comes from the bundled "description.xml" asset, and a failure to load it is ignored.
 * The id is an MD5 hash of the address bytes and the decimal port text. getUDN and toString use
 * this id, and getRemoteAddress returns the dotted address text.
 */
package com.rallerex.imspersonal.newsan.airplay;

import android.content.res.AssetManager;

import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.upnp.Device;

import java.io.InputStream;
import java.math.BigInteger;
import java.net.InetAddress;
import java.security.MessageDigest;

public class AppleTV extends Device {

	private String name;
	
	private InetAddress inetAddress;
	
	private String id;
	
	private int port;
	
	public AppleTV(String name, InetAddress inetAddress, int port) {
		this.name = name;
		this.inetAddress = inetAddress;
		this.port = port;
		// Marks this Device as an AppleTV.
		setAppleTV(true);
		
		try {
			AssetManager am = AmsApplication.getApplication().getResources().getAssets();
			InputStream fis = am.open("description.xml");
			loadDescription(fis);
		} catch (Exception e) {
		}
		
        try {
        	MessageDigest md = MessageDigest.getInstance("MD5");
        	md.update(inetAddress.getAddress());
        	md.update(String.valueOf(port).getBytes("UTF-8"));
        	byte[] md5 = md.digest();
        	// Gives 32 upper-case hex digits. The sign argument 1 keeps the value positive and
        	// %032X pads leading zeros. If hashing fails, id stays null and getUDN returns
        	// "uuid:null".
        	id = String.format("%032X", new BigInteger(1, md5));
        } catch (Exception e) {		
		}
	}
	
    public String getUDN() {
        return "uuid:" + id;
    }

    public String getFriendlyName() {
        return name;
    }
	
	public String getName() {
		return name;
	}
	
	public InetAddress getInetAddress() {
		return inetAddress;
	}
	
	public int getPort() {
		return port;
	}
	
	public String getId() {
		return id;
	}

    public String toString() {
    	return "Device{id='" + getId() + "', name='" + name + "', inetAddress='" + inetAddress + "', port=" + port + "}";
    }
    
	public String getRemoteAddress() {
		return getIPAddress();
	}

	public String getIPAddress() {
		byte address[] = inetAddress.getAddress();
    	StringBuffer addrStr = new StringBuffer();
    	for (int cnt = 0; cnt < address.length; cnt++)
    	{
           // Java bytes are signed, so negatives get 256 added. Example: -64 becomes 192.
           addrStr.append(address[cnt] < 0 ? address[cnt] + 256 : address[cnt]);
           if (cnt < 3)
              addrStr.append('.');
    	}
    	return addrStr.toString();
    }
	
}
