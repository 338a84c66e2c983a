// Stand-in for Twitter's API as twitter4j reaches it (https://api.twitter.com): OAuth request
// token, sign-in page, access token, and status updates, which it keeps. The consumer keys it
// accepts are in twitter.json; the sign-in page authorises that file's user at once.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Date;
import java.util.HashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Twitter {
	private final JSONObject conf;
	/** request token -> callback, then "verified:" + verifier once signed in */
	private final Map<String, String> requestTokens = new ConcurrentHashMap<>();
	private final Map<String, String> accessTokens = new ConcurrentHashMap<>();
	private final List<String> statuses = Collections.synchronizedList(new ArrayList<>());

	Twitter(File data) throws IOException, JSONException {
		conf = Gateway.json(data, "twitter.json");
	}

	/** Status texts posted so far. */
	public List<String> statuses() {
		synchronized (statuses) {
			return new ArrayList<>(statuses);
		}
	}

	private static Map<String, String> oauth(HttpExchange x) {
		Map<String, String> m = new HashMap<>();
		String h = x.getRequestHeaders().getFirst("Authorization");
		if (h != null && h.startsWith("OAuth "))
			for (String part : h.substring(6).split(",")) {
				String[] kv = part.trim().split("=", 2);
				if (kv.length == 2)
					m.put(kv[0], URLDecoder.decode(kv[1].replace("\"", ""), StandardCharsets.UTF_8));
			}
		return m;
	}

	void handle(HttpExchange x) throws IOException {
		String path = x.getRequestURI().getPath();
		Map<String, String> o = oauth(x);
		try {
			if (path.equals("/oauth/authenticate") || path.equals("/oauth/authorize")) {
				String token = Http.form(x.getRequestURI().getRawQuery()).get("oauth_token");
				String callback = token == null ? null : requestTokens.get(token);
				if (callback == null || callback.startsWith("verified:")) {
					Http.text(x, 404, "unknown request token\n");
					return;
				}
				String verifier = UUID.randomUUID().toString().substring(0, 8);
				requestTokens.put(token, "verified:" + verifier);
				Http.redirect(x, callback + (callback.contains("?") ? "&" : "?") + "oauth_token=" + token + "&oauth_verifier=" + verifier);
				return;
			}
			if (!conf.getString("consumerKey").equals(o.get("oauth_consumer_key"))) {
				Http.text(x, 401, "{\"errors\":[{\"code\":32,\"message\":\"Could not authenticate you.\"}]}");
				return;
			}
			if (path.equals("/oauth/request_token")) {
				String token = UUID.randomUUID().toString().replace("-", "");
				String callback = o.get("oauth_callback");
				if (callback == null)
					callback = Http.form(new String(Http.body(x), StandardCharsets.UTF_8)).getOrDefault("oauth_callback", "oob");
				requestTokens.put(token, callback);
				Http.text(x, 200, "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID().toString().replace("-", "")
						+ "&oauth_callback_confirmed=true");
			} else if (path.equals("/oauth/access_token")) {
				String key = o.getOrDefault("oauth_token", "");
				String verifier = o.containsKey("oauth_verifier") ? o.get("oauth_verifier")
						: Http.form(new String(Http.body(x), StandardCharsets.UTF_8)).get("oauth_verifier");
				if (!("verified:" + verifier).equals(requestTokens.get(key))) {
					Http.text(x, 401, "Invalid request token.");
					return;
				}
				requestTokens.remove(key);
				String token = conf.getLong("userId") + "-" + UUID.randomUUID().toString().replace("-", "");
				accessTokens.put(token, token);
				Http.text(x, 200, "oauth_token=" + token + "&oauth_token_secret=" + UUID.randomUUID().toString().replace("-", "")
						+ "&user_id=" + conf.getLong("userId") + "&screen_name=" + conf.getString("screenName"));
			} else if (path.equals("/1.1/statuses/update.json")) {
				if (!accessTokens.containsKey(o.getOrDefault("oauth_token", ""))) {
					Http.text(x, 401, "{\"errors\":[{\"code\":89,\"message\":\"Invalid or expired token.\"}]}");
					return;
				}
				Map<String, String> f = Http.form(new String(Http.body(x), StandardCharsets.UTF_8));
				String text = f.getOrDefault("status", Http.form(x.getRequestURI().getRawQuery()).get("status"));
				if (text == null || text.isEmpty()) {
					Http.text(x, 403, "{\"errors\":[{\"code\":170,\"message\":\"Missing required parameter: status.\"}]}");
					return;
				}
				// Any non-empty text is kept, including a repeat of an earlier status or one over
				// the length limit, where Twitter answers with an error (code 187 for a
				// duplicate).
				statuses.add(text);
				String now = new SimpleDateFormat("EEE MMM dd HH:mm:ss Z yyyy", Locale.ENGLISH).format(new Date());
				JSONObject user = new JSONObject().put("id", conf.getLong("userId")).put("id_str", String.valueOf(conf.getLong("userId")))
						.put("name", conf.getString("name")).put("screen_name", conf.getString("screenName")).put("created_at", now);
				// The status id is the number of statuses kept so far, so 1, 2, 3 in posting
				// order, unlike Twitter's large unique ids.
				JSONObject status = new JSONObject().put("id", statuses.size()).put("id_str", String.valueOf(statuses.size()))
						.put("text", text).put("created_at", now).put("user", user);
				Http.send(x, 200, "application/json;charset=utf-8", status.toString().getBytes(StandardCharsets.UTF_8));
			} else {
				Http.text(x, 404, "{\"errors\":[{\"code\":34,\"message\":\"Sorry, that page does not exist.\"}]}");
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
	}
}
