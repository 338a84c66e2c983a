package com.rallerex.imspersonal.newsan.upnp.av.server;

import android.app.Application;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.rallerex.imspersonal.newsan.http.HTTPServer;
import com.rallerex.imspersonal.newsan.net.HostInterface;
import com.rallerex.imspersonal.newsan.upnp.Action;
import com.rallerex.imspersonal.newsan.upnp.Device;
import com.rallerex.imspersonal.newsan.upnp.Service;
import com.rallerex.imspersonal.newsan.upnp.UPnP;
import com.rallerex.imspersonal.newsan.upnp.UPnPStatus;
import com.rallerex.imspersonal.newsan.upnp.av.format.Header;
import com.rallerex.imspersonal.newsan.upnp.av.format.JPEGFormat;
import com.rallerex.imspersonal.newsan.upnp.av.format.MP3Format;
import com.rallerex.imspersonal.newsan.upnp.av.server.object.ContainerNode;
import com.rallerex.imspersonal.newsan.upnp.av.server.object.item.FileItemNode;
import com.rallerex.imspersonal.newsan.upnp.av.server.service.ContentDirectory;
import com.rallerex.imspersonal.newsan.xml.Node;

import org.json.JSONObject;
import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.file.Files;

/**
 * A MediaServer with a directory of files, served on 127.0.0.1 by an HTTPServer of the test (no
 * SSDP), browsed with the UPnP Action API and fetched over HTTP.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class MediaServerTest {

    /**
     * Each service's SCPD, control and event paths are derived from its name by service().
     */
    private static final String DESCRIPTION = "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
            + "<deviceType>urn:schemas-upnp-org:device:MediaServer:1</deviceType><friendlyName>Test Media</friendlyName>"
            + "<UDN>uuid:media-server-test</UDN><serviceList>" + service("ContentDirectory", "schemas-upnp-org:service")
            + service("ConnectionManager", "schemas-upnp-org:service")
            + service("X_MS_MediaReceiverRegistrar", "microsoft.com:service") + "</serviceList></device></root>";

    /**
     * SystemUpdateID is the only evented variable. The Browse spec splits at '>' into six in and
     * four out arguments.
     */
    private static final String CDS_SCPD = scpd("SystemUpdateID",
            "Browse:ObjectID,BrowseFlag,Filter,StartingIndex,RequestedCount,SortCriteria>Result,NumberReturned,TotalMatches,UpdateID");

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();

    private MediaServer server;
    private HTTPServer http;
    private FolderDirectory dir;
    private File song;

    /** Files of a folder, the way the phone directories list theirs. */
    private static class FolderDirectory extends Directory {
        /**
         * The folder scanned by updateDir; the file names within it are fixed.
         */
        private final File folder;

        FolderDirectory(File folder) {
            super("Files");
            this.folder = folder;
        }

        public boolean isPhotoDirectory() { return false; }
        public boolean update() { return true; }
        public int getPosition() { return 1; }
        public int getCategoriesCount() { return 0; }

        public boolean updateDir() {
            // Clears first, so that calling updateDir again rebuilds the list instead of adding
            // duplicates.
            removeAllContentNodes();
            ContentDirectory cd = getContentDirectory();
            for (String name : new String[] { "a.jpg", "b.mp3", "c.txt" }) {
                File file = new File(folder, name);
                // Files whose format the ContentDirectory does not know are left out. Only JPEG
                // and MP3 are registered, so c.txt is skipped and two items remain.
                if (cd.getFormat(file) == null)
                    continue;
                FileItemNode item = new FileItemNode();
                // The item ID is the first letter of the file name, so the resource of b.mp3 is
                // the export URL of "b.mp3" under the ID "b".
                item.setID(name.substring(0, 1));
                item.setTitle(name);
                item.setFile(file);
                item.setFormat(cd.getFormat(file));
                item.setResource(cd.getContentExportURL(item.getID() + "." + Header.getSuffix(file)),
                        "http-get:*:" + item.getFormat().getMimeType() + ":*", null);
                addContentNode(item);
            }
            return true;
        }
    }

    private static String service(String name, String domain) {
        return "<service><serviceType>urn:" + domain + ":" + name + ":1</serviceType><serviceId>" + name + "</serviceId>"
                + "<SCPDURL>/" + name + ".xml</SCPDURL><controlURL>/" + name + "/control</controlURL>"
                + "<eventSubURL>/" + name + "/event</eventSubURL></service>";
    }

    /** An SCPD of "name:in,...>out,..." actions whose arguments are state variables of their own name. */
    private static String scpd(String evented, String... actions) {
        StringBuilder sb = new StringBuilder("<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><actionList>");
        StringBuilder vars = new StringBuilder("<stateVariable sendEvents=\"yes\"><name>" + evented + "</name><dataType>ui4</dataType></stateVariable>");
        for (String action : actions) {
            // Splits at ':' and '>', so "Browse:A,B>C,D" gives {"Browse", "A,B", "C,D"}. Part 1
            // becomes in arguments and part 2 out arguments, each with a string state variable of
            // the same name.
            String[] parts = action.split("[:>]");
            sb.append("<action><name>").append(parts[0]).append("</name><argumentList>");
            for (int p = 1; p < parts.length; p++)
                for (String arg : parts[p].split(",")) {
                    sb.append("<argument><name>").append(arg).append("</name><direction>").append(p == 1 ? "in" : "out")
                            .append("</direction><relatedStateVariable>").append(arg).append("</relatedStateVariable></argument>");
                    vars.append("<stateVariable sendEvents=\"no\"><name>").append(arg).append("</name><dataType>string</dataType></stateVariable>");
                }
            sb.append("</argumentList></action>");
        }
        return sb.append("</actionList><serviceStateTable>").append(vars).append("</serviceStateTable></scpd>").toString();
    }

    @Before
    public void setUp() throws Exception {
        // Loopback only, with no SSDP; the client reaches the server directly at the HTTP port.
        HostInterface.setInterface("127.0.0.1");
        Files.write(folder.newFile("a.jpg").toPath(), new byte[] { (byte) 0xff, (byte) 0xd8, 1, 2, 3 });
        song = folder.newFile("b.mp3");
        // A 14-byte file whose bytes from index 4 onward read "0123456789", the text the range
        // request below expects.
        Files.write(song.toPath(), "ID3 0123456789".getBytes("UTF-8"));
        folder.newFile("c.txt");
        server = new MediaServer(DESCRIPTION, CDS_SCPD, scpd("SourceProtocolInfo", "GetProtocolInfo:>Source,Sink"),
                scpd("AuthorizationGrantedUpdateID", "IsAuthorized:DeviceID>Result"));
        // Only these two formats are registered, which is what keeps c.txt out of the directory.
        server.addFormat(new JPEGFormat());
        server.addFormat(new MP3Format());
        http = new HTTPServer();
        // Port 0 takes any free port. The server is then told the bound port so that the export
        // URLs it writes point at this HTTPServer.
        assertTrue(http.open("127.0.0.1", 0));
        server.setHTTPPort(http.getBindPort());
        http.addRequestListener(server);
        http.start();
        dir = new FolderDirectory(folder.getRoot());
        dir.setID("18");
        // "18" is both the object ID browsed below and the path segment used by the output
        // formats.
        server.getContentDirectoryService().getRootNode().addContentNode(dir);
        server.addContentDirectory(dir);
    }

    @After
    public void tearDown() {
        // Only the HTTPServer is stopped; the MediaServer itself was never started.
        http.stop();
    }

    private Service contentDirectoryOfClient() throws Exception {
        // Fetches the server's own description over HTTP. Setting the location afterwards lets
        // loadScpd resolve the service's relative SCPD URL.
        String location = "http://127.0.0.1:" + http.getBindPort() + Device.DESCRIPTION_URI;
        Device client = new Device();
        client.loadDescription(new URL(location).openStream());
        client.setLocation(location);
        Service cds = client.getService(ContentDirectory.SERVICE_TYPE);
        cds.loadScpd();
        return cds;
    }

    private static Action browse(Service cds, String id, String flag, int start, int count) {
        Action action = cds.getAction("Browse");
        action.setArgumentValue("ObjectID", id);
        action.setArgumentValue("BrowseFlag", flag);
        action.setArgumentValue("Filter", "*");
        // start and count go in as ints; the tests pass 0 for count to ask for everything.
        action.setArgumentValue("StartingIndex", start);
        action.setArgumentValue("RequestedCount", count);
        action.setArgumentValue("SortCriteria", "");
        return action;
    }

    private static byte[] read(HttpURLConnection con) throws Exception {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (InputStream in = con.getInputStream()) {
            byte[] buf = new byte[1024];
            // Reads until read returns 0 or -1, collecting the whole body.
            for (int n; (n = in.read(buf)) > 0;)
                out.write(buf, 0, n);
        }
        return out.toByteArray();
    }

    @Test
    public void browseAnswersDIDLLiteWhoseResServesTheFile() throws Exception {
        Service cds = contentDirectoryOfClient();

        // Metadata for "18" describes the container itself: parent "0" (the root) and childCount
        // 2, a.jpg and b.mp3, with one total match.
        Action meta = browse(cds, "18", ContentDirectory.BROWSE_METADATA, 0, 0);
        assertTrue(meta.postControlAction());
        Node container = UPnP.getXMLParser().parse(meta.getArgumentValue("Result")).getNode("container");
        assertEquals("18", container.getAttributeValue("id"));
        assertEquals("0", container.getAttributeValue("parentID"));
        assertEquals("2", container.getAttributeValue("childCount"));
        assertEquals("1", meta.getArgumentValue("TotalMatches"));

        // Start 1 and count 1 skip a.jpg and return only b.mp3, while TotalMatches still reports
        // both children.
        Action children = browse(cds, "18", ContentDirectory.BROWSE_DIRECT_CHILDREN, 1, 1);
        assertTrue(children.postControlAction());
        assertEquals("1", children.getArgumentValue("NumberReturned"));
        assertEquals("2", children.getArgumentValue("TotalMatches"));
        Node didl = UPnP.getXMLParser().parse(children.getArgumentValue("Result"));
        assertEquals(1, didl.getNNodes());
        Node item = didl.getNode("item");
        assertEquals("b", item.getAttributeValue("id"));
        assertEquals("18", item.getAttributeValue("parentID"));
        assertEquals("b.mp3", item.getNodeValue("dc:title"));
        Node res = item.getNode("res");
        assertEquals("http-get:*:audio/mpeg:*", res.getAttributeValue("protocolInfo"));
        String url = res.getValue();
        assertEquals("http://127.0.0.1:" + http.getBindPort() + "/ExportContent/b.mp3", url);

        HttpURLConnection con = (HttpURLConnection) new URL(url).openConnection();
        // Asks for the DLNA content-features header, which the response must then carry with the
        // MP3 profile.
        con.setRequestProperty("getcontentFeatures.dlna.org", "1");
        assertArrayEquals(Files.readAllBytes(song.toPath()), read(con));
        assertEquals(200, con.getResponseCode());
        assertEquals("audio/mpeg", con.getContentType());
        assertTrue(con.getHeaderField("contentFeatures.dlna.org").startsWith("DLNA.ORG_PN=MP3;DLNA.ORG_OP=01"));

        con = (HttpURLConnection) new URL(url).openConnection();
        // "bytes=4-" of the 14-byte file returns bytes 4..13, ten bytes, with status 206 and
        // Content-Range "bytes 4-13/14".
        con.setRequestProperty("Range", "bytes=4-");
        assertEquals("0123456789", new String(read(con), "UTF-8"));
        assertEquals(206, con.getResponseCode());
        assertEquals("bytes 4-13/14", con.getHeaderField("Content-Range"));
    }

    @Test
    public void browseOfAnUnknownObjectOrFlagFails() throws Exception {
        Service cds = contentDirectoryOfClient();
        Action action = browse(cds, "nothing", ContentDirectory.BROWSE_METADATA, 0, 0);
        assertFalse(action.postControlAction());
        assertEquals(ContentDirectory.NO_SUCH_OBJECT, action.getControlStatus().getCode());
        action = browse(cds, "18", "BrowseEverything", 0, 0);
        assertFalse(action.postControlAction());
        assertEquals(UPnPStatus.INVALID_ARGS, action.getControlStatus().getCode());

        // No item has the export name "18.jpg", so the export request gets 404.
        HttpURLConnection con = (HttpURLConnection) new URL(server.getContentDirectoryService().getContentExportURL("18.jpg")).openConnection();
        assertEquals(404, con.getResponseCode());
    }

    @Test
    public void outputFormatsListAContainerAsHTMLAndJSON() throws Exception {
        // Fills the directory with a.jpg and b.mp3, then adds an empty sub-container as the third
        // child.
        dir.updateDir();
        ContainerNode sub = new ContainerNode();
        sub.setID("18-x");
        sub.setTitle("Albums & more");
        dir.addContentNode(sub);

        OutputFormat html = new HTMLOutputFormat();
        html.init("/webaccess/18", dir);
        html.preFormat();
        html.format();
        html.postFormat();
        String page = new String(html.getData(), "UTF-8");
        assertTrue(page, page.contains("<a href=\"" + server.getContentDirectoryService().getContentExportURL("a.jpg") + "\">a.jpg</a>"));
        // The sub-container links to /webaccess/ plus its ID, and the '&' in its title is escaped
        // in the HTML.
        assertTrue(page, page.contains("<a href=\"/webaccess/18-x\">Albums &amp; more</a>"));
        assertTrue(page.endsWith("</body></html>"));

        OutputFormat json = new JSONOutputFormat(server);
        json.init("/json/18", dir);
        json.preFormat();
        json.format();
        json.postFormat();
        JSONObject o = new JSONObject(new String(json.getData(), "UTF-8"));
        assertEquals("Test Media", o.getString("server"));
        assertEquals("Files", o.getString("title"));
        // Three children: the two files and the sub-container, which comes last with childCount 0.
        assertEquals(3, o.getJSONArray("children").length());
        assertEquals("image/jpeg", o.getJSONArray("children").getJSONObject(0).getString("mimeType"));
        assertEquals(0, o.getJSONArray("children").getJSONObject(2).getInt("childCount"));
    }
}
