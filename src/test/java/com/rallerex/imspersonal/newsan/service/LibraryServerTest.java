/*
 * Runs the whole app under Robolectric, with a stub media store registered over a folder of files.
 * A UPnP ControlPoint in the same JVM waits for the app's media server to appear. It browses the
 * server with find(), downloads one song and compares its bytes with the file on disk. The test
 * then reads the /json/ and /webaccess/ views of the same container through read(), and stops and
 * restarts sharing through the service. tearDown stops the control point even when an assertion
 * failed.
 */
package com.rallerex.imspersonal.newsan.service;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import com.rallerex.imspersonal.newsan.Phone;
import com.rallerex.imspersonal.newsan.ui.SharingServiceListenerAdapter;
import com.rallerex.imspersonal.newsan.upnp.ControlPoint;
import com.rallerex.imspersonal.newsan.upnp.Device;
import com.rallerex.imspersonal.newsan.upnp.UPnP;
import com.rallerex.imspersonal.newsan.upnp.av.controller.server.BrowseAction;
import com.rallerex.imspersonal.newsan.upnp.av.controller.server.BrowseResult;
import com.rallerex.imspersonal.newsan.upnp.av.server.object.ContainerNode;

import org.json.JSONArray;
import org.json.JSONObject;
import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.io.File;
import java.io.InputStream;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.CopyOnWriteArrayList;

import stubs.server.mediastore.MediaStoreProvider;

/**
 * The phone's library as a DLNA server: a control point on the network finds the app's media
 * server, browses it container by container and fetches a song; /webaccess/ and /json/ on the
 * server's port list the container.
 */
@RunWith(RobolectricTestRunner.class)
public class LibraryServerTest {

    @Rule
    public final Phone phone = new Phone();

    /**
     * Kept in a field so tearDown can stop it whatever happens in the test.
     */
    private ControlPoint controlPoint;

    @After
    public void tearDown() {
        if (controlPoint != null)
            controlPoint.stop();
    }

