/*
 * Sends commands to an Apple TV over one socket that is kept open between calls. sendCommand turns
 * every outcome, including failures, into a DeviceResponse, and exchange does the actual work.
 * exchange writes the request text, then streams any body bytes still owed from the command's
 * buffer, and reads back a status line, headers and a body of exactly Content-Length bytes. The
 * socket and its input stream are shared state: exchange opens them lazily, and close drops them.
 */
package com.rallerex.imspersonal.newsan.airplay;

import com.rallerex.imspersonal.newsan.airplay.command.DeviceCommand;

import java.io.BufferedInputStream;
import java.io.ByteArrayOutputStream;
import java.io.EOFException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.Socket;
import java.net.SocketTimeoutException;
import java.util.HashMap;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A persistent HTTP/1.1 connection to an Apple TV. Commands are sent one at a time.
 */
public class DeviceConnection {

	private static final int TIMEOUT = 15 * 1000;
	/**
	 * Multiline and case-insensitive, so it matches a header on any line; contentLength takes the
	 * first match.
	 */
	private static final Pattern CONTENT_LENGTH = Pattern.compile("(?im)^Content-Length:\\s*(\\d+)");

	private AppleTV tv;
	private Socket socket;
	private InputStream in;

	DeviceConnection(AppleTV tv) {
		this.tv = tv;
	}

	/**
	 * Writes the command's request, then the bytes of its buffer that its Content-Length still
	 * announces, and reads the answer. A connection the device has closed since the last command
	 * is reopened once. Never null: a failure gives code -1 with the error as message.
	 */
	public synchronized DeviceResponse sendCommand(DeviceCommand command) {
		// Taken before exchange, which sets socket. Only a socket left open by an earlier command
		// gets a retry.
		boolean reused = socket != null;
		try {
			try {
				return exchange(command);
			} catch (SocketTimeoutException e) {
				// A timeout goes to the outer catch without a retry, so the command is not written
				// a second time.
				throw e;
			} catch (IOException e) {
				if (!reused) {
					throw e;
				}
				// Clearing socket makes the retried exchange connect anew.
				close();
				return exchange(command);
			}
		} catch (Exception e) {
			// Dropping the socket makes the next command reconnect instead of reading a broken
			// stream.
			close();
			return new DeviceResponse(-1, e.toString(), new HashMap<String, String>());
		}
	}

	private DeviceResponse exchange(DeviceCommand command) throws IOException {
		if (socket == null) {
			socket = new Socket();
			socket.connect(new InetSocketAddress(tv.getInetAddress(), tv.getPort()), TIMEOUT);
			socket.setSoTimeout(TIMEOUT);
			in = new BufferedInputStream(socket.getInputStream());
		}
		String request = command.getCommandString(tv);
		OutputStream out = socket.getOutputStream();
		out.write(request.getBytes("UTF-8"));
		int headerEnd = request.indexOf("\r\n\r\n") + 4;
		// Example: Content-Length 5000 with 20 body bytes already in the string leaves 4980 bytes
		// to take from the buffer.
		long remaining = contentLength(request.substring(0, headerEnd))
				- request.substring(headerEnd).getBytes("UTF-8").length;
		InputStream buffer = remaining > 0 ? command.getBuffer() : null;
		if (buffer != null) {
			try {
				byte[] b = new byte[8192];
				int read;
				// Each read is capped at remaining, so no more than the announced length is
				// written. A buffer that ends early ends the loop.
				while (remaining > 0 && (read = buffer.read(b, 0, (int) Math.min(b.length, remaining))) != -1) {
					out.write(b, 0, read);
					remaining -= read;
				}
			} finally {
				buffer.close();
			}
		}
		out.flush();

		String status = readLine();
		// The limit of 3 keeps a reason phrase with spaces whole, e.g. "HTTP/1.1 404 Not Found"
		// gives message "Not Found".
		String[] parts = status.split(" ", 3);
		if (parts.length < 2 || !parts[0].startsWith("HTTP/")) {
			throw new IOException("Bad status line: " + status);
		}
		StringBuilder headers = new StringBuilder();
		for (String line = readLine(); line.length() > 0; line = readLine()) {
			headers.append(line).append('\n');
		}
		// Reading exactly this many bytes, and 0 without the header, leaves the stream at the
		// start of the next response.
		byte[] body = new byte[(int) contentLength(headers.toString())];
		for (int n = 0, read; n < body.length; n += read) {
			if ((read = in.read(body, n, body.length - n)) == -1) {
				throw new EOFException();
			}
		}
		Map<String, String> params = new HashMap<String, String>();
		for (String line : new String(body, "UTF-8").split("\n")) {
			int colon = line.indexOf(':');
			if (colon > 0) {
				params.put(line.substring(0, colon).trim(), line.substring(colon + 1).trim());
			}
		}
		return new DeviceResponse(Integer.parseInt(parts[1]), parts.length > 2 ? parts[2] : "", params);
	}

	private static long contentLength(String headers) {
		Matcher m = CONTENT_LENGTH.matcher(headers);
		return m.find() ? Long.parseLong(m.group(1)) : 0;
	}

	private String readLine() throws IOException {
		ByteArrayOutputStream line = new ByteArrayOutputStream();
		int c;
		// Reads byte by byte from the buffered stream, so the bytes after the line stay there for
		// the body read.
		while ((c = in.read()) != '\n') {
			if (c == -1) {
				throw new EOFException();
			}
			line.write(c);
		}
		String s = line.toString("ISO-8859-1");
		return s.endsWith("\r") ? s.substring(0, s.length() - 1) : s;
	}

	private void close() {
		try {
			if (socket != null) {
				socket.close();
			}
		} catch (IOException e) {
		}
		// in is not cleared, but exchange replaces it whenever it opens a new socket.
		socket = null;
	}
}
