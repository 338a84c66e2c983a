/*
 * Opens the SQLite database named and versioned in AmsContentProvider and keeps string settings as
 * key-value rows in one table. Each setting method gets its own database handle from the helper,
 * so the calls need no setup order. onUpgrade drops and recreates the table, which loses the
 * stored settings, only when moving from version 5 or lower to version 6.
 */
package com.rallerex.imspersonal.newsan.content;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;

public class AmsDbHelper extends SQLiteOpenHelper {
    
	
	public AmsDbHelper(Context context, String name,
			SQLiteDatabase.CursorFactory factory, int version) {
		super(context, name, factory, version);
	}
	
	public AmsDbHelper(Context context){
		super(context, AmsContentProvider.DATABASE_NAME, null, AmsContentProvider.DATABASE_VERSION );
	}

	@Override
	public void onCreate(SQLiteDatabase db) {
		// config_key is the primary key, so each key has at most one row.
		db.execSQL( "CREATE TABLE " + AmsContentProvider.SETTINGS_TABLE_NAME + " " +
				"(config_key TEXT PRIMARY KEY," +
				"config_value text" +  
				");");
	}
	
	public String getSetting( String key ){
		SQLiteDatabase db = getReadableDatabase();
		String val = null; 
		// The key is bound to the ? placeholder rather than spliced into the SQL text.
		Cursor c = 
			db.query(AmsContentProvider.SETTINGS_TABLE_NAME, 
						 new String[]{"config_value"}, 
						 "config_key = ? ", 
						 new String[]{key}, 
						 null, null, null);
		if ( c != null ){
			// With no matching row, val stays null. A stored null value also comes back as null,
			// so the caller cannot tell the two cases apart.
			if ( c.moveToFirst() )
				val = c.getString(c.getColumnIndex("config_value"));
			c.close();
			db.close();
		}
		return val;
	}
	
	public void insertSetting( String key, String value ){
		SQLiteDatabase db = this.getWritableDatabase();
		ContentValues cv = new ContentValues();
		cv.put("config_key", key);
		cv.put("config_value", value);
		
		// An existing key breaks the primary key constraint. SQLiteDatabase.insert then returns -1
		// instead of throwing, so the earlier value stays. The "config_value" argument matters
		// only when cv is empty.
		db.insert(AmsContentProvider.SETTINGS_TABLE_NAME, "config_value", cv);
		db.close();
	}
	
	public void deleteSetting( String key )
	{
		SQLiteDatabase db = this.getWritableDatabase();
		// Deleting a key that does not exist removes no rows and raises no error.
		db.delete(AmsContentProvider.SETTINGS_TABLE_NAME, "config_key = ? ", new String[]{key});
		db.close();
	}

	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any other step leaves the table as it is. For example, 5 to 6 recreates it empty, while
		// 6 to 7 changes nothing.
		if ( oldVersion <= 5 && newVersion == 6 ){
			db.execSQL("DROP TABLE IF EXISTS " + AmsContentProvider.SETTINGS_TABLE_NAME );
			db.execSQL( "CREATE TABLE " + AmsContentProvider.SETTINGS_TABLE_NAME + " " +
					"(config_key TEXT PRIMARY KEY," +
					"config_value text" +  
					");");
		}
	}
	

}
