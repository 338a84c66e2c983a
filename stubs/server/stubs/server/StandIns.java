// Starts the Java stand-ins of the servers and devices the app talks to, all on one address:
// the back end (gateway.example and ims-gw.example :8080, each channel's streaming server from
// channels.json), thumbs.example :80 (data/web; also search suggestions as suggestqueries.google.com),
// www.google.com, www.facebook.com and api.twitter.com :443 (https, with a key pair made at start) and an Apple TV on
// :7000 advertised by mDNS.
// Usage: java stubs.server.StandIns [--prepare] <address> <state dir> [data dir]
// writes <state dir>/hosts (for -Djdk.net.hosts.file) and <state dir>/truststore.p12 (for
// -Djavax.net.ssl.trustStore, password "changeit"), then serves until killed; with --prepare it
// only writes those two files (for a run whose tests start the stand-ins through start()).
package stubs.server;

import com.sun.net.httpserver.HttpHandler;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import org.json.JSONArray;

import java.io.Closeable;
import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.KeyStore;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public final class StandIns implements Closeable {
	public static final String PASSWORD = "changeit";
	public static final int GATEWAY_PORT = 8080;
	public static final int THUMBS_PORT = 80;
	public static final int HTTPS_PORT = 443;
	public static final int AIRPLAY_PORT = 7000;
	public static final String APPLE_TV_NAME = "Test Apple TV";

	private final List<HttpServer> servers = new ArrayList<>();
	private final ExecutorService pool = Executors.newCachedThreadPool();
	private final Gateway gateway;
	private final Google google;
	private final Twitter twitter;
	private final AppleTv appleTv;

	private StandIns(InetAddress address, File data, File state) throws Exception {
		google = new Google(data);
		gateway = new Gateway(data, google);
		twitter = new Twitter(data);
		serve(HttpServer.create(new InetSocketAddress(address, GATEWAY_PORT), 0), "/", gateway::handle);
		for (int port : streamingServers(gateway.channelList()).values())
			if (port != GATEWAY_PORT)
				serve(HttpServer.create(new InetSocketAddress(address, port), 0), "/", gateway::handle);
		File web = new File(data, "web");
		HttpServer thumbs = HttpServer.create(new InetSocketAddress(address, THUMBS_PORT), 0);
		serve(thumbs, "/", x -> Http.files(x, web));
		serve(thumbs, "/complete/search", gateway::suggest);
		HttpsServer https = HttpsServer.create(new InetSocketAddress(address, HTTPS_PORT), 0);
		https.setHttpsConfigurator(new HttpsConfigurator(serverContext(keys(state))));
		serve(https, "/accounts/ClientLogin", google::handle);
		serve(https, "/dialog/oauth", new Facebook(data)::handle);
		serve(https, "/oauth/", twitter::handle);
		serve(https, "/1.1/", twitter::handle);
		appleTv = new AppleTv(address, AIRPLAY_PORT);
		appleTv.start(APPLE_TV_NAME);
	}

	/**
	 * Starts every Java stand-in on address, answering from the data directory; state receives
	 * the generated key pair and trust store. If the run has no trust store set yet, the
	 * generated one becomes javax.net.ssl.trustStore (it must be set before the first https use).
	 */
	public static StandIns start(InetAddress address, File data, File state) throws Exception {
		StandIns s = new StandIns(address, data, state);
		if (System.getProperty("javax.net.ssl.trustStore") == null) {
			System.setProperty("javax.net.ssl.trustStore", new File(state, "truststore.p12").getAbsolutePath());
			System.setProperty("javax.net.ssl.trustStorePassword", PASSWORD);
		}
		return s;
	}

	/**
	 * Starts them on the address gateway.example resolves to, with stubs/server/data and the
	 * state dir target/standins that stubs/server/standins.sh prepared.
	 */
	public static StandIns start() throws Exception {
		return start(InetAddress.getByName("gateway.example"), new File("stubs/server/data"), new File("target/standins"));
	}

	public Gateway gateway() {
		return gateway;
	}

	public Twitter twitter() {
		return twitter;
	}

	public AppleTv appleTv() {
		return appleTv;
	}

	@Override
	public void close() throws IOException {
		appleTv.stop();
		for (HttpServer s : servers)
			s.stop(0);
		pool.shutdownNow();
	}

	private void serve(HttpServer server, String path, HttpHandler h) {
		server.createContext(path, x -> {
			try {
				h.handle(x);
			} catch (IOException | RuntimeException e) {
				Http.text(x, 500, e + "\n");
			}
		});
		if (!servers.contains(server)) {
			server.setExecutor(pool);
			server.start();
			servers.add(server);
		}
	}

	/** host -> port of each channel's streamingServer ("host:port") in channels.json. */
	static Map<String, Integer> streamingServers(JSONArray channels) throws Exception {
		Map<String, Integer> m = new LinkedHashMap<>();
		for (int i = 0; i < channels.length(); i++) {
			String s = channels.getJSONObject(i).optString("streamingServer", "");
			if (s.contains(":"))
				m.put(s.substring(0, s.indexOf(':')), Integer.parseInt(s.substring(s.indexOf(':') + 1)));
		}
		return m;
	}

	/** Writes a hosts file that maps every host name the stand-ins answer for to address. */
	public static void writeHosts(File data, File file, String address) throws Exception {
		Set<String> names = new LinkedHashSet<>(List.of("gateway.example", "ims-gw.example", "thumbs.example", "suggestqueries.google.com", "www.google.com", "www.facebook.com", "api.twitter.com"));
		names.addAll(streamingServers(Gateway.json(data, "channels.json").getJSONArray("channels")).keySet());
		String local = "127.0.0.1 localhost\n::1 localhost ip6-localhost\n";
		File hostname = new File("/etc/hostname");
		if (hostname.isFile())
			local += "127.0.1.1 " + new String(Files.readAllBytes(hostname.toPath()), StandardCharsets.UTF_8).trim() + "\n";
		Files.write(file.toPath(), (local + address + " " + String.join(" ", names) + "\n").getBytes(StandardCharsets.UTF_8));
	}

	/** Makes the https key pair (server.p12) and the trust store that trusts it, once per state dir. */
	static File keys(File state) throws Exception {
		File server = new File(state, "server.p12");
		if (server.isFile())
			return server;
		state.mkdirs();
		File crt = new File(state, "server.crt");
		File trust = new File(state, "truststore.p12");
		keytool("-genkeypair", "-alias", "standins", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
				"-dname", "CN=stand-ins", "-ext", "SAN=dns:www.google.com,dns:www.facebook.com,dns:api.twitter.com",
				"-storetype", "PKCS12", "-keystore", server.getPath(), "-storepass", PASSWORD);
		keytool("-exportcert", "-rfc", "-alias", "standins", "-file", crt.getPath(), "-keystore", server.getPath(), "-storepass", PASSWORD);
		trust.delete();
		keytool("-importcert", "-noprompt", "-alias", "standins", "-file", crt.getPath(),
				"-storetype", "PKCS12", "-keystore", trust.getPath(), "-storepass", PASSWORD);
		return server;
	}

	private static void keytool(String... args) throws Exception {
		List<String> cmd = new ArrayList<>();
		cmd.add(System.getProperty("java.home") + "/bin/keytool");
		cmd.addAll(List.of(args));
		Process p = new ProcessBuilder(cmd).redirectErrorStream(true).start();
		String out = new String(p.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
		if (p.waitFor() != 0)
			throw new IOException("keytool failed: " + out);
	}

	private static SSLContext serverContext(File keyStore) throws Exception {
		KeyStore ks = KeyStore.getInstance("PKCS12");
		try (InputStream in = new FileInputStream(keyStore)) {
			ks.load(in, PASSWORD.toCharArray());
		}
		KeyManagerFactory kmf = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
		kmf.init(ks, PASSWORD.toCharArray());
		SSLContext ctx = SSLContext.getInstance("TLS");
		ctx.init(kmf.getKeyManagers(), null, null);
		return ctx;
	}

	public static void main(String[] args) throws Exception {
		boolean prepare = args.length > 0 && args[0].equals("--prepare");
		if (prepare)
			args = java.util.Arrays.copyOfRange(args, 1, args.length);
		if (args.length < 2) {
			System.err.println("usage: StandIns [--prepare] <address> <state dir> [data dir]");
			System.exit(2);
		}
		File state = new File(args[1]);
		File data = new File(args.length > 2 ? args[2] : "stubs/server/data");
		state.mkdirs();
		writeHosts(data, new File(state, "hosts"), args[0]);
		if (prepare) {
			keys(state);
			return;
		}
		StandIns s = start(InetAddress.getByName(args[0]), data, state);
		Runtime.getRuntime().addShutdownHook(new Thread(() -> {
			try {
				s.close();
			} catch (IOException ignored) {
			}
		}));
		System.out.println("stand-ins ready on " + args[0]);
		Thread.currentThread().join();
	}
}
