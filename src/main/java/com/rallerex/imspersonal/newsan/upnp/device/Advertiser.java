package com.rallerex.imspersonal.newsan.upnp.device;

import com.rallerex.imspersonal.newsan.upnp.Device;
import com.rallerex.imspersonal.newsan.util.ThreadCore;

public class Advertiser extends ThreadCore {
	////////////////////////////////////////////////
	// Member
	////////////////////////////////////////////////

	private Device device;
	
	////////////////////////////////////////////////
	// Constructor
	////////////////////////////////////////////////

	public Advertiser(Device dev) {
		setDevice(dev);
	}

	////////////////////////////////////////////////
	// Device
	////////////////////////////////////////////////

	public void setDevice(Device dev) {
		device = dev;
	}
	
	public Device getDevice() {
		return device;
	}
	
	////////////////////////////////////////////////
	// run
	////////////////////////////////////////////////
	
	public void run() {
		Device dev = getDevice();
		long leaseTime = dev.getLeaseTime();
		while (isRunnable() == true)
		{
			// Between a quarter and half of the lease time, in milliseconds
			long sleepTime = ((leaseTime / 4) + (long)((float)leaseTime * (Math.random() * 0.25f))) * 1000;
			
			// - Sleep This Thread Until "sleepTime" has Passed
			try {Thread.sleep(sleepTime);} catch (InterruptedException e) {}
			
			// - Force This Device to Announce/Advertise Itself
			dev.announce();
		}
	}
}
