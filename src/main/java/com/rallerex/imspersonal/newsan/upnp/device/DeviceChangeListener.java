/*
 * Callback interface notified when a device is added or removed.
 */
package com.rallerex.imspersonal.newsan.upnp.device;

import com.rallerex.imspersonal.newsan.upnp.Device;

public interface DeviceChangeListener {
	public void deviceAdded(Device dev);
	public void deviceRemoved(Device dev);
}
