// Stand-in for Google's ClientLogin (https://www.google.com/accounts/ClientLogin), the sign-in
// that the Picasa login uses: issues an Auth token for the accounts in google.json and refuses
// any other; the back end stand-in accepts those tokens for the account's Picasa albums.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;
import java.util.UUID;
import java.util.concurrent.ConcurrentHashMap;

public class Google {
	private final JSONArray accounts;
	private final Map<String, JSONObject> tokens = new ConcurrentHashMap<>();

	Google(File data) throws IOException, JSONException {
		accounts = Gateway.json(data, "google.json").getJSONArray("accounts");
	}

	/** The account an issued Auth token belongs to, or null. */
	JSONObject account(String token) {
		return tokens.get(token);
	}

	void handle(HttpExchange x) throws IOException {
		if (!x.getRequestMethod().equals("POST")) {
			Http.text(x, 405, "Error=BadRequest\n");
			return;
		}
		Map<String, String> f = Http.form(new String(Http.body(x), StandardCharsets.UTF_8));
		try {
			for (int i = 0; i < accounts.length(); i++) {
				JSONObject a = accounts.getJSONObject(i);
				if (a.getString("email").equalsIgnoreCase(f.getOrDefault("Email", ""))
						&& a.getString("password").equals(f.get("Passwd"))
						&& a.getString("service").equals(f.get("service"))) {
					String auth = UUID.randomUUID().toString().replace("-", "");
					tokens.put(auth, a);
					Http.text(x, 200, "SID=" + UUID.randomUUID() + "\nLSID=" + UUID.randomUUID() + "\nAuth=" + auth + "\n");
					return;
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		Http.text(x, 403, "Error=BadAuthentication\n");
	}
}
