package com.rallerex.imspersonal.newsan.util;

import android.content.Context;
import android.content.res.AssetManager;

import java.io.IOException;
import java.io.InputStream;

/**
 * Util class to return the contents of asset files as jave objects.
 * 
 */
public class ResourceUtil {
	/**
	 * Reads an asset file contents to a byte array.
	 * 
	 * @param appContext
	 * @param resourceName
	 * @return byte[]
	 * @throws IOException
	 */
	public static byte[] byteContentsOfAsset(final Context appContext, final String resourceName) throws IOException {
		final AssetManager assetManager = appContext.getResources().getAssets();
		// An asset name that cannot be opened throws IOException to the caller. The whole asset is
		// read into memory at once.
		final InputStream in = assetManager.open(resourceName);
		final byte byteContents[] = IOUtils.readStreamAsByte(in);
		in.close();
		return byteContents;
	}//byteContentsOfAsset();

}//ResourceUtil.java
