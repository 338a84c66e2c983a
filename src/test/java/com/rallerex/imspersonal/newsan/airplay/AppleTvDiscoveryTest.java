/*
 * Starts a ControlPoint on the test address, and a listener records its added and removed devices
 * in two queues. A separate JmDNS instance on another address then advertises an AirPlay service.
 * Added devices are taken until an AppleTV appears, and its name, address, port and lookup by UDN
 * are checked. Unregistering the service must move that same object to the removed queue and drop
 * it from lookup. The finally block stops the control point and closes JmDNS whether or not a
 * check failed.
 */
package com.rallerex.imspersonal.newsan.airplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertSame;

import android.app.Application;

import com.rallerex.imspersonal.newsan.net.HostInterface;
import com.rallerex.imspersonal.newsan.upnp.ControlPoint;
import com.rallerex.imspersonal.newsan.upnp.Device;
import com.rallerex.imspersonal.newsan.upnp.device.DeviceChangeListener;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

/**
 * The control point's mDNS browsing, on .ci/test's namespace: an AirPlay service advertised on
 * gateway.example's address comes and goes.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class AppleTvDiscoveryTest {

    @Test
    public void anAirPlayServiceIsAnAppleTvUntilItGoes() throws Exception {
        // The interface is set before the control point is built and started.
        HostInterface.setInterface(System.getenv("UPNP_TEST_ADDRESS"));
        // The listener runs on discovery threads, and the blocking queues hand each device to the
        // test thread.
        BlockingQueue<Device> added = new LinkedBlockingQueue<Device>(), removed = new LinkedBlockingQueue<Device>();
        ControlPoint cp = new ControlPoint();
        cp.addDeviceChangeListener(new DeviceChangeListener() {
            public void deviceAdded(Device dev) {
                added.add(dev);
            }

            public void deviceRemoved(Device dev) {
                removed.add(dev);
            }
        });
        InetAddress tvAddress = InetAddress.getByName("gateway.example");
        JmDNS tv = JmDNS.create(tvAddress, "tv");
        try {
            cp.start();
            // The instance name "Den" has to come back as the friendly name, and 7100 as the port.
            tv.registerService(ServiceInfo.create("_airplay._tcp.local.", "Den", 7100, ""));
            Device dev;
            // Each poll waits up to 20 s; UPnP devices found first are skipped, and a timeout ends
            // the loop with null.
            do // the namespace's UPnP devices are found too
                dev = added.poll(20, TimeUnit.SECONDS);
            while (dev != null && !(dev instanceof AppleTV));
            AppleTV found = (AppleTV) dev;
            assertEquals("Den", found.getFriendlyName());
            assertEquals(tvAddress, found.getInetAddress());
            assertEquals(7100, found.getPort());
            assertSame(found, cp.getDevice(found.getUDN()));

            tv.unregisterAllServices();
            // assertSame requires the removal to report the very object that was added, not an
            // equal copy.
            assertSame(found, removed.poll(20, TimeUnit.SECONDS));
            assertNull(cp.getDevice(found.getUDN()));
        } finally {
            cp.stop();
            tv.close();
        }
    }
}
