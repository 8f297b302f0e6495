/*
 * Declares the "event_log" table of app_name and parameter text pairs, with its content URI,
 * projection, cursor indexes and create and drop helpers.
 */
package com.nortetec.worldscreen.phone.provider;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

public class EventLogContent {

	protected interface EventLogColumns extends BaseColumns {
		
		String APP_NAME = "app_name";
		String PARAMETER = "parameter";
		
	}
	
	/**
	 * CONTENT_URI is built with a literal "/" where the sibling classes use File.separator; on
	 * Android both give the same path.
	 */
	public static final class EventLogInfo implements EventLogColumns {
		/** EventLogContent的表名 */
		public static final String TABLE_NAME = "event_log";

		/** EventLogContent的表的内容URI */
		public static final Uri CONTENT_URI = Uri.parse(WorldScreenProvider.CONTENT_URI 
				+ "/" + TABLE_NAME);

		/** The content projection for EventLogContent. */
		public static final String[] CONTENT_PROJECTION = { _ID,
				APP_NAME, PARAMETER};
		
		/** The _id column index for EventLogContent. */
		public static final int ID_COLUMN = 0;
		public static final int APP_NAME_COLUMN = 1;
		public static final int PARAMETER_COLUMN = 2;

		/**
		 * Rows get an autoincrement _id, so insertion order can be recovered by sorting on _ID.
		 */
		static void createTable(SQLiteDatabase db) {
			final String statementEnd = ");";
			String sql = "CREATE TABLE " + TABLE_NAME + "("
					+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ APP_NAME + " TEXT,"
					+ PARAMETER + " TEXT"
					+ statementEnd;
			db.execSQL(sql);

		}

		static void dropTable(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		}

	};
}
