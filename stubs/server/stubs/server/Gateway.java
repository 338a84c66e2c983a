// Stand-in for the app's back end (gateway.example:8080, ims-gw.example:8080 and each channel's
// streaming server): reads the request parameters back out of the ParamCrypt path segment and
// answers from the data files (gateway.json, channels.json, feeds.json, facebook.json, google.json)
// and the media under data/web; keeps the sessions, reports and short links it is sent.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.Base64;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.zip.GZIPOutputStream;

public class Gateway {
	/** A request the gateway keeps: its action letter, decoded parameters and body (or null). */
	public static class Report {
		public final String action;
		public final Map<String, String> params;
		public final byte[] body;

		Report(String action, Map<String, String> params, byte[] body) {
			this.action = action;
			this.params = params;
			this.body = body;
		}
	}

	private final File web;
	private final File media;
	private final JSONObject conf;
	private final JSONObject channels;
	private final JSONObject feeds;
	private final JSONObject facebook;
	private final Google google;
	private final List<Report> reports = Collections.synchronizedList(new ArrayList<>());
	private final List<Report> sessions = Collections.synchronizedList(new ArrayList<>());
	private final List<String> shortLinks = Collections.synchronizedList(new ArrayList<>());

	Gateway(File data, Google google) throws IOException, JSONException {
		this.web = new File(data, "web");
		this.media = new File(data, "media");
		this.conf = json(data, "gateway.json");
		this.channels = json(data, "channels.json");
		this.feeds = json(data, "feeds.json");
		this.facebook = json(data, "facebook.json");
		this.google = google;
	}

	static JSONObject json(File dir, String name) throws IOException, JSONException {
		return new JSONObject(new String(Files.readAllBytes(new File(dir, name).toPath()), StandardCharsets.UTF_8));
	}

	/** Reports kept so far (actions P, D, E, H, U and the others that only report). */
	public List<Report> reports() {
		synchronized (reports) {
			return new ArrayList<>(reports);
		}
	}

	/** Session starts (action S) answered so far. */
	public List<Report> sessions() {
		synchronized (sessions) {
			return new ArrayList<>(sessions);
		}
	}

	JSONArray channelList() throws JSONException {
		return channels.getJSONArray("channels");
	}

	/** The back end's decoding of a ParamCrypt segment. */
	public static Map<String, String> decode(String segment) {
		return Http.form(new String(Base64.getUrlDecoder().decode(segment), StandardCharsets.UTF_8));
	}

	void handle(HttpExchange x) throws IOException {
		try {
			String path = x.getRequestURI().getRawPath();
			if (path.equals("/a/ok.jsp")) {
				Http.text(x, 200, "OK\n");
			} else if (path.startsWith("/s/")) {
				int n = Integer.parseInt(path.substring(3)) - 1;
				if (n < 0 || n >= shortLinks.size())
					Http.text(x, 404, "unknown link\n");
				else
					Http.redirect(x, shortLinks.get(n));
			} else if (path.startsWith("/app/") && path.lastIndexOf('.') > 5) {
				int dot = path.lastIndexOf('.');
				app(x, decode(path.substring(5, dot)), path.substring(dot + 1));
			} else {
				Http.text(x, 404, "not found\n");
			}
		} catch (IllegalArgumentException | JSONException e) {
			Http.text(x, 400, "bad request: " + e.getMessage() + "\n");
		}
	}

	private void app(HttpExchange x, Map<String, String> p, String ext) throws IOException, JSONException {
		String a = p.getOrDefault("a", "");
		switch (a) {
		case "S":
			session(x, p);
			break;
		case "C":
			compressed(x, new JSONObject().put("channels", channelList()));
			break;
		case "R":
			browse(x, p);
			break;
		case "I":
			item(x, p);
			break;
		case "O":
			if (!p.containsKey("u")) {
				Http.text(x, 400, "no url\n");
				return;
			}
			shortLinks.add(p.get("u"));
			Http.text(x, 200, "http://" + x.getRequestHeaders().getFirst("Host") + "/s/" + shortLinks.size());
			break;
		case "L":
			if (p.containsKey("u"))
				Http.redirect(x, p.get("u"));
			else
				Http.text(x, 400, "no url\n");
			break;
		case "G":
			content(x, p, ext);
			break;
		case "":
			Http.text(x, 400, "no action\n");
			break;
		default:
			reports.add(new Report(a, p, x.getRequestMethod().equals("POST") ? Http.body(x) : null));
			Http.text(x, 200, "");
		}
	}

