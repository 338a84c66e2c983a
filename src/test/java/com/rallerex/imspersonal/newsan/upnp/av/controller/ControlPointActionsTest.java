/*
 * Exercises the controller's action wrappers against real devices that the ControlPoint discovers.
 * setUp exports five WAV items from a MediaServer built from a generated description and Browse
 * SCPD, then starts the ControlPoint. find polls its device list, searching again periodically,
 * until a device with the wanted UDN or friendly name appears. Browse tests page through children
 * with post and children. Renderer and minidlna peers come from the Peers rule and are found by a
 * name made unique per run. The renderer test checks SetAVTransportURI, Play, Seek, Pause and Stop
 * against positions reported in real time, then SetVolume and GetVolume.
 */
package com.rallerex.imspersonal.newsan.upnp.av.controller;

import android.app.Application;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.rallerex.imspersonal.newsan.AmsApplication;
import com.rallerex.imspersonal.newsan.Peers;
import com.rallerex.imspersonal.newsan.data.Channel;
import com.rallerex.imspersonal.newsan.net.HostInterface;
import com.rallerex.imspersonal.newsan.upnp.Action;
import com.rallerex.imspersonal.newsan.upnp.ControlPoint;
import com.rallerex.imspersonal.newsan.upnp.Device;
import com.rallerex.imspersonal.newsan.upnp.UPnP;
import com.rallerex.imspersonal.newsan.upnp.av.controller.server.BrowseAction;
import com.rallerex.imspersonal.newsan.upnp.av.controller.server.BrowseResult;
import com.rallerex.imspersonal.newsan.upnp.av.controller.server.BrowseResultNode;
import com.rallerex.imspersonal.newsan.upnp.av.format.MPEGVideoFormat;
import com.rallerex.imspersonal.newsan.upnp.av.server.MediaServer;
import com.rallerex.imspersonal.newsan.upnp.av.server.object.ContainerNode;
import com.rallerex.imspersonal.newsan.upnp.av.server.object.ContentNode;
import com.rallerex.imspersonal.newsan.upnp.av.server.object.DIDLLite;
import com.rallerex.imspersonal.newsan.upnp.av.server.object.item.FileItemNode;
import com.rallerex.imspersonal.newsan.upnp.av.server.object.item.ItemNode;
import com.rallerex.imspersonal.newsan.upnp.av.server.object.item.RemoteItemNode;
import com.rallerex.imspersonal.newsan.upnp.dlna.Resource;
import com.rallerex.imspersonal.newsan.util.Duration;
import com.rallerex.imspersonal.newsan.xml.Node;

import org.junit.After;
import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

import java.io.File;
import java.io.FileOutputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.NetworkInterface;
import java.net.ServerSocket;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;
import java.util.concurrent.TimeUnit;

