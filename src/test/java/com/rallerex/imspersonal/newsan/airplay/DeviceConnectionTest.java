/*
 * Checks DeviceConnection against a minimal HTTP/1.1 server on a loopback port, run on a daemon
 * thread. The server records each request head and body, in order, in heads and bodies and counts
 * accepted sockets in connections. The tests compare those records with the commands sent through
 * a connection from DeviceConnectionService.getConnection. They cover the wire form of commands,
 * reuse of one socket across commands, a reopened socket after the peer closes, and failures
 * returned as DeviceResponse values rather than thrown.
 */
package com.rallerex.imspersonal.newsan.airplay;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;

import android.app.Application;

import com.rallerex.imspersonal.newsan.airplay.command.DeviceCommand;
import com.rallerex.imspersonal.newsan.airplay.command.PlayCommand;
import com.rallerex.imspersonal.newsan.airplay.command.RateCommand;
import com.rallerex.imspersonal.newsan.airplay.command.ScrubCommand;
import com.rallerex.imspersonal.newsan.airplay.command.StopCommand;

import java.io.BufferedInputStream;
import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.atomic.AtomicInteger;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

@RunWith(RobolectricTestRunner.class)
@Config(application = Application.class)
public class DeviceConnectionTest {

	/**
	 * Case-sensitive; a request head without this header is read with an empty body.
	 */
	private static final Pattern LENGTH = Pattern.compile("Content-Length: (\\d+)");

	private InetAddress loopback;
	private ServerSocket server;
	/**
	 * Written by the server thread and read by the test thread, hence copy-on-write lists.
	 */
	private final List<String> heads = new CopyOnWriteArrayList<String>();
	private final List<String> bodies = new CopyOnWriteArrayList<String>();
	private final AtomicInteger connections = new AtomicInteger();
	/**
	 * Volatile because the test thread sets it while the server thread reads it per request.
	 */
	private volatile boolean closeAfterAnswer;

	/** A loopback Apple TV: GET /scrub gives the position, /rate fails, the rest is OK. */
	@Before
	public void startAppleTV() throws IOException {
		loopback = InetAddress.getByName("127.0.0.1");
		// Port 0 lets the system pick a free port; backlog 5; bound to loopback only.
		server = new ServerSocket(0, 5, loopback);
		Thread t = new Thread() {
			public void run() {
				try {
					// accept throws once stopAppleTV closes the socket, which ends the loop. An
					// IOException inside one connection is swallowed so the next one is still
					// served.
					while (true) {
						Socket s = server.accept();
						connections.incrementAndGet();
						try {
							serve(s);
						} catch (IOException e) {
						}
					}
				} catch (IOException e) {
				}
			}
		};
		// A daemon thread does not keep the JVM alive if accept is still blocked.
		t.setDaemon(true);
		t.start();
	}

	/**
	 * Answers requests on one socket until end of stream, so a client that reuses the socket is
	 * counted as one connection.
	 */
	private void serve(Socket s) throws IOException {
		InputStream in = new BufferedInputStream(s.getInputStream());
		while (true) {
			ByteArrayOutputStream head = new ByteArrayOutputStream();
			// Reads one byte at a time up to the blank line, leaving the body bytes unread in the
			// stream.
			while (!head.toString("UTF-8").endsWith("\r\n\r\n")) {
				int c = in.read();
				if (c == -1) {
					return;
				}
				head.write(c);
			}
			Matcher m = LENGTH.matcher(head.toString("UTF-8"));
			// The body length comes from the head, e.g. "Content-Length: 5" gives a 5-byte array,
			// and 0 when the header is absent.
			byte[] body = new byte[m.find() ? Integer.parseInt(m.group(1)) : 0];
			for (int n = 0; n < body.length; n += in.read(body, n, body.length - n));
			heads.add(head.toString("UTF-8"));
			bodies.add(new String(body, "UTF-8"));
			// Only GET /scrub gets content, as "key: value" lines; the test reads them back as 14
			// and 83 after intValue.
			String content = head.toString("UTF-8").startsWith("GET /scrub ") ? "duration: 83.124794\nposition: 14.467000\n" : "";
			// Any head containing " /rate" gets a 500 so failure handling can be checked.
			String status = head.toString("UTF-8").contains(" /rate") ? "500 Internal Server Error" : "200 OK";
			s.getOutputStream().write(("HTTP/1.1 " + status + "\r\nContent-Type: text/parameters\r\nContent-Length: "
					+ content.length() + "\r\n\r\n" + content).getBytes("UTF-8"));
			if (closeAfterAnswer) {
				s.close();
				return;
			}
		}
	}

