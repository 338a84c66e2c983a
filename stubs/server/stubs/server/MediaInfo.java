// Stand-in support: reads what a media scanner would from the test media files (ID3v2 tags and
// MPEG audio frames of MP3, the movie and track headers of MP4, the frame header of JPEG).
package stubs.server;

import java.nio.ByteBuffer;
import java.nio.charset.StandardCharsets;
import java.util.HashMap;
import java.util.Map;

public class MediaInfo {
	public final Map<String, String> tags = new HashMap<>();
	public long durationMs;
	public int width;
	public int height;

	private static final int[] MP3_KBPS = {0, 32, 40, 48, 56, 64, 80, 96, 112, 128, 160, 192, 224, 256, 320};
	private static final int[] MP3_HZ = {44100, 48000, 32000};

	public static MediaInfo of(String name, byte[] b) {
		MediaInfo m = new MediaInfo();
		String n = name.toLowerCase();
		if (n.endsWith(".mp3"))
			m.mp3(b);
		else if (n.endsWith(".mp4") || n.endsWith(".m4v") || n.endsWith(".mov"))
			m.mp4(b, 0, b.length);
		else if (n.endsWith(".jpg") || n.endsWith(".jpeg"))
			m.jpeg(b);
		return m;
	}

	private void mp3(byte[] b) {
		int p = 0;
		if (b.length > 10 && b[0] == 'I' && b[1] == 'D' && b[2] == '3') {
			int size = (b[6] & 0x7f) << 21 | (b[7] & 0x7f) << 14 | (b[8] & 0x7f) << 7 | (b[9] & 0x7f);
			int q = 10;
			while (q + 10 <= 10 + size && b[q] != 0) {
				String id = new String(b, q, 4, StandardCharsets.ISO_8859_1);
				// Frame sizes are read as plain 32-bit numbers, as ID3v2.3 stores them; ID3v2.4
				// stores them syncsafe, like the tag size above, so this stub does not follow v2.4
				// frame sizes over 127 bytes.
				int len = ByteBuffer.wrap(b, q + 4, 4).getInt();
				if (len > 1 && id.startsWith("T")) {
					boolean utf16 = b[q + 10] == 1;
					String v = new String(b, q + 11, len - 1, utf16 ? StandardCharsets.UTF_16 : StandardCharsets.ISO_8859_1);
					tags.put(id, v.replace("\0", "").trim());
				}
				q += 10 + len;
			}
			p = 10 + size;
		}
		long samples = 0;
		int rate = 0;
		while (p + 4 <= b.length && (b[p] & 0xff) == 0xff && (b[p + 1] & 0xe0) == 0xe0) {
			int kbps = MP3_KBPS[(b[p + 2] >> 4) & 0xf];
			rate = MP3_HZ[(b[p + 2] >> 2) & 0x3];
			int len = 144000 * kbps / rate + ((b[p + 2] >> 1) & 1);
			if (len <= 0)
				break;
			samples += 1152;
			p += len;
		}
		if (rate > 0)
			durationMs = samples * 1000 / rate;
	}

	private void mp4(byte[] b, int from, int to) {
		int p = from;
		while (p + 8 <= to) {
			ByteBuffer bb = ByteBuffer.wrap(b);
			int size = bb.getInt(p);
			String type = new String(b, p + 4, 4, StandardCharsets.ISO_8859_1);
			if (size < 8 || p + size > to)
				return;
			if (type.equals("moov") || type.equals("trak"))
				mp4(b, p + 8, p + size);
			else if (type.equals("mvhd") && b[p + 8] == 0)
				durationMs = bb.getInt(p + 24) * 1000L / Math.max(1, bb.getInt(p + 20));
			else if (type.equals("tkhd") && b[p + 8] == 0 && bb.getInt(p + 84) != 0) {
				width = bb.getInt(p + 84) >>> 16;
				height = bb.getInt(p + 88) >>> 16;
			}
			p += size;
		}
	}

	private void jpeg(byte[] b) {
		int p = 2;
		while (p + 9 < b.length && (b[p] & 0xff) == 0xff) {
			int marker = b[p + 1] & 0xff;
			int len = (b[p + 2] & 0xff) << 8 | (b[p + 3] & 0xff);
			if (marker >= 0xc0 && marker <= 0xc3) {
				height = (b[p + 5] & 0xff) << 8 | (b[p + 6] & 0xff);
				width = (b[p + 7] & 0xff) << 8 | (b[p + 8] & 0xff);
				return;
			}
			p += 2 + len;
		}
	}
}