/**
 * The control-point actions on devices the ControlPoint found in the test network namespace
 * (.ci/test gives its address): the project's MediaServer and Debian's minidlna browsed, and
 * Debian's gmediarender, started here to play in real time, driven with a WAV file that the
 * MediaServer exports.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class ControlPointActionsTest {

    private static final String AVT = "urn:schemas-upnp-org:service:AVTransport:1";
    private static final String RCS = "urn:schemas-upnp-org:service:RenderingControl:1";
    private static final String CDS = "urn:schemas-upnp-org:service:ContentDirectory:1";
    /**
     * nanoTime makes the UDN differ between runs, so find does not match a device left over from
     * an earlier test.
     */
    private static final String UDN = "uuid:ctrl-test-" + System.nanoTime();
    /**
     * The three services come from service(), so each one's SCPD, control and event paths are
     * named after its last type segment.
     */
    private static final String DESCRIPTION = "<root xmlns=\"urn:schemas-upnp-org:device-1-0\"><device>"
            + "<deviceType>urn:schemas-upnp-org:device:MediaServer:1</deviceType><friendlyName>Ctrl Media</friendlyName>"
            + "<UDN>" + UDN + "</UDN><serviceList>" + service("schemas-upnp-org:service:ContentDirectory")
            + service("schemas-upnp-org:service:ConnectionManager")
            + service("microsoft.com:service:X_MS_MediaReceiverRegistrar") + "</serviceList></device></root>";
    private static final String BROWSE_SCPD;
    static {
        // The first six names become in arguments and the last four out arguments. Each is tied to
        // a string state variable named A_ plus the argument name, for example StartingIndex to
        // A_StartingIndex.
        StringBuilder args = new StringBuilder(), vars = new StringBuilder();
        String[] names = { "ObjectID", "BrowseFlag", "Filter", "StartingIndex", "RequestedCount", "SortCriteria",
                "Result", "NumberReturned", "TotalMatches", "UpdateID" };
        for (int i = 0; i < names.length; i++) {
            args.append("<argument><name>").append(names[i]).append("</name><direction>").append(i < 6 ? "in" : "out")
                    .append("</direction><relatedStateVariable>A_").append(names[i]).append("</relatedStateVariable></argument>");
            vars.append("<stateVariable sendEvents=\"no\"><name>A_").append(names[i]).append("</name><dataType>string</dataType></stateVariable>");
        }
        BROWSE_SCPD = "<scpd xmlns=\"urn:schemas-upnp-org:service-1-0\"><actionList><action><name>Browse</name><argumentList>"
                + args + "</argumentList></action></actionList><serviceStateTable>" + vars + "</serviceStateTable></scpd>";
    }

    @Rule
    public TemporaryFolder folder = new TemporaryFolder();
    @Rule
    public final Peers peers = new Peers();

    private String address;
    private MediaServer server;
    private ControlPoint controlPoint;

    private static String service(String type) {
        // The text after the last ':' names the service. For example,
        // "schemas-upnp-org:service:ContentDirectory" gives type
        // urn:schemas-upnp-org:service:ContentDirectory:1, id ContentDirectory, and the paths
        // /ContentDirectory.xml, /ContentDirectory/control and /ContentDirectory/event.
        String name = type.substring(type.lastIndexOf(':') + 1);
        return "<service><serviceType>urn:" + type + ":1</serviceType><serviceId>" + name + "</serviceId><SCPDURL>/" + name
                + ".xml</SCPDURL><controlURL>/" + name + "/control</controlURL><eventSubURL>/" + name + "/event</eventSubURL></service>";
    }

    @Before
    public void setUp() throws Exception {
        address = System.getenv("UPNP_TEST_ADDRESS");
        if (address == null || NetworkInterface.getByInetAddress(InetAddress.getByName(address)) == null)
            fail("UPNP_TEST_ADDRESS (" + address + ") is not an address of this host: run the tests with .ci/test");
        HostInterface.setInterface(address);
        File wav = folder.newFile("tone.wav");
        // The 20-second length is what drivesRendererTransportAndVolume expects back as the track
        // duration.
        writeWav(wav, 20);
        // Only the ContentDirectory gets a real SCPD; the other two services get an empty scpd
        // element.
        server = new MediaServer(DESCRIPTION, BROWSE_SCPD, "<scpd/>", "<scpd/>");
        // Not on 4004: connections kept alive to an earlier test's device there still reach that device.
        try (ServerSocket taken = new ServerSocket(Device.DEFAULT_HTTP_PORT)) {
            // The socket is closed as soon as start returns, and the server keeps whatever port it
            // bound instead.
            assertTrue(server.start());
        }
        // Container "c" holds items t0 to t4, all backed by the same WAV file. Each item's
        // resource is the export URL of its ID plus ".wav", for example t3.wav.
        ContainerNode music = new ContainerNode();
        music.setID("c");
        music.setTitle("Music & more");
        for (int i = 0; i < 5; i++) {
            FileItemNode item = new FileItemNode();
            item.setID("t" + i);
            item.setTitle("Tone " + i);
            item.setUPnPClass("object.item.audioItem.musicTrack");
            item.setFile(wav);
            item.setResource(server.getContentDirectoryService().getContentExportURL(item.getID() + ".wav"),
                    "http-get:*:audio/x-wav:*", null);
            music.addContentNode(item);
        }
        server.getContentDirectoryService().getRootNode().addContentNode(music);
        controlPoint = new ControlPoint();
        // Started only after the server is running and its content is in place, so anything the
        // control point browses is already there.
        assertTrue(controlPoint.start());
    }

    @After
    public void tearDown() throws Exception {
        // setUp can fail before these are assigned, so each is stopped only if it exists.
        if (controlPoint != null)
            controlPoint.stop();
        if (server != null)
            server.stop();
        HostInterface.setInterface(null);
    }

    @Test
    public void browsesMetadataAndChildrenPageByPageUntilTotalMatches() throws Exception {
        BrowseAction browse = new BrowseAction(find(UDN, null).getService(CDS).getAction("Browse"));

        // BrowseMetadata on "c" returns one node, the container itself, with a childCount of 5.
        BrowseResult result = new BrowseResult(post(browse, "c", "BrowseMetadata", 0, 0));
        assertEquals(1, result.getNContentNodes());
        assertTrue(ContainerNode.isContainerNode(result.getContentNode(0)));
        ContainerNode music = new ContainerNode();
        music.set(result.getContentNode(0));
        assertEquals("Music & more", music.getTitle());
        assertEquals(5, music.getChildCount());

        // With a count of 2, children asks at StartingIndex 0, 2 and 4 and receives 2, 2 and 1
        // items, ending when it has 5 = TotalMatches.
        List<ContentNode> items = children(browse, "c", 2);
        assertEquals(5, items.size());
        for (int i = 0; i < 5; i++) {
            ItemNode item = (ItemNode) items.get(i);
            assertEquals("Tone " + i, item.getTitle());
            assertEquals("c", item.getParentID());
            assertEquals("audio/x-wav", item.getMimeType());
            assertTrue(item.getResource().endsWith("/t" + i + ".wav"));
        }

        // children left the flag at BrowseDirectChildren and the index past 0, so the index is
        // reset. An unknown ID then fails with 701 and "No such object".
        browse.setObjectID("none");
        browse.setStartingIndex(0);
        assertFalse(browse.postControlAction());
        assertEquals(701, browse.getAction().getControlStatus().getCode());
        assertEquals("No such object", browse.getAction().getControlStatus().getDescription());
    }

    /** A DIDL-Lite desc entry is neither container nor item: the controller's browse skips it, ends and repeats nothing. */
    @Test
    public void controllerBrowseSkipsEntriesItDrops() throws Exception {
        ContainerNode odd = new ContainerNode();
        odd.setID("o");
        // Container "o" holds an anonymous "desc" node and item t0, so only one of its two
        // children is a container or item.
        odd.addContentNode(new ContentNode("desc") {});
        odd.addContentNode(server.getContentDirectoryService().findContentNodeByID("t0"));
        server.getContentDirectoryService().getRootNode().addContentNode(odd);
        Device dev = find(UDN, null);
        MediaController controller = new MediaController(null);
        ExecutorService thread = Executors.newSingleThreadExecutor();
        try {
            // The browse runs on its own thread with a 30-second limit, so a browse that looped
            // would fail the test instead of hanging it; cancel and shutdown run either way.
            assertEquals(1, thread.submit(() -> controller.browse(dev, "o")).get(30, TimeUnit.SECONDS).getNNodes());
        } finally {
            controller.cancel();
            thread.shutdown();
        }
    }

    @Test
    @Config(application = AmsApplication.class)
    public void labelsOldItemsInMonthsAndKeepsMp4ResWithoutADevice() {
        ControllerItem old = new ControllerItem();
        // 3 × 360 days is 1080 days back, which the label gives as 36 months.
        old.setTimestamp(System.currentTimeMillis() - 3L * 360 * 86400 * 1000);
        assertEquals("36 months ago", old.getRecency());

        Channel channel = new Channel();
        channel.setCode("vm");
        RemoteItemNode video = new RemoteItemNode();
        video.setChannel(channel);
        video.setUrl("http://videos.example/v.mp4");
        video.setFormat(new MPEGVideoFormat());
        // Called with no device. The item still gets exactly one res, whose protocolInfo carries
        // the MP4 MIME type and DLNA flags.
        Resource.updateProtocolInfo(video, null, null);
        assertEquals(1, video.getProperties("res").size());
        assertEquals("http-get:*:video/mp4:DLNA.ORG_OP=01;DLNA.ORG_CI=0;DLNA.ORG_FLAGS=01700000000000000000000000000000",
                video.getProperties("res").get(0).getAttributeValue("protocolInfo"));
    }

    @Test
    public void browsesMinidlnaFolder() throws Exception {
        File media = folder.newFolder("media");
        writeWav(new File(media, "tone.wav"), 1);
        // nanoTime keeps the name unique, so find matches this run's minidlna and not an earlier
        // one.
        String name = "ctrl DLNA " + System.nanoTime();
        peers.mediaServer(name, "A," + media, folder.getRoot());
        Device dev = find(null, name);
        BrowseAction browse = new BrowseAction(dev.getService(CDS).getAction("Browse"));

        // Walks from root "0" to the child titled "Music" and then to "All Music", each step by
        // title through titled, ending with that container's ID.
        String all = titled(children(browse, titled(children(browse, "0", 0), "Music"), 0), "All Music");
        List<ContentNode> tracks = children(browse, all, 0);
        // Retries up to 20 times at 500 ms, about 10 seconds, while the listing is still empty.
        for (int i = 0; tracks.isEmpty() && i < 20; i++) {
            Thread.sleep(500); // minidlna is still scanning
            tracks = children(browse, all, 0);
        }
        assertEquals(1, tracks.size());
        BrowseResultNode track = (BrowseResultNode) tracks.get(0);
        assertEquals("tone", track.getTitle());
        assertEquals("audio/x-wav", track.getMimeType());
        // The resource URL must point at the same host as the server's description location.
        assertTrue(track.getResource(), track.getResource().startsWith("http://" + new URL(dev.getLocation()).getHost() + ":"));
    }

    @Test
    public void drivesRendererTransportAndVolume() throws Exception {
        Device dev = startRenderer();
        FileItemNode item = (FileItemNode) server.getContentDirectoryService().findContentNodeByID("t0");
        DIDLLite didl = new DIDLLite();
        didl.addContentNode(item);

        // Gives the renderer the item's export URL together with DIDL-Lite metadata for the item.
        SetAVTransportURIAction setUri = new SetAVTransportURIAction(dev.getService(AVT).getAction("SetAVTransportURI"));
        setUri.setInstanceID("0");
        setUri.setCurrentURI(item.getResource());
        setUri.setCurrentURIMetaData(didl.toString());
        setUri.postControlAction();
        // Passes as long as the control status code is 0 or below.
        assertTrue(setUri.action.getControlStatus().getCode() <= 0);
        PlayAction play = new PlayAction(dev.getService(AVT).getAction("Play"));
        play.setInstanceID("0");
        play.setSpeed("1");
        assertTrue(play.postControlAction());
        GetPositionInfoResponse position = positionInfo(dev);
        // Polls up to 20 times every 250 ms, about 5 seconds, until the relative time reaches 1
        // second. The assertions below then expect exactly 1 second of a 20-second track.
        for (int i = 0; i < 20 && Duration.parse(position.getRelTime()) < 1; i++) {
            Thread.sleep(250);
            position = positionInfo(dev);
        }
        assertEquals("PLAYING", position.getCurrentTransportState());
        assertEquals(20, Duration.parse(position.getTrackDuration()));
        assertEquals(1, Duration.parse(position.getRelTime()));

        SeekAction seek = new SeekAction(dev.getService(AVT).getAction("Seek"));
        seek.setInstanceID("0");
        // Duration.format turns 12 seconds into the time string that REL_TIME seeking takes; the
        // paused position must then parse back to 12.
        seek.setTarget(Duration.format(12));
        seek.setUnit("REL_TIME");
        assertTrue(seek.postControlAction());
        assertTrue(simple(dev, "Pause"));
        position = positionInfo(dev);
        assertEquals("PAUSED_PLAYBACK", position.getCurrentTransportState());
        assertEquals(12, Duration.parse(position.getRelTime()));
        assertTrue(simple(dev, "Stop"));
        assertEquals("STOPPED", positionInfo(dev).getCurrentTransportState());

        // Pause is refused once the transport is stopped, and the refusal leaves 501 on the raw
        // Pause action.
        assertFalse(simple(dev, "Pause"));
        assertEquals(501, dev.getService(AVT).getAction("Pause").getControlStatus().getCode());

        SetVolumeAction setVolume = new SetVolumeAction(dev.getService(RCS).getAction("SetVolume"));
        setVolume.setInstanceID("0");
        setVolume.setChannel("Master");
        setVolume.setDesiredVolume("40");
        assertTrue(setVolume.postControlAction());
        Action action = dev.getService(RCS).getAction("GetVolume");
        GetVolumeAction getVolume = new GetVolumeAction(action);
        getVolume.setInstanceID("0");
        getVolume.setChannel("Master");
        assertTrue(getVolume.postControlAction());
        // The wrapper posts the raw action, so CurrentVolume is read from that action.
        assertEquals(40, action.getArgumentIntegerValue("CurrentVolume"));
    }

    /**
     * Sets all six in arguments, including an empty SortCriteria and Filter "*". It asserts the
     * call succeeded, then parses the Result string into an XML node tree.
     */
    private Node post(BrowseAction browse, String id, String flag, int start, int count) throws Exception {
        browse.setObjectID(id);
        browse.setBrowseFlag(flag);
        browse.setStartingIndex(start);
        browse.setRequestedCount(count);
        browse.setFilter("*");
        browse.setSortCriteria("");
        assertTrue(browse.postControlAction());
        return UPnP.getXMLParser().parse(browse.getArgument("Result").getValue());
    }

    /** The children of a container, fetched count at a time (0: as many as the server gives) until TotalMatches. */
    private List<ContentNode> children(BrowseAction browse, String id, int count) throws Exception {
        // total starts at 1 only so that the loop runs once; the first page replaces it with the
        // server's TotalMatches.
        List<ContentNode> nodes = new ArrayList<ContentNode>();
        int total = 1;
        while (nodes.size() < total) {
            // Each page starts at the number of nodes already collected, so pages follow one
            // another without gaps or repeats.
            BrowseResult page = new BrowseResult(post(browse, id, "BrowseDirectChildren", nodes.size(), count));
            total = Integer.parseInt(browse.getArgument("TotalMatches").getValue());
            // Stops on an empty page even if fewer than TotalMatches nodes have arrived, so a
            // server that reports more than it returns cannot keep the loop running.
            if (page.getNContentNodes() == 0)
                break;
            for (int n = 0; n < page.getNContentNodes(); n++) {
                Node xml = page.getContentNode(n);
                // Containers are rebuilt as ContainerNode and everything else as BrowseResultNode,
                // which is what the callers cast items to.
                ContentNode node = ContainerNode.isContainerNode(xml) ? new ContainerNode() : new BrowseResultNode();
                assertTrue(node.set(xml));
                nodes.add(node);
            }
        }
        return nodes;
    }

    private static String titled(List<ContentNode> nodes, String title) {
        // Returns the ID of the first node with this exact title.
        for (ContentNode node : nodes) {
            if (node.getTitle().equals(title))
                return node.getID();
        }
        throw new AssertionError("no " + title);
    }

    private boolean simple(Device dev, String name) {
        // Sets only InstanceID, which is all that Pause and Stop need here.
        BaseControllerAction action = new BaseControllerAction(dev.getService(AVT).getAction(name));
        action.setInstanceID("0");
        return action.postControlAction();
    }

    /** GetPositionInfo with the state of GetTransportInfo, as the controller reads them. */
    private GetPositionInfoResponse positionInfo(Device dev) {
        // Posts GetPositionInfo and then GetTransportInfo, copying the transport state into the
        // position response so one object answers both kinds of assertion.
        Action action = dev.getService(AVT).getAction("GetPositionInfo");
        BaseControllerAction info = new BaseControllerAction(action);
        info.setInstanceID("0");
        assertTrue(info.postControlAction());
        GetPositionInfoResponse response = GetPositionInfoResponse.fromAction(action);
        Action transport = dev.getService(AVT).getAction("GetTransportInfo");
        BaseControllerAction state = new BaseControllerAction(transport);
        state.setInstanceID("0");
        assertTrue(state.postControlAction());
        response.setCurrentTransportState(GetTransportInfoResponse.createFromAction(transport).getCurrentTransportState());
        return response;
    }

    private Device startRenderer() throws Exception {
        String name = "ctrl TV " + System.nanoTime();
        peers.renderer(name);
        return find(null, name);
    }

    /** The device with this UDN or friendly name, searching again until it shows up. */
    private Device find(String udn, String friendlyName) throws Exception {
        // Up to 60 rounds of 500 ms, about 30 seconds. A new search is sent after every tenth
        // round (i = 9, 19, …), six in total. A null udn or name matches nothing, since
        // equals(null) is false.
        for (int i = 0; i < 60; i++) {
            for (Device dev : controlPoint.getDeviceList()) {
                if (dev.getUDN().equals(udn) || dev.getFriendlyName().equals(friendlyName))
                    return dev;
            }
            if (i % 10 == 9)
                controlPoint.search();
            Thread.sleep(500);
        }
        // On failure, lists every device found with its location, so the message shows what was
        // there instead.
        StringBuilder found = new StringBuilder();
        for (Device dev : controlPoint.getDeviceList())
            found.append(' ').append(dev.getFriendlyName()).append(" @ ").append(dev.getLocation());
        throw new AssertionError("not found: " + (udn != null ? udn : friendlyName) + "; found:" + found);
    }

    /** A mono 8 kHz 8-bit WAV tone of the given length. */
    private static void writeWav(File file, int seconds) throws Exception {
        // 8000 samples per second at one byte each. For example, 20 seconds gives n = 160000 bytes
        // of data after the 44-byte header.
        int n = 8000 * seconds;
        byte[] b = new byte[44 + n];
        java.nio.ByteBuffer h = java.nio.ByteBuffer.wrap(b).order(java.nio.ByteOrder.LITTLE_ENDIAN);
        // A standard RIFF/WAVE header. The RIFF size is 36 + n, the file length minus 8. The fmt
        // chunk gives PCM (1), 1 channel, 8000 Hz, 8000 bytes/s, block align 1 and 8 bits; the
        // data chunk is n bytes long.
        h.put("RIFF".getBytes()).putInt(36 + n).put("WAVEfmt ".getBytes()).putInt(16).putShort((short) 1)
                .putShort((short) 1).putInt(8000).putInt(8000).putShort((short) 1).putShort((short) 8)
                .put("data".getBytes()).putInt(n);
        for (int i = 0; i < n; i++)
            b[44 + i] = (byte) (128 + 60 * Math.sin(i / 5.0));
        try (OutputStream out = new FileOutputStream(file)) {
            out.write(b);
        }
    }
}
