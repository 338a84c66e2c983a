package com.rallerex.imspersonal.newsan.facebook;

import com.facebook.model.GraphUser;

import java.util.Arrays;
import java.util.List;

/**
 * The signed-in Facebook user (null when unknown or logged out) and the read permissions the
 * login asks for: friends, photos, videos and the news feed the Facebook channels show.
 */
public class FacebookLoginUtil {

	public static GraphUser user;

	public static final List<String> READ_PERMISSIONS =
			Arrays.asList("user_friends", "user_photos", "user_videos", "read_stream");
}
