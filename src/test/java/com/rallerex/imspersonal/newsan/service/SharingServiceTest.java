/*
 * Creates SharingService through a Robolectric ServiceController and reaches it through
 * ISharingService's Proxy, so every call is marshalled through Parcels as it would be across
 * processes. The one test goes through listener registration, initialize, setServerIp, session
 * start, item counts and unregistering in turn. The heard list records the callbacks in the order
 * they arrive, and several asserts depend on that order. tearDown destroys the service after the
 * test.
 */
package com.rallerex.imspersonal.newsan.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.os.Binder;
import android.os.IBinder;
import android.os.Parcel;
import android.os.RemoteException;

import com.rallerex.imspersonal.newsan.net.HostInterface;
import com.rallerex.imspersonal.newsan.ui.SharingServiceListenerAdapter;
import com.rallerex.imspersonal.newsan.upnp.UPnP;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ServiceController;

import java.util.ArrayList;
import java.util.List;

/** SharingService's answers as a client in another process gets them: through ISharingService's Proxy. */
@RunWith(RobolectricTestRunner.class)
public class SharingServiceTest {

    /**
     * Created in a field initializer; JUnit makes a new test instance for each test, so each test
     * gets its own service.
     */
    private final ServiceController<SharingService> controller = Robolectric.buildService(SharingService.class).create();
    private final List<String> heard = new ArrayList<String>();

    @After
    public void tearDown() {
        controller.destroy();
    }

    /** The service's binder behind one that only forwards transactions, as a remote binder does. */
    private ISharingService remote() {
        final IBinder stub = controller.get().onBind(null);
        // The anonymous Binder never attaches an interface, so its queryLocalInterface returns
        // null and asInterface builds a Proxy instead of returning the stub.
        return ISharingService.Stub.asInterface(new Binder() {
            @Override
            protected boolean onTransact(int code, Parcel data, Parcel reply, int flags) throws RemoteException {
                // Forwards each transaction unchanged to the real stub, so arguments and replies
                // pass through Parcels.
                return stub.transact(code, data, reply, flags);
            }
        });
    }

    @Test
    public void answersThroughTheProxy() throws Exception {
        ISharingService service = remote();
        // Confirms that the calls go through the proxy, not straight to the stub.
        assertFalse(service.asBinder() instanceof ISharingService.Stub);
        ISharingServiceListener listener = new SharingServiceListenerAdapter() {
            @Override
            public void onMediaServerCreated() {
                heard.add("created");
            }
        };
        // a listener registered twice is told once
        service.registerSharingListener(listener);
        service.registerSharingListener(listener);

        assertFalse(service.isServerCreated());
        service.initialize();
        assertTrue(service.isServerCreated());
        // A second initialize adds nothing to heard, so "created" is recorded once.
        service.initialize();
        assertEquals(List.of("created"), heard);
        assertFalse(service.isSharing());

        // the address as WifiInfo gives it: first octet in the low byte
        service.setServerIp(0x02004d0a);
        assertEquals("10.77.0.2", HostInterface.getInterface());

        // The session listener is added statically on the class, not through the proxy.
        SharingService.addSessionListener(new SessionListener() {
            public void onSessionStarted(String id) {
                heard.add("session " + id);
            }

            public void onSessionEnded() {
            }
        });
        service.sessionStarted("s1", null, null);
        assertEquals("s1", UPnP.gwSessionId);
        // The session entry is at index 1 because index 0 already holds "created".
        assertEquals("session s1", heard.get(1));

        assertEquals(6, service.getItemsCount().length);
        // A device uuid the service does not know gives null.
        assertNull(service.getPositionInfo("uuid:nobody", 0));

        service.unregisterSharingListener(listener);
        // After unregistering, changeProgress must add nothing, so heard stays at two entries.
        service.changeProgress(3);
        assertEquals(2, heard.size());
    }
}
