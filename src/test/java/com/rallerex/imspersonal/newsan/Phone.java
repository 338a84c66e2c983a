package com.rallerex.imspersonal.newsan;

import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.fail;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Application;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;
import android.os.Binder;
import android.os.Environment;
import android.os.IInterface;
import android.os.Looper;
import android.view.KeyEvent;
import android.widget.AbsListView;
import android.widget.EditText;

import com.facebook.LoginActivity;
import com.facebook.Session;
import com.rallerex.imspersonal.newsan.action.ShowRateItAction;
import com.rallerex.imspersonal.newsan.action.StartSessionAction;
import com.rallerex.imspersonal.newsan.facebook.FacebookLoginUtil;
import com.rallerex.imspersonal.newsan.player.RemotePlayer;
import com.rallerex.imspersonal.newsan.service.IMSServer;
import com.rallerex.imspersonal.newsan.service.ISharingService;
import com.rallerex.imspersonal.newsan.service.SharingService;
import com.rallerex.imspersonal.newsan.ui.DeviceSelectorActivity;
import com.rallerex.imspersonal.newsan.ui.IconedListItem;
import com.rallerex.imspersonal.newsan.util.NetworkUtil;

import org.junit.rules.ExternalResource;
import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowEnvironment;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowWifiInfo;
import org.robolectric.util.ReflectionHelpers;

import java.lang.reflect.Field;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.util.function.BooleanSupplier;

import stubs.server.StandIns;

/**
 * A phone running the app with its real AmsApplication in .ci/test's network namespace: Wi-Fi
 * connected with the namespace's address (UPNP_TEST_ADDRESS), storage mounted, the server stand-ins
 * up, and SharingService created when the app's bind reaches it. Use as a JUnit @Rule.
 */
public class Phone extends ExternalResource {

    /**
     * The Robolectric application, set in before; open and launch use it to build intents.
     */
    public Application app;
    public StandIns servers;
    /**
     * Set by launch; after presses back on it when the test has not already finished it.
     */
    public ActivityController<MainActivity> splash;
    /**
     * Stays null until the app's first bind query, then holds the one service created; after
     * destroys it only if it was created.
     */
    private ServiceController<SharingService> service;

    @Override
    protected void before() throws Throwable {
        String addr = System.getenv("UPNP_TEST_ADDRESS");
        if (addr == null || NetworkInterface.getByInetAddress(InetAddress.getByName(addr)) == null)
            fail("UPNP_TEST_ADDRESS (" + addr + ") is not an address of this host: run the tests with .ci/test");
        servers = StandIns.start();
        app = RuntimeEnvironment.getApplication();
        // Each test is a new start of the app's process: what it keeps once per process goes.
        reset(AmsApplication.class, "isXLarge", null);
        reset(StartSessionAction.class, "executed", false);
        reset(AmsManager.class, "theManager", null);
        MainActivity.sharedUri = null;
        DeviceSelectorActivity.selectedDevice = DeviceSelectorActivity.previousDevice = null;
        DeviceSelectorActivity.udn = null;
        // The player is a singleton that outlives the test, so release drops what an earlier test
        // left in it.
        RemotePlayer.getInstance().release();
        reset(ShowRateItAction.class, "shown", false);
        reset(NetworkUtil.class, "type", null);
        reset(NetworkUtil.class, "online", null);
        Session.setActiveSession(null);
        FacebookLoginUtil.user = null;

        ConnectivityManager cm = app.getSystemService(ConnectivityManager.class);
        // Arguments are detailed state, type, subtype, availability and state: an available,
        // connected Wi-Fi network with subtype 0.
        NetworkInfo wifi = ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED);
        shadowOf(cm).setNetworkInfo(ConnectivityManager.TYPE_WIFI, wifi);
        shadowOf(cm).setActiveNetworkInfo(wifi);
        // Sets the name each entry reports through getTypeName: "WIFI" for the Wi-Fi entry and
        // "MOBILE" for every other one.
        for (NetworkInfo ni : cm.getAllNetworkInfo())
            ReflectionHelpers.setField(ni, "mTypeName", ni.getType() == ConnectivityManager.TYPE_WIFI ? "WIFI" : "MOBILE");
        WifiInfo info = ShadowWifiInfo.newInstance();
        // Wi-Fi reports the same address the host check above accepted, so the app's own address
        // matches the namespace's.
        shadowOf(info).setInetAddress(InetAddress.getByName(addr));
        shadowOf(app.getSystemService(WifiManager.class)).setConnectionInfo(info);
        ShadowEnvironment.setExternalStorageState(Environment.MEDIA_MOUNTED);

