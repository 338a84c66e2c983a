// Stand-in for Android's MediaStore provider (authority "media"), which Robolectric lacks: scans
// a folder of media files (the "external" volume; "internal" is empty) and answers the queries
// the app makes (images, audio media, albums, artists, genres and their members, playlists from
// .m3u files and their members, video) with columns computed from the files. (Video thumbnails
// go through Robolectric's ShadowMediaStore, not through a provider.)
package stubs.server.mediastore;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.provider.MediaStore;

import org.robolectric.Robolectric;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Comparator;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import stubs.server.MediaInfo;

public class MediaStoreProvider extends ContentProvider {
	private File folder;

	/** Registers the provider for authority "media" in Robolectric, serving the files under folder. */
	public static MediaStoreProvider register(File folder) {
		MediaStoreProvider p = Robolectric.setupContentProvider(MediaStoreProvider.class, MediaStore.AUTHORITY);
		p.folder = folder.getAbsoluteFile();
		return p;
	}

	@Override
	public boolean onCreate() {
		return true;
	}

	private static final class Row extends LinkedHashMap<String, Object> {
		@SuppressWarnings("unchecked")
		List<Row> members() {
			return (List<Row>) get("members");
		}
	}

	/** Every table of the external volume, built from one scan. */
	private Map<String, List<Row>> scan() throws IOException {
		List<File> files = new ArrayList<>();
		walk(folder, files);
		files.sort(Comparator.comparing(File::getPath));
		Map<String, List<Row>> t = new LinkedHashMap<>();
		for (String name : Arrays.asList("images", "audio", "video", "albums", "artists", "genres", "playlists"))
			t.put(name, new ArrayList<>());
		Map<String, Row> albums = new LinkedHashMap<>(), artists = new LinkedHashMap<>(), genres = new LinkedHashMap<>();
		Map<String, Long> audioIds = new LinkedHashMap<>();
		List<File> playlists = new ArrayList<>();
		long id = 0;
		for (File f : files) {
			String name = f.getName().toLowerCase();
			if (name.endsWith(".m3u")) {
				playlists.add(f);
				continue;
			}
			String mime = name.endsWith(".jpg") || name.endsWith(".jpeg") ? "image/jpeg" : name.endsWith(".png") ? "image/png"
					: name.endsWith(".mp3") ? "audio/mpeg" : name.endsWith(".mp4") ? "video/mp4" : null;
			if (mime == null)
				continue;
			MediaInfo info = MediaInfo.of(name, Files.readAllBytes(f.toPath()));
			Row r = new Row();
			r.put("_id", ++id);
			r.put("_data", f.getPath());
			r.put("_size", f.length());
			r.put("_display_name", f.getName());
			r.put("title", f.getName().replaceFirst("\\.[^.]*$", ""));
			r.put("mime_type", mime);
			r.put("date_added", f.lastModified() / 1000);
			r.put("date_modified", f.lastModified() / 1000);
			r.put("bucket_display_name", f.getParentFile().getName());
			if (mime.startsWith("image")) {
				r.put("width", info.width);
				r.put("height", info.height);
				t.get("images").add(r);
			} else if (mime.startsWith("video")) {
				r.put("duration", info.durationMs);
				r.put("width", info.width);
				r.put("height", info.height);
				r.put("resolution", info.width + "x" + info.height);
				t.get("video").add(r);
			} else {
				String artist = info.tags.getOrDefault("TPE1", "<unknown>");
				String album = info.tags.getOrDefault("TALB", f.getParentFile().getName());
				int year = Integer.parseInt(info.tags.getOrDefault("TYER", "0"));
				r.put("title", info.tags.getOrDefault("TIT2", (String) r.get("title")));
				r.put("duration", info.durationMs);
				r.put("artist", artist);
				r.put("album", album);
				r.put("track", Integer.parseInt(info.tags.getOrDefault("TRCK", "0").replaceFirst("/.*", "")));
				r.put("year", year);
				r.put("is_music", 1);
				Row ar = artists.computeIfAbsent(artist, k -> row("_id", artists.size() + 1L, "artist", k, "number_of_albums", 0, "number_of_tracks", 0));
				ar.put("number_of_tracks", (Integer) ar.get("number_of_tracks") + 1);
				Row al = albums.get(album);
				if (al == null) {
					File art = new File(f.getParentFile(), "folder.jpg");
					al = row("_id", albums.size() + 1L, "album", album, "artist", artist, "artist_id", ar.get("_id"), "numsongs", 0,
							"minyear", year, "maxyear", year, "album_art", art.isFile() ? art.getPath() : null);
					albums.put(album, al);
					ar.put("number_of_albums", (Integer) ar.get("number_of_albums") + 1);
				}
				al.put("numsongs", (Integer) al.get("numsongs") + 1);
				al.put("minyear", Math.min((Integer) al.get("minyear"), year));
				al.put("maxyear", Math.max((Integer) al.get("maxyear"), year));
				r.put("artist_id", ar.get("_id"));
				r.put("album_id", al.get("_id"));
				if (info.tags.containsKey("TCON"))
					genres.computeIfAbsent(info.tags.get("TCON"), k -> row("_id", genres.size() + 1L, "name", k, "members", new ArrayList<Row>()))
							.members().add(r);
				audioIds.put(f.getCanonicalPath(), (Long) r.get("_id"));
				t.get("audio").add(r);
			}
		}
		t.get("albums").addAll(albums.values());
		t.get("artists").addAll(artists.values());
		t.get("genres").addAll(genres.values());
		for (File m3u : playlists) {
			List<Row> members = new ArrayList<>();
			for (String line : Files.readAllLines(m3u.toPath(), StandardCharsets.UTF_8)) {
				Long audio = line.isBlank() || line.startsWith("#") ? null : audioIds.get(new File(m3u.getParentFile(), line.trim()).getCanonicalPath());
				if (audio != null)
					members.add(row("_id", members.size() + 1L, "audio_id", audio, "play_order", members.size() + 1));
			}
			t.get("playlists").add(row("_id", t.get("playlists").size() + 1L, "name", m3u.getName().replaceFirst("\\.[^.]*$", ""),
					"_data", m3u.getPath(), "members", members));
		}
		return t;
	}

