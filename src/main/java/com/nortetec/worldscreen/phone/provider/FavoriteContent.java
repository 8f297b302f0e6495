/*
 * Declares the "my_Favorite" table, which pairs a user_id with an article_id, along with its
 * content URIs, projection, cursor indexes and create and drop helpers.
 */
package com.nortetec.worldscreen.phone.provider;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import java.io.File;

/**
 * 我的收藏
 * 
 * 
 */
public class FavoriteContent {

	protected interface FavoriteInfoColumns extends BaseColumns {
		String USER_ID = "user_id";
		String ARTICLE_ID = "article_id";
	}

	/**
	 * 我的收藏
	 * 
	 * 
	 */
	public static final class FavoriteInfo implements FavoriteInfoColumns {
		/** FavoriteContent的表名 */
		public static final String TABLE_NAME = "my_Favorite";

		/** FavoriteContent的表的内容URI */
		public static final Uri CONTENT_URI = Uri.parse(WorldScreenProvider.CONTENT_URI + File.separator
				+ TABLE_NAME);
		/**
		 * This URI differs from CONTENT_URI only by a trailing "/article" segment, so the provider
		 * can match the two separately.
		 */
		public static final Uri JOIN_ARTICLE_CONTENT_URI = Uri.parse(WorldScreenProvider.CONTENT_URI + "/"
				+ TABLE_NAME + "/article");

		/** The content projection for my favorite info. */
		public static final String[] CONTENT_PROJECTION = { _ID, USER_ID,
				ARTICLE_ID };

		/** The _id column index for my favorite info. */
		public static final int ID_COLUMN = 0;
		/**
		 * Indexes follow CONTENT_PROJECTION: _ID at 0, user_id at 1 and article_id at 2.
		 */
		public static final int USER_ID_COLUMN = 1;
		public static final int ARTICLE_ID_COLUMN = 2;
		/**
		 * No unique constraint covers user_id and article_id, so inserting the same favorite twice
		 * stores two rows. Check before inserting, or delete by both values.
		 */
		static void createTable(SQLiteDatabase db) {
			final String statementEnd = ");";
			String sql = "CREATE TABLE " + TABLE_NAME + "("
					+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT," + USER_ID
					+ " TEXT," + ARTICLE_ID + " TEXT" + statementEnd;
			db.execSQL(sql);

		}

		static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}

		static void dropTable(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		}

	};

}
