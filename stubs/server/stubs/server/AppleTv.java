// Stand-in for an Apple TV: advertises itself by mDNS as _airplay._tcp and answers the AirPlay
// requests the app sends (POST /play, PUT /photo, POST /rate, GET and POST /scrub, POST /stop,
// POST /status), keeping the state they set. /play loads the media from its Content-Location
// the way the device does, and takes the duration from it.
package stubs.server;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;

import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Locale;
import java.util.Map;

import javax.jmdns.JmDNS;
import javax.jmdns.ServiceInfo;

public class AppleTv {
	public static final String SERVICE_TYPE = "_airplay._tcp.local.";

	private final HttpServer server;
	private JmDNS mdns;

	/** What the device shows: null, or the media URL being played. */
	private String url;
	private double duration;
	private double position;
	private double rate;
	private long since;
	private byte[] photo;
	private String transition;
	private int photos;

	AppleTv(InetAddress address, int port) throws IOException {
		server = HttpServer.create(new InetSocketAddress(address, port), 0);
		server.createContext("/", x -> {
			try {
				handle(x);
			} catch (RuntimeException e) {
				Http.text(x, 500, e + "\n");
			}
		});
	}

	void start(String name) throws IOException {
		server.start();
		InetSocketAddress a = server.getAddress();
		Map<String, String> txt = new HashMap<>();
		txt.put("deviceid", "58:55:CA:1A:E2:88");
		txt.put("features", "0x77");
		txt.put("model", "AppleTV2,1");
		txt.put("srcvers", "101.28");
		mdns = JmDNS.create(a.getAddress(), name);
		mdns.registerService(ServiceInfo.create(SERVICE_TYPE, name, a.getPort(), 0, 0, txt));
	}

	void stop() throws IOException {
		if (mdns != null) {
			mdns.unregisterAllServices();
			mdns.close();
		}
		server.stop(0);
	}

	public int port() {
		return server.getAddress().getPort();
	}

	/** The media URL being played, or null when stopped or showing a photo. */
	public synchronized String playing() {
		return url;
	}

	public synchronized double rate() {
		return rate;
	}

	public synchronized double position() {
		// The position is worked out from the wall clock: the stored position plus the rate times
		// the seconds since the last change, capped at the duration. For example, 10 s at rate 1,
		// read 5 s later, gives 15 s. Nothing is really played, whereas the device reports its
		// actual playback.
		double p = position + (url == null ? 0 : rate * (System.currentTimeMillis() - since) / 1000.0);
		return duration > 0 ? Math.min(p, duration) : p;
	}

	/** The last photo shown (null after /stop), its transition, and how many were shown. */
	public synchronized byte[] photo() {
		return photo;
	}

	public synchronized String transition() {
		return transition;
	}

	public synchronized int photosShown() {
		return photos;
	}

	private synchronized void handle(HttpExchange x) throws IOException {
		String m = x.getRequestMethod();
		String path = x.getRequestURI().getPath();
		Map<String, String> q = Http.form(x.getRequestURI().getRawQuery());
		byte[] body = Http.body(x);
		if (m.equals("POST") && path.equals("/play")) {
			Map<String, String> p = new HashMap<>();
			for (String line : new String(body, StandardCharsets.UTF_8).split("\n")) {
				int c = line.indexOf(':');
				if (c > 0)
					p.put(line.substring(0, c).trim().toLowerCase(Locale.ROOT), line.substring(c + 1).trim());
			}
			String location = p.get("content-location");
			if (location == null) {
				Http.text(x, 400, "no Content-Location\n");
				return;
			}
			byte[] media;
			try {
				// The whole file is read before /play is answered, where the device streams the
				// media as it plays.
				media = fetch(location);
			} catch (IOException e) {
				Http.text(x, 500, "cannot load " + location + ": " + e.getMessage() + "\n");
				return;
			}
			duration = MediaInfo.of(new URL(location).getPath(), media).durationMs / 1000.0;
			url = location;
			photo = null;
			double start = Double.parseDouble(p.getOrDefault("start-position", "0"));
			// A value of 1 or less is a fraction of the duration, as in AirPlay, so 0.5 of 200 s
			// starts at 100 s. Unlike the device, this also takes a larger value as seconds.
			position = start <= 1 && duration > 0 ? start * duration : start;
			rate = 1;
			since = System.currentTimeMillis();
			Http.text(x, 200, "");
		} else if (m.equals("PUT") && path.equals("/photo")) {
			url = null;
			rate = 0;
			photo = body;
			transition = x.getRequestHeaders().getFirst("X-Apple-Transition");
			photos++;
			Http.text(x, 200, "");
		} else if (m.equals("POST") && path.equals("/rate") && q.containsKey("value")) {
			position = position();
			since = System.currentTimeMillis();
			rate = Double.parseDouble(q.get("value"));
			Http.text(x, 200, "");
		} else if (path.equals("/scrub") && m.equals("GET")) {
			Http.send(x, 200, "text/parameters", String.format(Locale.ROOT, "duration: %f\nposition: %f\n", duration, position())
					.getBytes(StandardCharsets.US_ASCII));
		} else if (path.equals("/scrub") && m.equals("POST") && q.containsKey("position")) {
			position = Double.parseDouble(q.get("position"));
			since = System.currentTimeMillis();
			Http.text(x, 200, "");
		} else if (m.equals("POST") && path.equals("/stop")) {
			url = null;
			photo = null;
			rate = 0;
			position = 0;
			duration = 0;
			Http.text(x, 200, "");
		} else if (m.equals("POST") && path.equals("/status")) {
			Http.text(x, 200, "");
		} else {
			Http.text(x, 404, "");
		}
	}

	private static byte[] fetch(String location) throws IOException {
		HttpURLConnection c = (HttpURLConnection) new URL(location).openConnection();
		c.setConnectTimeout(5000);
		c.setReadTimeout(10000);
		if (c.getResponseCode() != 200)
			throw new IOException("HTTP " + c.getResponseCode());
		try (InputStream in = c.getInputStream()) {
			return in.readAllBytes();
		}
	}
}
