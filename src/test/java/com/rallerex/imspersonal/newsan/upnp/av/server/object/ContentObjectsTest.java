/*
 * Checks how content-directory nodes behave: a node listed in a now-playing container keeps its
 * first parent, a second setResource overwrites the main res but leaves an added thumbnail res,
 * dates and file suffixes are normalized, and plays from other servers are counted by media kind.
 */
package com.rallerex.imspersonal.newsan.upnp.av.server.object;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertSame;
import static org.junit.Assert.assertTrue;

import com.rallerex.imspersonal.newsan.upnp.av.format.Header;
import com.rallerex.imspersonal.newsan.upnp.av.server.object.item.FileItemNode;
import com.rallerex.imspersonal.newsan.upnp.av.server.service.ContentDirectory;
import com.rallerex.imspersonal.newsan.xml.Attribute;

import org.junit.Test;

import java.util.Vector;

public class ContentObjectsTest {

    @Test
    public void nowPlayingListsANodeThatKeepsItsOriginalParent() {
        RootNode root = new RootNode();
        ContainerNode album = new ContainerNode();
        album.setID("7");
        root.addContentNode(album);
        ContainerNode nowPlaying = new ContainerNode();
        nowPlaying.setID("49");
        root.addContentNode(nowPlaying);
        FileItemNode song = new FileItemNode();
        song.setID("s1");
        album.addContentNode(song);

        // The true flag lists the song in nowPlaying without moving it, so getOriginalLocation
        // gives "7", the id of album, where it was first added.
        nowPlaying.addContentNode(song, true);
        assertSame(song, nowPlaying.getContentNode(0));
        assertEquals("7", song.getOriginalLocation());
        assertTrue(nowPlaying.isNowPlayingNode());
        assertFalse(album.isNowPlayingNode());

        // Emptying nowPlaying must not detach the song: its parent stays album and root still
        // finds it by "s1".
        nowPlaying.removeAllContentNodes();
        assertEquals(0, nowPlaying.getChildCount());
        assertSame(album, song.getParentNode());
        assertSame(song, root.findContentNodeByID("s1"));
    }

    @Test
    public void setResourceReplacesTheMainResAndKeepsTheThumbnail() {
        FileItemNode item = new FileItemNode();
        Vector<Attribute> attrs = new Vector<Attribute>();
        attrs.add(new Attribute("size", "5"));
        item.setResource("http://h/ExportContent/a.jpg", "http-get:*:image/jpeg:*", attrs);
        item.addProperty(new ContentProperty("res", "http://h/ExportContent/tn/a.jpg"));
        // With null attributes this overwrites the first res entry in place, so there are still 2
        // res entries and the thumbnail stays at index 1; the mime type is the third
        // colon-separated field of protocolInfo, image/png here.
        item.setResource("http://0.0.0.0/ExportContent/a.jpg", "http-get:*:image/png:*", null);

        assertEquals(2, item.getProperties("res").size());
        assertEquals("http://0.0.0.0/ExportContent/a.jpg", item.getResource());
        assertEquals("image/png", item.getMimeType());
        assertEquals("http://h/ExportContent/tn/a.jpg", item.getProperties("res").get(1).getValue());

        item.setDate("2015-3-5");
        assertEquals("2015-03-05", item.getPropertyValue("dc:date"));
        // The suffix comes from the last path segment, lower-cased, with query and fragment cut
        // off, so the dot in the second URL's host gives nothing.
        assertEquals("mp4", Header.getSuffix("http://h/v/Clip.MP4?t=1.5#x"));
        assertEquals("", Header.getSuffix("http://h.example/v/clip"));
    }

    @Test
    public void playsOfOtherServersAreCountedByMediaKind() {
        // The counts are static and outlive each test, so only the change from this starting value
        // is checked; the video play adds nothing to audio.
        int audio = ContentDirectory.getMyNetworkPlaybackCount("audio");
        ContentDirectory.increaseMyNetworkPlaybackCount("audio/mpeg", "a");
        ContentDirectory.increaseMyNetworkPlaybackCount("audio/x-ms-wma", "b");
        ContentDirectory.increaseMyNetworkPlaybackCount("video/mp4", "c");
        assertEquals(audio + 2, ContentDirectory.getMyNetworkPlaybackCount("audio"));
    }
}