	private static Row row(Object... kv) {
		Row r = new Row();
		for (int i = 0; i < kv.length; i += 2)
			r.put((String) kv[i], kv[i + 1]);
		return r;
	}

	private static void walk(File dir, List<File> out) {
		File[] files = dir.listFiles();
		if (files != null)
			for (File f : files)
				if (f.isDirectory())
					walk(f, out);
				else
					out.add(f);
	}

	/** The rows a URI names: [volume, kind, table] or [volume, "audio", genres|playlists, id, "members"]. */
	private List<Row> rows(Uri uri) throws IOException {
		List<String> s = uri.getPathSegments();
		if (s.size() < 3 || folder == null)
			throw new IllegalArgumentException("Unknown URI " + uri);
		// The internal volume is always empty in this stub, while on Android it lists system media
		// such as ringtones.
		if (s.get(0).equals("internal"))
			return new ArrayList<>();
		if (!s.get(0).equals("external"))
			throw new IllegalArgumentException("Unknown volume " + uri);
		// The folder is rescanned on every query, so IDs follow the current sorted file paths and
		// can change between queries, unlike Android's MediaStore, which reads an indexed database
		// filled by the media scanner.
		Map<String, List<Row>> t = scan();
		String table = s.get(1).equals("audio") ? (s.get(2).equals("media") ? "audio" : s.get(2)) : s.get(1);
		List<Row> rows = t.get(table);
		if (rows == null || (!s.get(1).equals("audio") && !s.get(2).equals("media")))
			throw new IllegalArgumentException("Unknown URI " + uri);
		if (s.size() == 3)
			return rows;
		long id = Long.parseLong(s.get(3));
		for (Row r : rows)
			if (r.get("_id").equals(id)) {
				if (s.size() == 4)
					return List.of(r);
				if (s.get(4).equals("members") && r.containsKey("members")) {
					List<Row> members = new ArrayList<>();
					for (Row m : r.members())
						members.add(table.equals("genres") ? row2(m, "audio_id", m.get("_id"), "genre_id", id) : m);
					return members;
				}
			}
		return new ArrayList<>();
	}

	private static Row row2(Row base, Object... kv) {
		Row r = new Row();
		r.putAll(base);
		r.putAll(row(kv));
		return r;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		List<Row> rows;
		try {
			rows = new ArrayList<>(rows(uri));
		} catch (IOException e) {
			throw new IllegalStateException(e);
		}
		if (selection != null && !selection.isBlank()) {
			// Only a single "column = ?" condition with one argument is accepted, while Android's
			// provider takes general SQL WHERE clauses.
			String[] eq = selection.split("=");
			if (eq.length != 2 || !eq[1].trim().equals("?") || selectionArgs == null || selectionArgs.length != 1)
				throw new IllegalArgumentException("Unsupported selection " + selection);
			String column = eq[0].trim();
			rows.removeIf(r -> r.get(column) == null || !String.valueOf(r.get(column)).equals(selectionArgs[0]));
		}
		if (sortOrder != null && !sortOrder.isBlank()) {
			Comparator<Row> order = null;
			// Each sort term is a column name with an optional desc, while Android's provider
			// accepts any SQL ORDER BY expression.
			for (String term : sortOrder.split(",")) {
				String[] w = term.trim().split("\\s+");
				Comparator<Row> c = Comparator.comparing(r -> r.get(w[0]), MediaStoreProvider::compare);
				if (w.length > 1 && w[1].equalsIgnoreCase("desc"))
					c = c.reversed();
				order = order == null ? c : order.thenComparing(c);
			}
			rows.sort(order);
		}
		List<String> columns = new ArrayList<>();
		if (projection != null)
			columns.addAll(Arrays.asList(projection));
		else
			for (Row r : rows)
				for (String k : r.keySet())
					if (!k.equals("members") && !columns.contains(k))
						columns.add(k);
		if (projection == null && rows.isEmpty())
			columns.add("_id");
		MatrixCursor c = new MatrixCursor(columns.toArray(new String[0]));
		for (Row r : rows) {
			Object[] values = new Object[columns.size()];
			for (int i = 0; i < values.length; i++)
				values[i] = r.get(columns.get(i));
			c.addRow(values);
		}
		return c;
	}

	@SuppressWarnings("unchecked")
	private static int compare(Object a, Object b) {
		if (a == null || b == null)
			return a == null ? (b == null ? 0 : -1) : 1;
		if (a instanceof Number && b instanceof Number)
			return Double.compare(((Number) a).doubleValue(), ((Number) b).doubleValue());
		return String.valueOf(a).compareTo(String.valueOf(b));
	}

	@Override
	public String getType(Uri uri) {
		// Returns null for every URI, while Android's provider reports a MIME type for its media
		// URIs.
		return null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		// Inserts fail in this stub, though Android's MediaStore accepts them.
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		// Deletes fail here, though Android's MediaStore performs them.
		throw new UnsupportedOperationException("read-only");
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		// Updates fail here, though Android's MediaStore applies them.
		throw new UnsupportedOperationException("read-only");
	}
}
