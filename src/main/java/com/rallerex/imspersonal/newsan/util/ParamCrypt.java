package com.rallerex.imspersonal.newsan.util;

import java.io.ByteArrayInputStream;
import java.io.IOException;
import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;
import java.util.Properties;
import java.util.TreeSet;
import java.util.zip.GZIPInputStream;

import android.util.Base64;

/**
 * Codec of the gateway protocol. Requests carry their parameters as one path segment: the entries
 * as "key=value" pairs (URL-encoded, sorted by key, joined by '&'), in URL-safe Base64 without
 * padding, so the segment holds only letters, digits, '-' and '_'. Responses asked for with
 * Accept-Encoding gzip come back gzipped.
 */
public class ParamCrypt {

	private static final ParamCrypt INSTANCE = new ParamCrypt();

	public static ParamCrypt getInstance() {
		return INSTANCE;
	}

	public static String encrypt(Properties params) {
		StringBuilder query = new StringBuilder();
		try {
			for (String key : new TreeSet<String>(params.stringPropertyNames())) {
				if (query.length() > 0)
					query.append('&');
				query.append(URLEncoder.encode(key, "UTF-8")).append('=')
						.append(URLEncoder.encode(params.getProperty(key), "UTF-8"));
			}
			return Base64.encodeToString(query.toString().getBytes("UTF-8"),
					Base64.URL_SAFE | Base64.NO_PADDING | Base64.NO_WRAP);
		} catch (UnsupportedEncodingException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Unzips a gzip body; any other bytes are returned as they are.
	 */
	public byte[] decompress(byte[] data) throws IOException {
		if (data.length < 2 || (data[0] & 0xff) != 0x1f || (data[1] & 0xff) != 0x8b)
			return data;
		return IOUtils.readStreamAsByte(new GZIPInputStream(new ByteArrayInputStream(data)));
	}
}
