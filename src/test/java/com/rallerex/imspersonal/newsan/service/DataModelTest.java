/*
 * Plain JUnit tests, with no Robolectric, for the data model. One checks that Album and Genre
 * compare equal by class and id. The others check how JSONUtils.populate fills a FeedItem from a
 * JSON object and a Channel, and how the channel code decides whether the item is valid.
 */
package com.rallerex.imspersonal.newsan.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.rallerex.imspersonal.newsan.data.Channel;
import com.rallerex.imspersonal.newsan.service.audio.Album;
import com.rallerex.imspersonal.newsan.service.audio.Genre;
import com.rallerex.imspersonal.newsan.service.remote.FeedItem;
import com.rallerex.imspersonal.newsan.util.JSONUtils;

import java.util.Arrays;
import java.util.List;

import org.json.JSONObject;
import org.junit.Test;

public class DataModelTest {

	private static Album album(long id, String title) {
		Album a = new Album();
		a.setId(id);
		a.setTitle(title);
		return a;
	}

	@Test
	public void objectsAreEqualByClassAndIdSoAnIdOnlyProbeFindsTheAlbum() {
		// The list holds a negative id. Because List.indexOf uses equals, a probe that has only id
		// -7 set is found at index 1 and has the same hash code. Changing the probe's id to 4
		// matches nothing, so indexOf returns -1.
		List<Album> albums = Arrays.asList(album(3, "A"), album(-7, "B"));
		Album probe = new Album();
		probe.setId(-7);
		assertEquals(1, albums.indexOf(probe));
		assertEquals(albums.get(1).hashCode(), probe.hashCode());
		probe.setId(4);
		assertEquals(-1, albums.indexOf(probe));

		// A Genre with the same id 3 as the first album is still not equal to it, so the class is
		// part of equality.
		Genre genre = new Genre();
		genre.setId(3);
		assertFalse(genre.equals(albums.get(0)));
	}

	@Test
	public void populateFillsTheItemFromTheGatewayKeys() throws Exception {
		FeedItem item = new FeedItem();
		Channel channel = new Channel();
		channel.setCode("vim");
		// The duration is given as the string "125" and comes back as the int 125. The size
		// 5000000000 is above the int range and is kept as a long. The JSON null description stays
		// null, and the smallThumbnailUrl key does not set thumbnailUrl.
		JSONUtils.populate(item, new JSONObject("{\"id\":42,\"title\":\"Clip\",\"duration\":\"125\","
				+ "\"size\":5000000000,\"rating\":4.5,\"viewCount\":7,\"url\":\"http://v.example/1\","
				+ "\"contentType\":\"video/mp4\",\"description\":null,\"smallThumbnailUrl\":\"s.jpg\"}"), channel);

		assertEquals("42", item.getId());
		assertEquals("Clip", item.getTitle());
		assertEquals(125, item.getDuration());
		assertEquals(5000000000L, item.getSize());
		assertEquals(4.5, item.getRating(), 0);
		assertEquals(7, item.getViewCount());
		assertEquals("video/mp4", item.getContentType());
		assertNull(item.getDescription());
		assertNull(item.getThumbnailUrl());
		assertTrue(item.isValid());
	}

	@Test
	public void anItemIsValidOnlyWithWhatItsChannelPlaysItBy() throws Exception {
		Channel yt = new Channel();
		yt.setCode("yt");
		Channel other = new Channel();
		other.setCode("fb");
		// For the channel code "yt", an id alone makes an item valid and a url alone does not. For
		// any other code, here "fb", it is the other way round.
		String idOnly = "{\"id\":\"abc\"}", urlOnly = "{\"url\":\"http://p.example/1.jpg\"}";

		FeedItem item = new FeedItem();
		JSONUtils.populate(item, new JSONObject(idOnly), yt);
		assertTrue(item.isValid());
		item = new FeedItem();
		JSONUtils.populate(item, new JSONObject(urlOnly), yt);
		assertFalse(item.isValid());
		item = new FeedItem();
		JSONUtils.populate(item, new JSONObject(idOnly), other);
		assertFalse(item.isValid());
		item = new FeedItem();
		JSONUtils.populate(item, new JSONObject(urlOnly), other);
		assertTrue(item.isValid());
	}
}