	@After
	public void stopAppleTV() throws IOException {
		server.close();
	}

	private DeviceConnection connection() {
		return DeviceConnectionService.getConnection(new AppleTV("TV", loopback, server.getLocalPort()));
	}

	@Test
	public void playThenPositionOverOneConnection() {
		DeviceConnection c = connection();
		// PlayCommand must send its URL and start position as Content-Location and Start-Position
		// lines, with Content-Length matching that body.
		assertEquals(200, c.sendCommand(new PlayCommand("http://127.0.0.1:9/a.mp4", 0.0)).getResponseCode());
		String body = "Content-Location: http://127.0.0.1:9/a.mp4\nStart-Position: 0.0\n";
		assertTrue(heads.get(0).startsWith("POST /play HTTP/1.1\r\n"));
		assertTrue(heads.get(0).contains("Content-Length: " + body.length() + "\r\n"));
		assertTrue(heads.get(0).contains("Host: 127.0.0.1:" + server.getLocalPort() + "\r\n"));
		assertEquals(body, bodies.get(0));

		DeviceResponse r = c.sendCommand(new ScrubCommand());
		assertEquals(200, r.getResponseCode());
		assertEquals(14, Float.valueOf(r.getContentParameterMap().get("position")).intValue());
		assertEquals(83, Float.valueOf(r.getContentParameterMap().get("duration")).intValue());
		// Both commands went over the single accepted socket.
		assertEquals(1, connections.get());
	}

	/**
	 * The head announces length bytes while the buffer holds 8, so the connection must send only
	 * length of them: put(5) sends "12345" and put(0) nothing.
	 */
	private static DeviceCommand put(final int length) {
		return new DeviceCommand() {
			public String getCommandString(AppleTV tv) {
				return "PUT /photo HTTP/1.1\r\nContent-Length: " + length + "\r\n\r\n";
			}

			public InputStream getBuffer() {
				return new ByteArrayInputStream("12345678".getBytes());
			}
		};
	}

	@Test
	public void theBufferFollowsTheHeadersAsFarAsContentLengthAnnounces() {
		DeviceConnection c = connection();
		assertEquals(200, c.sendCommand(put(5)).getResponseCode());
		assertEquals(200, c.sendCommand(put(0)).getResponseCode());
		assertEquals(200, c.sendCommand(new StopCommand()).getResponseCode());
		assertEquals("12345", bodies.get(0));
		assertEquals("", bodies.get(1));
		// Surplus buffer bytes would have been parsed as the start of the next head; a clean POST
		// /stop head shows none were sent.
		assertTrue(heads.get(2).startsWith("POST /stop HTTP/1.1\r\n"));
	}

	@Test
	public void failuresComeBackAsResponses() throws IOException {
		// Each answer is followed by closing the socket.
		closeAfterAnswer = true;
		DeviceConnection c = connection();
		DeviceResponse r = c.sendCommand(new RateCommand("0.000000"));
		assertEquals(500, r.getResponseCode());
		assertEquals("Internal Server Error", r.getResponseMessage());
		// the device closed the connection: the next command reopens it
		assertEquals(200, c.sendCommand(new StopCommand()).getResponseCode());
		// One socket for the failed rate and a second one opened for stop.
		assertEquals(2, connections.get());

		// Binding and then closing gives a port with no listener, so connecting is refused; that
		// comes back as code -1 with a message and an empty parameter map.
		ServerSocket closed = new ServerSocket(0, 1, loopback);
		closed.close();
		r = DeviceConnectionService.getConnection(new AppleTV("TV", loopback, closed.getLocalPort())).sendCommand(new StopCommand());
		assertEquals(-1, r.getResponseCode());
		assertNotNull(r.getResponseMessage());
		assertTrue(r.getContentParameterMap().isEmpty());
	}
}
