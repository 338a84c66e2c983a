// Stand-in for Facebook's sign-in dialog (https://www.facebook.com/dialog/oauth), which the Facebook
// SDK stand-in's LoginActivity posts its form to: answers the access token, id and name of the
// account in facebook.json whose email and password are sent, and refuses any other. The back end
// stand-in accepts exactly those tokens.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import java.io.File;
import java.io.IOException;
import java.nio.charset.StandardCharsets;
import java.util.Map;

public class Facebook {
	private final JSONArray accounts;

	Facebook(File data) throws IOException, JSONException {
		accounts = Gateway.json(data, "facebook.json").getJSONArray("accounts");
	}

	void handle(HttpExchange x) throws IOException {
		if (!x.getRequestMethod().equals("POST")) {
			Http.text(x, 405, "{\"error\": \"POST only\"}\n");
			return;
		}
		Map<String, String> f = Http.form(new String(Http.body(x), StandardCharsets.UTF_8));
		try {
			for (int i = 0; i < accounts.length(); i++) {
				JSONObject a = accounts.getJSONObject(i);
				if (a.getString("email").equalsIgnoreCase(f.getOrDefault("email", "")) && a.getString("password").equals(f.get("pass"))) {
					JSONObject answer = new JSONObject().put("access_token", a.getString("token")).put("id", a.getString("id")).put("name", a.getString("name"));
					Http.send(x, 200, "application/json; charset=UTF-8", answer.toString().getBytes(StandardCharsets.UTF_8));
					return;
				}
			}
		} catch (JSONException e) {
			throw new IOException(e);
		}
		Http.text(x, 403, "{\"error\": \"wrong email or password\"}\n");
	}
}
