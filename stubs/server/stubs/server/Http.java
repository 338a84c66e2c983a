// Stand-in support: small HTTP helpers shared by the server stand-ins (not a stand-in itself).
package stubs.server;

import com.sun.net.httpserver.HttpExchange;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.LinkedHashMap;
import java.util.Map;

final class Http {
	private Http() {
	}

	static byte[] body(HttpExchange x) throws IOException {
		InputStream in = x.getRequestBody();
		ByteArrayOutputStream out = new ByteArrayOutputStream();
		in.transferTo(out);
		return out.toByteArray();
	}

	/** Parses "a=1&b=2" (a query string or a form body), URL-decoded. */
	static Map<String, String> form(String s) {
		Map<String, String> m = new LinkedHashMap<>();
		if (s == null || s.isEmpty())
			return m;
		for (String pair : s.split("&")) {
			int eq = pair.indexOf('=');
			String k = eq < 0 ? pair : pair.substring(0, eq);
			String v = eq < 0 ? "" : pair.substring(eq + 1);
			m.put(URLDecoder.decode(k, StandardCharsets.UTF_8), URLDecoder.decode(v, StandardCharsets.UTF_8));
		}
		return m;
	}

	static void send(HttpExchange x, int status, String type, byte[] data) throws IOException {
		if (type != null)
			x.getResponseHeaders().set("Content-Type", type);
		boolean head = x.getRequestMethod().equals("HEAD");
		if (head && data != null)
			x.getResponseHeaders().set("Content-Length", String.valueOf(data.length));
		x.sendResponseHeaders(status, head || data == null || data.length == 0 ? -1 : data.length);
		if (!head && data != null && data.length > 0) {
			OutputStream out = x.getResponseBody();
			out.write(data);
		}
		x.close();
	}

	static void text(HttpExchange x, int status, String text) throws IOException {
		send(x, status, "text/plain; charset=UTF-8", text.getBytes(StandardCharsets.UTF_8));
	}

	static void redirect(HttpExchange x, String location) throws IOException {
		x.getResponseHeaders().set("Location", location);
		send(x, 302, null, null);
	}

	static String mimeType(String name) {
		String n = name.toLowerCase();
		if (n.endsWith(".jpg") || n.endsWith(".jpeg"))
			return "image/jpeg";
		if (n.endsWith(".png"))
			return "image/png";
		if (n.endsWith(".mp3"))
			return "audio/mpeg";
		if (n.endsWith(".mp4"))
			return "video/mp4";
		if (n.endsWith(".mpg"))
			return "video/mpeg";
		return "application/octet-stream";
	}

	/** Sends a file's bytes, honouring a single "Range: bytes=a-b" request. */
	static void file(HttpExchange x, File f, String type) throws IOException {
		byte[] all = Files.readAllBytes(f.toPath());
		String range = x.getRequestHeaders().getFirst("Range");
		x.getResponseHeaders().set("Accept-Ranges", "bytes");
		// Only one "bytes=a-b" range is honoured, with no multi-range reply; a suffix range
		// "bytes=-500" on a 2000-byte file gives from 1500 and to 1999, answered 206 with
		// Content-Range "bytes 1500-1999/2000", while a start past the end, as "bytes=2500-",
		// makes from exceed to and gets 416.
		if (range != null && range.startsWith("bytes=") && all.length > 0) {
			String[] r = range.substring(6).split("-", 2);
			int from = r[0].isEmpty() ? Math.max(0, all.length - Integer.parseInt(r[1])) : Integer.parseInt(r[0]);
			int to = r[0].isEmpty() || r[1].isEmpty() ? all.length - 1 : Math.min(all.length - 1, Integer.parseInt(r[1]));
			if (from > to) {
				x.getResponseHeaders().set("Content-Range", "bytes */" + all.length);
				send(x, 416, null, null);
				return;
			}
			x.getResponseHeaders().set("Content-Range", "bytes " + from + "-" + to + "/" + all.length);
			byte[] part = new byte[to - from + 1];
			System.arraycopy(all, from, part, 0, part.length);
			send(x, 206, type, part);
			return;
		}
		send(x, 200, type, all);
	}

	/** Serves the files under root by request path (GET and HEAD). */
	static void files(HttpExchange x, File root) throws IOException {
		String path = x.getRequestURI().getPath();
		File f = new File(root, path).getCanonicalFile();
		if (!f.getPath().startsWith(root.getCanonicalPath() + File.separator) || !f.isFile()) {
			text(x, 404, "not found\n");
			return;
		}
		file(x, f, mimeType(f.getName()));
	}
}
