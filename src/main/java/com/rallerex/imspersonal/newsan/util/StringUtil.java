package com.rallerex.imspersonal.newsan.util;

import com.rallerex.imspersonal.newsan.AmsApplication;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

public final class StringUtil
{
	public static final boolean hasData(String value)
	{
		return value != null && value.length() > 0;
	}

	public static final String getString(int resId)
	{
		return AmsApplication.getContext().getString(resId);
	}

	/**
	 * Lower-case hex MD5 of the UTF-8 bytes of value.
	 */
	public static final String md5(String value)
	{
		try {
			byte[] digest = MessageDigest.getInstance("MD5").digest(value.getBytes(StandardCharsets.UTF_8));
			StringBuilder sb = new StringBuilder(32);
			for (byte b : digest)
				sb.append(Character.forDigit((b >> 4) & 0xf, 16)).append(Character.forDigit(b & 0xf, 16));
			return sb.toString();
		} catch (NoSuchAlgorithmException e) {
			throw new IllegalStateException(e);
		}
	}

	/**
	 * Compacts a URL for the gateway's u parameter: a leading "http://" is dropped (the gateway
	 * reads a URL without a scheme as http). Other URLs, and null, are returned unchanged.
	 */
	public static final String shorten(String url)
	{
		if (url != null && url.regionMatches(true, 0, "http://", 0, 7))
			return url.substring(7);
		return url;
	}

	/**
	 * Reverses the escaping of the five XML special characters; "&amp;" is replaced last, so
	 * "&amp;lt;" gives "&lt;". Null stays null.
	 */
	public static final String xmlUnescapeSpecialSymbols(String value)
	{
		if (value == null)
			return null;
		return value.replace("&lt;", "<").replace("&gt;", ">").replace("&quot;", "\"")
				.replace("&apos;", "'").replace("&amp;", "&");
	}

	/**
	 * Escapes the five XML special characters, for element values and attribute values.
	 */
	public static final String xmlEscapeSpecialSymbols(String value)
	{
		StringBuilder sb = new StringBuilder(value.length());
		for (int i = 0; i < value.length(); i++) {
			char c = value.charAt(i);
			switch (c) {
			case '&': sb.append("&amp;"); break;
			case '<': sb.append("&lt;"); break;
			case '>': sb.append("&gt;"); break;
			case '"': sb.append("&quot;"); break;
			case '\'': sb.append("&apos;"); break;
			default: sb.append(c);
			}
		}
		return sb.toString();
	}
}