	private void session(HttpExchange x, Map<String, String> p) throws IOException, JSONException {
		if (!p.containsKey("s") || !p.containsKey("t")) {
			Http.text(x, 400, "no client session\n");
			return;
		}
		sessions.add(new Report("S", p, null));
		JSONObject s = conf.getJSONObject("session");
		x.getResponseHeaders().set("IMS-SESS-ID", "GW" + (1000 + sessions.size()));
		x.getResponseHeaders().set("IMS-RALLEREX-ICON", s.getString("icon"));
		x.getResponseHeaders().set("IMS-RALLEREX-LINK", s.getString("link"));
		x.getResponseHeaders().set("IMS-FORMULAS-UPD", String.valueOf(s.getLong("formulasUpdated")));
		x.getResponseHeaders().set("IMS-YT-DS", String.valueOf(s.getBoolean("youtubeDirectStreaming")));
		JSONArray suspended = conf.getJSONArray("suspendedVersions");
		for (int i = 0; i < suspended.length(); i++)
			if (suspended.getString(i).equals(p.get("v")))
				x.getResponseHeaders().set("SUSPEND", "true");
		Http.text(x, 200, "");
	}

	private void compressed(HttpExchange x, JSONObject body) throws IOException {
		byte[] bytes = body.toString().getBytes(StandardCharsets.UTF_8);
		String accept = x.getRequestHeaders().getFirst("Accept-Encoding");
		if (accept != null && accept.contains("gzip")) {
			ByteArrayOutputStream out = new ByteArrayOutputStream();
			try (GZIPOutputStream gz = new GZIPOutputStream(out)) {
				gz.write(bytes);
			}
			bytes = out.toByteArray();
			x.getResponseHeaders().set("Content-Encoding", "gzip");
		}
		Http.send(x, 200, "application/json; charset=UTF-8", bytes);
	}

	private void browse(HttpExchange x, Map<String, String> p) throws IOException, JSONException {
		String code = p.getOrDefault("c", "");
		int d = Integer.parseInt(p.getOrDefault("d", "0"));
		int z = Math.max(1, Integer.parseInt(p.getOrDefault("z", "1")));
		String[] q = p.containsKey("q") ? p.get("q").split("&") : new String[0];
		JSONArray list;
		if (code.equals("fb") || code.equals("pi")) {
			JSONObject account = code.equals("fb") ? byKey(facebook.getJSONArray("accounts"), "token", q.length > 0 ? q[0] : null)
					: (q.length > 0 ? google.account(q[0]) : null);
			if (account == null) {
				Http.text(x, 403, "invalid token\n");
				return;
			}
			list = code.equals("fb") ? facebookList(account, d, q) : picasaList(account, q);
		} else if (feeds.has(code)) {
			list = feedList(code, d, q.length > 0 ? p.get("q") : null);
		} else {
			list = null;
		}
		if (list == null) {
			Http.text(x, 404, "no such feed\n");
			return;
		}
		JSONArray page = new JSONArray();
		if (d != -2)
			for (int i = z - 1; i < list.length() && page.length() < conf.getInt("pageSize"); i++)
				page.put(list.get(i));
		compressed(x, new JSONObject().put("items", page).put("totalResults", list.length()));
	}

	private JSONArray facebookList(JSONObject account, int d, String[] q) throws JSONException {
		JSONArray friends = account.getJSONArray("friends");
		if (d < 0)
			return containers(friends, "albums");
		if (q.length == 2) {
			JSONObject friend = byKey(friends, "id", q[1]);
			return friend == null ? null : containers(friend.getJSONArray("albums"), "photos");
		}
		if (q.length == 3 && q[2].equals("album"))
			for (int i = 0; i < friends.length(); i++) {
				JSONObject album = byKey(friends.getJSONObject(i).getJSONArray("albums"), "id", q[1]);
				if (album != null)
					return album.getJSONArray("photos");
			}
		return null;
	}

	private JSONArray picasaList(JSONObject account, String[] q) throws JSONException {
		JSONArray albums = account.getJSONArray("albums");
		if (q.length == 1)
			return containers(albums, "photos");
		JSONObject album = byKey(albums, "id", q[1]);
		return album == null ? null : album.getJSONArray("photos");
	}

	private JSONArray feedList(String code, int d, String query) throws JSONException {
		JSONArray categories = feeds.getJSONObject(code).getJSONArray("categories");
		if (d < 0)
			return containers(categories, "items");
		JSONObject channel = byKey(channelList(), "code", code);
		if (channel != null && channel.optInt("searchFilterId", -100) == d) {
			JSONArray found = new JSONArray();
			for (int i = 0; i < categories.length(); i++) {
				JSONArray items = categories.getJSONObject(i).getJSONArray("items");
				for (int j = 0; j < items.length(); j++)
					if (query != null && items.getJSONObject(j).getString("title").toLowerCase().contains(query.toLowerCase()))
						found.put(items.get(j));
			}
			return found;
		}
		JSONObject category = byKey(categories, "id", String.valueOf(d));
		return category == null ? null : category.getJSONArray("items");
	}

