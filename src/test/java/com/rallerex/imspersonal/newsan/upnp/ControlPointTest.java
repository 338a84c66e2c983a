/*
 * Tests a UPnP device and control point running in one JVM, plus an external renderer found on the
 * test network. setUp requires the test address to belong to this host and selects it on
 * HostInterface. It then gives the local device a parsed description and SCPD, and an action
 * listener that answers GetVolume. It also registers a device-change listener on the control point
 * that fills the added and removed queues. Each test starts the control point and device, waits on
 * SSDP listener latches or those queues, and then posts actions or subscriptions over HTTP.
 * tearDown stops both and clears the interface.
 */
package com.rallerex.imspersonal.newsan.upnp;

import android.app.Application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rallerex.imspersonal.newsan.net.HostInterface;
import com.rallerex.imspersonal.newsan.upnp.device.DeviceChangeListener;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.LinkedBlockingQueue;
import java.util.concurrent.TimeUnit;

/**
 * Device and control point in one JVM, and Debian's gmediarender, on the network namespace that
 * .ci/test makes (its address in UPNP_TEST_ADDRESS, the renderer's name in UPNP_TEST_RENDERER).
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ControlPointTest {

    private static final String RENDERER = "urn:schemas-upnp-org:device:MediaRenderer:1";
    private static final String RC = "urn:schemas-upnp-org:service:RenderingControl:1";
    private static final String CM = "urn:schemas-upnp-org:service:ConnectionManager:1";
    /**
     * The UDN that the tests match against: in NOTIFY and search-response USNs, and in the added
     * and removed queues through await.
     */
    private static final String UDN = "uuid:" + UPnP.createUUID();

    /**
     * A MediaRenderer with a single RenderingControl service. The SCPDURL is relative (rc.xml),
     * while the control and event URLs are absolute paths on the device's HTTP server.
     */
    private static final String DESCRIPTION = "<?xml version=\"1.0\"?><root xmlns=\"urn:schemas-upnp-org:device-1-0\">"
            + "<specVersion><major>1</major><minor>0</minor></specVersion><device><deviceType>" + RENDERER + "</deviceType>"
            + "<friendlyName>Test Renderer</friendlyName><manufacturer>Test</manufacturer><modelName>T1</modelName>"
            + "<UDN>" + UDN + "</UDN><serviceList><service><serviceType>" + RC + "</serviceType>"
            + "<serviceId>urn:upnp-org:serviceId:RenderingControl</serviceId><SCPDURL>rc.xml</SCPDURL>"
            + "<controlURL>/rc/control</controlURL><eventSubURL>/rc/event</eventSubURL></service></serviceList></device></root>";

    /**
     * GetVolume takes two in arguments (InstanceID, Channel) and returns CurrentVolume. LastChange
     * is the only variable with sendEvents="yes", so a subscription's first event carries that one
     * variable alone.
     */
    private static final String SCPD = "<?xml version=\"1.0\"?><scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><actionList>"
            + "<action><name>GetVolume</name><argumentList>"
            + "<argument><name>InstanceID</name><direction>in</direction><relatedStateVariable>A_ARG_TYPE_InstanceID</relatedStateVariable></argument>"
            + "<argument><name>Channel</name><direction>in</direction><relatedStateVariable>A_ARG_TYPE_Channel</relatedStateVariable></argument>"
            + "<argument><name>CurrentVolume</name><direction>out</direction><relatedStateVariable>Volume</relatedStateVariable></argument>"
            + "</argumentList></action></actionList><serviceStateTable>"
            + "<stateVariable sendEvents=\"yes\"><name>LastChange</name><dataType>string</dataType></stateVariable>"
            + "<stateVariable sendEvents=\"no\"><name>Volume</name><dataType>ui2</dataType></stateVariable>"
            + "<stateVariable sendEvents=\"no\"><name>A_ARG_TYPE_InstanceID</name><dataType>ui4</dataType></stateVariable>"
            + "<stateVariable sendEvents=\"no\"><name>A_ARG_TYPE_Channel</name><dataType>string</dataType></stateVariable>"
            + "</serviceStateTable></scpd>";

    private final Device device = new Device();
    private final ControlPoint cp = new ControlPoint();
    /**
     * Filled by the device-change listener on the control point's threads, and drained by await on
     * the test thread. A LinkedBlockingQueue lets those threads hand devices across safely.
     */
    private final BlockingQueue<Device> added = new LinkedBlockingQueue<Device>();
    private final BlockingQueue<Device> removed = new LinkedBlockingQueue<Device>();

    @Before
    public void setUp() throws Exception {
        String addr = System.getenv("UPNP_TEST_ADDRESS");
        // Fails instead of skipping, so a run outside the prepared namespace cannot pass by
        // finding nothing.
        if (addr == null || NetworkInterface.getByInetAddress(InetAddress.getByName(addr)) == null)
            fail("UPNP_TEST_ADDRESS (" + addr + ") is not an address of this host: run the tests with .ci/test,"
                    + " which makes a network namespace for them");
        // Selected before the device and control point are built or started; tearDown sets it back
        // to null for the next test.
        HostInterface.setInterface(addr);
        device.loadDescription(DESCRIPTION);
        // The RC service is looked up by type and exists only once the description has been
        // parsed, so its SCPD has to be loaded second.
        device.getService(RC).loadScpd(SCPD);
        // Runs on the device side for each posted action. For any channel but "Master" it sets
        // INVALID_ARGS with a message and returns false, which the caller sees as the control
        // status. For "Master" it sets CurrentVolume to 42 and returns true.
        device.getService(RC).setActionListener((action, request) -> {
            if (!action.getArgumentValue("Channel").equals("Master")) {
                action.setStatus(UPnPStatus.INVALID_ARGS, "No channel " + action.getArgumentValue("Channel"));
                return false;
            }
            action.getArgument("CurrentVolume").setValue(42);
            return true;
        });
        // Registered before the control point starts, so a device announced at start-up reaches
        // the queues.
        cp.addDeviceChangeListener(new DeviceChangeListener() {
            public void deviceAdded(Device dev) {
                added.add(dev);
            }

            public void deviceRemoved(Device dev) {
                removed.add(dev);
            }
        });
    }

    @After
    public void tearDown() {
        // Called even when a test has already stopped the device itself.
        device.stop();
        cp.stop();
        HostInterface.setInterface(null);
    }

    /**
     * Waits up to 15 seconds in total, shared across polls rather than per poll. Devices that
     * match neither the UDN nor the friendly name are taken off the queue and dropped. Once the
     * deadline passes, poll returns null on an empty queue and the loop ends with the
     * AssertionError.
     */
    private static Device await(BlockingQueue<Device> queue, String udnOrName) throws InterruptedException {
        long end = System.currentTimeMillis() + 15000;
        for (Device dev; (dev = queue.poll(end - System.currentTimeMillis(), TimeUnit.MILLISECONDS)) != null; ) {
            if (dev.getUDN().equals(udnOrName) || dev.getFriendlyName().equals(udnOrName))
                return dev;
        }
        throw new AssertionError("no device " + udnOrName);
    }

    @Test
    public void findsDeviceByNotifyAndSearchControlsItAndDropsItOnByebye() throws Exception {
        // Each latch opens on the first matching callback; the await calls below bound the wait to
        // 10 seconds each.
        CountDownLatch notified = new CountDownLatch(1);
        CountDownLatch answered = new CountDownLatch(1);
        cp.addNotifyListener(p -> {
            // Matched with startsWith because the device's NOTIFY messages carry USNs of the form
            // UDN or UDN::type, and any alive one will do.
            if (p.getUSN().startsWith(UDN) && p.isAlive())
                notified.countDown();
        });
        cp.addSearchResponseListener(p -> {
            // An answer to a search for RC must name the service in both places: ST equal to RC,
            // and USN equal to UDN::RC.
            if (p.getUSN().equals(UDN + "::" + RC) && p.getST().equals(RC))
                answered.countDown();
        });
        // The control point starts first so that it is already listening when the device sends its
        // ssdp:alive at start.
        assertTrue(cp.start());
        assertTrue(device.start());
        assertTrue("NOTIFY ssdp:alive", notified.await(10, TimeUnit.SECONDS));
        cp.search(RC, 1);
        assertTrue("answer to M-SEARCH", answered.await(10, TimeUnit.SECONDS));

        // Discovery hands the control point its own Device built from the description; the equal
        // location shows it came from this device's URL.
        Device found = await(added, UDN);
        assertEquals("Test Renderer", found.getFriendlyName());
        assertEquals(device.getLocation(), found.getLocation());
        Action getVolume = found.getService(RC).getAction("GetVolume");
        getVolume.setArgumentValue("InstanceID", "0");
        getVolume.setArgumentValue("Channel", "Master");
        // Posted over HTTP to the listener from setUp, which fills CurrentVolume with 42 for
        // Master.
        assertTrue(getVolume.postControlAction());
        assertEquals(42, getVolume.getArgumentIntegerValue("CurrentVolume"));

        getVolume.setArgumentValue("Channel", "Rear");
        // Rear is refused by the listener, so postControlAction returns false and the status
        // carries INVALID_ARGS with "No channel Rear".
        assertFalse(getVolume.postControlAction());
        assertEquals(UPnPStatus.INVALID_ARGS, getVolume.getControlStatus().getCode());
        assertEquals("No channel Rear", getVolume.getControlStatus().getDescription());
        // After a failed call, the out argument from the earlier successful call no longer holds
        // 42; it reads as the empty string.
        assertEquals("", getVolume.getArgumentValue("CurrentVolume"));

        // Stopping the device must make the control point drop it; the removed queue delivers the
        // same object that was added.
        device.stop();
        assertEquals(found, await(removed, UDN));
    }

    @Test
    public void subscriptionIsAcceptedEventedRenewedAndEnded() throws Exception {
        BlockingQueue<String> events = new LinkedBlockingQueue<String>();
        cp.addEventListener((sid, seq, name, value) -> events.add(sid + " " + seq + " " + name + "=" + value));
        assertTrue(device.start());
        // Here the device starts first, so the control point has to learn of it after its own
        // start rather than from the start-up NOTIFY.
        assertTrue(cp.start());
        Service service = await(added, UDN).getService(RC);

        // A successful subscribe stores the SID on the control point's Service object, which is
        // read back below.
        assertTrue(cp.subscribe(service));
        String sid = service.getSID();
        assertTrue(sid.startsWith("uuid:"));
        // The initial event has sequence 0 and LastChange with an empty value. Setting the
        // variable on the device side then produces sequence 1 carrying "muted".
        assertEquals(sid + " 0 LastChange=", events.poll(10, TimeUnit.SECONDS));
        device.getService(RC).getStateVariable("LastChange").setValue("muted");
        assertEquals(sid + " 1 LastChange=muted", events.poll(10, TimeUnit.SECONDS));

        // A renewal keeps the same SID on the service.
        cp.renewSubscriberService();
        assertEquals(sid, service.getSID());
        assertTrue(cp.unsubscribe(service));
        // The ended SID is put back, so subscribe attempts a renewal of it; the device no longer
        // knows that SID and the call fails.
        service.setSID(sid);
        assertFalse("renewal of an ended subscription", cp.subscribe(service));
    }

    @Test
    public void findsGmediarenderAndCallsIt() throws Exception {
        String name = System.getenv("UPNP_TEST_RENDERER");
        // The renderer's friendly name comes from the environment; without it the test cannot pick
        // the renderer out of the devices found.
        assertNotNull("UPNP_TEST_RENDERER: run the tests with .ci/test, which starts gmediarender", name);
        assertTrue(cp.start());
        Device renderer = await(added, name);
        assertEquals(RENDERER, renderer.getDeviceType());

        Action protocolInfo = renderer.getService(CM).getAction("GetProtocolInfo");
        assertTrue(protocolInfo.postControlAction());
        // The Sink list is also the failure message, so a mismatch shows what the renderer
        // reported.
        assertTrue(protocolInfo.getArgumentValue("Sink"), protocolInfo.getArgumentValue("Sink").contains("http-get:*:audio/"));

        Action getVolume = renderer.getService(RC).getAction("GetVolume");
        getVolume.setArgumentValue("InstanceID", "0");
        getVolume.setArgumentValue("Channel", "Master");
        assertTrue(getVolume.postControlAction());
        int volume = Integer.parseInt(getVolume.getArgumentValue("CurrentVolume"));
        // Accepts any CurrentVolume in 0..100, since the renderer's actual level is not set by
        // this test.
        assertTrue(volume >= 0 && volume <= 100);
    }
}