    @Test
    public void controlPointBrowsesTheLibraryAndFetchesASong() throws Exception {
        File media = new File("stubs/server/data/media");
        MediaStoreProvider.register(media);
        phone.home();
        controlPoint = new ControlPoint();
        assertTrue(controlPoint.start());
        Device server = null;
        // Scans the known devices for up to 60 rounds of 500 ms, about 30 s in all. On every tenth
        // round (i = 9, 19, …) it sends a new search.
        for (int i = 0; server == null && i < 60; i++, Thread.sleep(500)) {
            for (Device dev : controlPoint.getDeviceList())
                if (dev.getFriendlyName().endsWith("[robolectric robolectric]"))
                    server = dev;
            if (i % 10 == 9)
                controlPoint.search();
        }
        assertNotNull(server);
        // Uses the ContentDirectory:1 Browse action; find reuses this one BrowseAction object for
        // every request.
        BrowseAction browse = new BrowseAction(server.getService("urn:schemas-upnp-org:service:ContentDirectory:1").getAction("Browse"));
        // under Audio ("23"), containers by title, then the songs of the album
        Map<String, String> songs = new LinkedHashMap<>();
        // The first pass looks for the container titled "Morning". Songs met along the way are
        // collected but then cleared.
        String folder = find(browse, "23", "Morning", songs, 0);
        assertNotNull(folder);
        songs.clear();
        // A null title never equals a container title, so this pass only collects every item below
        // the folder, within the depth limit.
        find(browse, folder, null, songs, 0);
        // The message is the set of collected titles, so a failure shows what was found.
        assertEquals(songs.keySet().toString(), 2, songs.size());
        String url = songs.get("Second Wind");
        // Fetches the item's res URL over HTTP from the app's server; the body must equal the file
        // on disk byte for byte.
        try (InputStream in = new URL(url).openStream()) {
            assertArrayEquals(Files.readAllBytes(new File(media, "Music/Morning/second_wind.mp3").toPath()), in.readAllBytes());
        }

        // /json/ and /webaccess/ are resolved against the device description URL, so they use the
        // same host and port as the server.
        URL base = new URL(server.getLocation());
        JSONObject json = new JSONObject(read(new URL(base, "/json/" + folder)));
        assertEquals(folder, json.getString("id"));
        JSONArray children = json.getJSONArray("children");
        assertEquals(2, children.length());
        // Each JSON child must carry the same URL that Browse gave for its title.
        for (int i = 0; i < 2; i++)
            assertEquals(songs.get(children.getJSONObject(i).getString("title")), children.getJSONObject(i).getString("url"));
        String page = read(new URL(base, "/webaccess/" + folder));
        assertTrue(page, page.contains("Second Wind") && page.contains("First Light"));

        // played from the folder above the album (it holds folders), then sharing restarted
        // without reloading: the library is rebuilt and the server starts
        ISharingService sharing = phone.sharing();
        // The parent id comes from the app's own content directory, not from the Browse results.
        String parent = phone.server().getContentDirectoryService().findContentNodeByID(folder).getParentID();
        assertEquals("49", sharing.updateNowPlaying(folder, "audio/mpeg", 1, parent));
        // A copy-on-write list, because the listener may be called on a thread other than the one
        // that polls it.
        List<String> heard = new CopyOnWriteArrayList<>();
        sharing.registerSharingListener(new SharingServiceListenerAdapter() {
            public void onSharingStarted() { heard.add("started"); }
            public void onSharingOperationFailed(int error) { heard.add("failed"); }
        });
        // Stops sharing and starts it again. The wait ends on the first callback, and the assert
        // requires that callback to be "started", not "failed".
        sharing.stopSharing();
        sharing.startSharing(false, false);
        Phone.await("restarted", () -> !heard.isEmpty());
        assertEquals(List.of("started"), heard);
        assertEquals(3, sharing.getItemsCountById("4")); // All Music
    }

    /**
     * Browses below id, depth first, for the container titled title (returned); the items met are
     * put in songs (title to res URL).
     */
    private String find(BrowseAction browse, String id, String title, Map<String, String> songs, int depth) throws Exception {
        // Every argument is set again on each call, because one action object is shared by all the
        // recursive calls. A requested count of 0 asks for all children.
        browse.setObjectID(id);
        browse.setBrowseFlag("BrowseDirectChildren");
        browse.setStartingIndex(0);
        browse.setRequestedCount(0);
        browse.setFilter("*");
        browse.setSortCriteria("");
        assertTrue(id, browse.postControlAction());
        // The Result argument is DIDL-Lite XML; it is parsed into content nodes.
        BrowseResult page = new BrowseResult(UPnP.getXMLParser().parse(browse.getArgument("Result").getValue()));
        for (int n = 0; n < page.getNContentNodes(); n++) {
            // A node that is not a container is an item; its title is mapped to its res URL.
            if (!ContainerNode.isContainerNode(page.getContentNode(n))) {
                songs.put(page.getContentNode(n).getNodeValue("dc:title"), page.getContentNode(n).getNodeValue("res"));
                continue;
            }
            ContainerNode c = new ContainerNode();
            c.set(page.getContentNode(n));
            // A matching title returns at once, before recursing into that container, so its own
            // items are not collected.
            if (c.getTitle().equals(title))
                return c.getID();
            // Recursion only continues while depth is below 3, so at most four levels of Browse
            // calls are made, at depths 0 to 3.
            String found = depth < 3 ? find(browse, c.getID(), title, songs, depth + 1) : null;
            if (found != null)
                return found;
        }
        // Returns null when nothing matched; the items collected on the way stay in songs.
        return null;
    }

    /**
     * Reads the whole response body as one UTF-8 string.
     */
    private static String read(URL url) throws Exception {
        try (InputStream in = url.openStream()) {
            return new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
    }
}
