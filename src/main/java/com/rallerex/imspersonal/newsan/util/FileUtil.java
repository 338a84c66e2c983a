/*
 * Loads whole files or streams into byte arrays, classifies file names by extension, and builds
 * cache directory paths under a fixed root. The path and File overloads open a stream and delegate
 * to the InputStream overload. Every loader logs failures through Debug and returns an empty array
 * instead of throwing.
 */
package com.rallerex.imspersonal.newsan.util;

import java.io.ByteArrayOutputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.InputStream;

public final class FileUtil
{
	public static final byte[] load(String fileName)
	{
		try{
			FileInputStream fin = new FileInputStream(fileName);
			return load(fin);
		}catch (Exception e) {
			Debug.warning(e);
		}
		
		return new byte[0];
	}
	
	public static final byte[] load(File file)
	{
		try{
			FileInputStream fin = new FileInputStream(file);
			return load(fin);
		}catch (Exception e) {
			Debug.warning(e);
		}
		
		return new byte[0];
	}
	
	/**
	 * An empty stream and a read failure both produce an empty array, so callers cannot tell them
	 * apart.
	 */
	public static final byte[] load(InputStream fin)
	{
		try{
			ByteArrayOutputStream bout = new ByteArrayOutputStream();
			byte[] b = new byte[4096];
			int read;
			while((read = fin.read(b)) != -1){
				bout.write(b, 0, read);
			}
			fin.close();
			return bout.toByteArray();
		}catch (Exception e) {
			Debug.warning(e);
		}
		
		return new byte[0];
	}
	
	/**
	 * The name is lower-cased before comparison but the suffixes are not, so suffixes must be
	 * given in lower case; "Photo.JPG" then matches "jpg". Returns false whenever
	 * StringUtil.hasData rejects the name.
	 */
	public static final boolean isNonEmptyFileNameEndingWith(String fileName, String[] fileNameExtensions) {
		boolean result = false;
		
		if (StringUtil.hasData(fileName)) {
			for (String suffix : fileNameExtensions) {
				if (fileName.toLowerCase().endsWith(suffix)) {
					return true;
				}
			}
		}
		
		return result;
	}
	
	public static final boolean isXMLFile(String fileName) {
		return isNonEmptyFileNameEndingWith(fileName, new String[] {
			"xml",
		});
	}
	
	public static final boolean isJPGImageFile(String fileName) {
		return isNonEmptyFileNameEndingWith(fileName, new String[] {
			"jpg", "jpeg",
		});
	}
	
	public static final boolean isPNGImageFile(String fileName) {
		return isNonEmptyFileNameEndingWith(fileName, new String[] {
			"png",
		});
	}

	public static String getCacheDir() {
		return "/sdcard/.aMediaShare/.cache/";
	}
	
	/**
	 * The resource id becomes a subdirectory name, so 42 gives "/sdcard/.aMediaShare/.cache/42/".
	 */
	public static String getCacheDir(int resID) {
		return getCacheDir(String.valueOf(resID));
	}

	public static String getCacheDir(String dir)
	{
		String result = getCacheDir();
		// The separator is added only when the root lacks one, so the slash is never doubled.
		if(!result.endsWith("/"))
		{
			result += "/";
		}
		result += dir + "/";
		
		return result;
	}
}
