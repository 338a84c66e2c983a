package com.rallerex.imspersonal.newsan.util;

import com.rallerex.imspersonal.newsan.AmsConstants;
import com.rallerex.imspersonal.newsan.data.Channel;
import com.rallerex.imspersonal.newsan.service.remote.FeedItem;

import java.lang.reflect.Field;
import java.lang.reflect.Modifier;

import org.json.JSONException;
import org.json.JSONObject;

public class JSONUtils {

	/**
	 * Sets each field of the item whose name is a key of json; null values and unknown keys are
	 * skipped. The item is valid when it has what the channel builds its URL from: the id for
	 * "yt" (played as id.mp4), the url otherwise.
	 */
	public static void populate(FeedItem item, JSONObject json, Channel channel) throws JSONException {
		for (Field f : FeedItem.class.getDeclaredFields()) {
			String key = f.getName();
			if (Modifier.isStatic(f.getModifiers()) || !json.has(key) || json.isNull(key)) {
				continue;
			}
			Class<?> type = f.getType();
			Object value;
			if (type == int.class) {
				value = json.getInt(key);
			} else if (type == long.class) {
				value = json.getLong(key);
			} else if (type == double.class) {
				value = json.getDouble(key);
			} else if (type == boolean.class) {
				value = json.getBoolean(key);
			} else {
				value = json.getString(key);
			}
			try {
				f.setAccessible(true);
				f.set(item, value);
			} catch (IllegalAccessException e) {
				throw new JSONException(e.toString());
			}
		}
		item.setValid(AmsConstants.Channels.YOUTUBE.equals(channel.getCode()) ? item.getId() != null : item.getUrl() != null);
	}
}
