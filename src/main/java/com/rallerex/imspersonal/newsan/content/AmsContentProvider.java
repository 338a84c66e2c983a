/*
 * Holds the constants for the settings database that AmsDbHelper uses: the file name, the schema
 * version, the table name and the enum of setting keys.
 */
package com.rallerex.imspersonal.newsan.content;

public class AmsContentProvider {
	
	public static final String DATABASE_NAME = "imediashare.db";
	/**
	 * Raising this value makes SQLiteOpenHelper call onUpgrade with the old and new numbers.
	 */
	public static final int DATABASE_VERSION = 7;
	public static final String SETTINGS_TABLE_NAME = "t_settings";
	
	public static enum Settings {
		PICASA_USER,
		PICASA_PASS,
		FLICKR_TOKEN,
		FLICKR_NSID,
		MC_USER,
		MC_PASS,
		TIMES_RUN,
		RATEIT_DIALOG_LAST_SHOW,
		ART4HD_USER,
		ART4HD_PASS,
		ART4HD_TOKEN;
	}

}