	/** Container entries as the app reads them: the child count travels as "duration". */
	private static JSONArray containers(JSONArray list, String children) throws JSONException {
		JSONArray out = new JSONArray();
		for (int i = 0; i < list.length(); i++) {
			JSONObject o = list.getJSONObject(i);
			JSONArray c = o.getJSONArray(children);
			JSONObject e = new JSONObject().put("id", o.get("id")).put("title", o.getString("title")).put("duration", c.length());
			if (c.length() > 0 && c.getJSONObject(0).has("thumbnailUrl"))
				e.put("thumbnailUrl", c.getJSONObject(0).getString("thumbnailUrl"));
			out.put(e);
		}
		return out;
	}

	private static JSONObject byKey(JSONArray list, String key, String value) throws JSONException {
		for (int i = 0; value != null && i < list.length(); i++)
			if (value.equals(list.getJSONObject(i).optString(key)))
				return list.getJSONObject(i);
		return null;
	}

	private void item(HttpExchange x, Map<String, String> p) throws IOException, JSONException {
		String url = URLDecoder.decode(p.getOrDefault("u", ""), StandardCharsets.UTF_8);
		for (java.util.Iterator<String> codes = feeds.keys(); codes.hasNext();) {
			JSONArray categories = feeds.getJSONObject(codes.next()).getJSONArray("categories");
			for (int i = 0; i < categories.length(); i++) {
				JSONArray items = categories.getJSONObject(i).getJSONArray("items");
				for (int j = 0; j < items.length(); j++) {
					JSONObject it = items.getJSONObject(j);
					if (url.equals(it.optString("pageUrl")) || url.equals(it.optString("url"))) {
						Http.send(x, 200, "application/json; charset=UTF-8", it.toString().getBytes(StandardCharsets.UTF_8));
						return;
					}
				}
			}
		}
		Http.text(x, 404, "unknown link\n");
	}

	/** Search suggestions as suggestqueries.google.com gives them, ["q",["title",...]]: the feeds' titles holding q. */
	void suggest(HttpExchange x) throws IOException {
		// Only titles in the local feeds are matched, case-insensitively, and q is echoed back
		// lowercased. Google's service suggests from its own search data instead.
		String q = Http.form(x.getRequestURI().getRawQuery()).getOrDefault("q", "").toLowerCase();
		JSONArray found = new JSONArray();
		try {
			for (java.util.Iterator<String> codes = feeds.keys(); codes.hasNext();) {
				JSONArray categories = feeds.getJSONObject(codes.next()).getJSONArray("categories");
				for (int i = 0; i < categories.length(); i++) {
					JSONArray items = categories.getJSONObject(i).getJSONArray("items");
					for (int j = 0; j < items.length(); j++)
						if (!q.isEmpty() && items.getJSONObject(j).getString("title").toLowerCase().contains(q))
							found.put(items.getJSONObject(j).getString("title"));
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		Http.send(x, 200, "application/json; charset=UTF-8", new JSONArray().put(q).put(found).toString().getBytes(StandardCharsets.UTF_8));
	}

	/** Media bytes for a=G: the file the source URL u names, from data/web (or data/media). */
	private void content(HttpExchange x, Map<String, String> p, String ext) throws IOException {
		String u = p.getOrDefault("u", "");
		int q = u.indexOf('?');
		if (q >= 0)
			u = u.substring(0, q);
		int host = u.contains("://") ? u.indexOf("://") + 3 : 0; // the app may send "host/path" (no "http://")
		if (host > 0 || u.indexOf('/') > 0)
			u = u.indexOf('/', host) < 0 ? "" : u.substring(u.indexOf('/', host));
		File f = new File(web, u);
		if (u.isEmpty() || u.contains("..") || !f.isFile())
			f = find(u.substring(u.lastIndexOf('/') + 1), web);
		if (f == null)
			f = find(u.substring(u.lastIndexOf('/') + 1), media);
		if (f == null) {
			Http.text(x, 404, "no such media\n");
			return;
		}
		boolean mpeg2 = "1".equals(p.get("x")) || ext.equals("mpg");
		Http.file(x, f, mpeg2 ? "video/mpeg" : Http.mimeType(f.getName()));
	}

	private static File find(String name, File dir) {
		File[] files = dir.listFiles();
		if (name.isEmpty() || files == null)
			return null;
		for (File f : files) {
			File found = f.isDirectory() ? find(name, f) : (f.getName().equals(name) ? f : null);
			if (found != null)
				return found;
		}
		return null;
	}
}