        Intent bind = new Intent().setClassName(app, SharingService.class.getName());
        // bindService to SharingService gets this binder. The service is built with create() on
        // the first queryLocalInterface and reused after that. Each query returns the interface of
        // the binder the service's onBind gives.
        shadowOf(app).setComponentNameAndServiceForBindService(bind.getComponent(), new Binder() {
            @Override
            public IInterface queryLocalInterface(String descriptor) {
                if (service == null)
                    service = Robolectric.buildService(SharingService.class, bind).create();
                return service.get().onBind(bind).queryLocalInterface(descriptor);
            }
        });
    }

    /**
     * Sets a static field by reflection, since the receiver is null. A renamed or missing field
     * fails with NoSuchFieldException. Boolean fields get their value unboxed from false.
     */
    private static void reset(Class<?> c, String field, Object value) throws Exception {
        Field f = c.getDeclaredField(field);
        f.setAccessible(true);
        f.set(null, value);
    }

    @Override
    protected void after() {
        try {
            // Only an open splash is backed out of, so the app runs its own exit on it; a
            // finishing one is left alone.
            if (splash != null && !splash.get().isFinishing())
                back(splash.get());
        } finally {
            try {
                if (service != null)
                    service.destroy();
            } finally {
                if (servers != null)
                    try {
                        servers.close();
                    } catch (java.io.IOException e) {
                        // after cannot throw checked exceptions, so a failed close is rethrown
                        // unchecked and fails the test.
                        throw new RuntimeException(e);
                    }
            }
        }
    }

    /** Starts the app as the launcher does. */
    public MainActivity launch() {
        // setup() runs create, start and resume with the launcher's MAIN/LAUNCHER intent. The
        // share_main lookup confirms that the splash layout is the one shown.
        splash = Robolectric.buildActivity(MainActivity.class,
                new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER).setClass(app, MainActivity.class)).setup();
        assertNotNull(splash.get().findViewById(R.id.share_main));
        return splash.get();
    }

    /** Runs the main looper until the activity starts another one, and returns that intent. */
    public Intent nextScreen(Activity from) throws InterruptedException {
        // Each pass drains the main looper, then checks for a started activity, then sleeps 50 ms;
        // the 60 s deadline allows about 1200 passes.
        for (long end = System.currentTimeMillis() + 60000; System.currentTimeMillis() < end; Thread.sleep(50)) {
            shadowOf(Looper.getMainLooper()).idle();
            Intent next = shadowOf(from).getNextStartedActivity();
            if (next != null)
                return next;
        }
        throw new AssertionError(from.getClass().getSimpleName() + " never started another screen");
    }

    /** Starts the app and follows the splash to the home screen. */
    public Activity home() throws Exception {
        Intent next = nextScreen(launch());
        return open(next);
    }

    /** Creates, starts and resumes the activity the intent names. */
    @SuppressWarnings("unchecked")
    public <T extends Activity> T open(Intent intent) throws Exception {
        // The class comes from the intent's component name. The cast is unchecked, so the caller's
        // T must match the named activity or the assignment fails with ClassCastException.
        Class<T> type = (Class<T>) Class.forName(intent.getComponent().getClassName());
        return Robolectric.buildActivity(type, intent).setup().get();
    }

    /**
     * Signs in on the Facebook sign-in form that from opened, as the user of stubs/server's
     * facebook.json, and hands the form's result back to from; returns the finished form.
     */
    public Activity signInToFacebook(Activity from) throws Exception {
        // Expects from to have started the Facebook sign-in activity; nextScreen fails after 60 s
        // otherwise.
        Intent toLogin = nextScreen(from);
        Activity login = open(toLogin);
        ((EditText) login.findViewById(LoginActivity.EMAIL)).setText("tess@example.com");
        ((EditText) login.findViewById(LoginActivity.PASSWORD)).setText("fb-pass");
        login.findViewById(LoginActivity.LOG_IN).performClick();
        // The form finishes itself once sign-in completes; its result is read only after that.
        await("signed in to Facebook", login::isFinishing);
        // Hands back the form's result code and data, as onActivityResult would receive them, with
        // the request that started it.
        shadowOf(from).receiveResult(toLogin, shadowOf(login).getResultCode(), shadowOf(login).getResultIntent());
        return login;
    }

    /** The SharingService the app's bind created, or null before. */
    public SharingService service() {
        // Null until the app has bound, because the service is only built inside the binder query.
        return service == null ? null : service.get();
    }

    /** The app's media server, once SharingService has made it. */
    public IMSServer server() throws Exception {
        // Reads the service's private ims field. It needs service() to be non-null, so call it
        // only after the app has bound.
        Field f = SharingService.class.getDeclaredField("ims");
        f.setAccessible(true);
        return (IMSServer) f.get(service());
    }

    public ISharingService sharing() {
        // Goes through the application's own getter, so it returns whatever the app keeps, not the
        // service field above.
        return AmsApplication.getApplication().getSharingService();
    }

    public static boolean back(Activity activity) {
        // Only the key-down event is sent; the result is whether the activity's onKeyDown handled
        // it.
        return activity.onKeyDown(KeyEvent.KEYCODE_BACK, new KeyEvent(KeyEvent.ACTION_DOWN, KeyEvent.KEYCODE_BACK));
    }

    public static void idle() {
        // Runs every task queued on the main looper up to now, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
    }

    /** Runs the main looper until the condition holds, for 30 s at most. */
    public static void await(String what, BooleanSupplier condition) throws InterruptedException {
        // Polls every 100 ms for at most 30 s, about 300 passes. The looper is drained before each
        // check so posted work can make the condition true.
        for (long end = System.currentTimeMillis() + 30000; System.currentTimeMillis() < end; Thread.sleep(100)) {
            idle();
            if (condition.getAsBoolean())
                return;
        }
        // The message names what never happened.
        throw new AssertionError(what);
    }

    /** The row of the named device in the screen's device panel, -1 while it isn't listed. */
    public static int deviceRow(Activity screen, String name) {
        // The lookup expects the screen to have a renderers list; without one it throws
        // NullPointerException.
        AbsListView list = screen.findViewById(R.id.renderers);
        // The null check in the loop condition gives -1 while no adapter is set yet.
        for (int i = 0; list.getAdapter() != null && i < list.getAdapter().getCount(); i++)
            if (name.equals(((IconedListItem) list.getAdapter().getItem(i)).text))
                return i;
        return -1;
    }
}
