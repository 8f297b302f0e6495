/*
 * Declares the "group_articles" table, which maps articles to groups with one row per
 * article-group pair, along with its content URI, projection, cursor indexes and create and drop
 * helpers.
 */
package com.nortetec.worldscreen.phone.provider;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import java.io.File;

/**
 * 和文章的对应关系
 * 
 */
public class GroupArticlesContent {

	protected interface GroupArticlesColumns extends BaseColumns {
		String ARTICLE_ID = "article_id";
		/**
		 * group_name is repeated on each row of a group, so renaming a group means updating every
		 * row with that group_id.
		 */
		String GROUP_ID = "group_id";
		String GROUP_NAME = "group_name";
	}

	/**
	 * 和文章的对应关系
	 * 
	 * 
	 */
	public static final class GroupArticles implements GroupArticlesColumns {

		/** GroupArticlesContent_group_articles的表名 */
		public static final String TABLE_NAME = "group_articles";

		/** GroupArticlesContent的表的内容URI */
		public static final Uri CONTENT_URI = Uri.parse(WorldScreenProvider.CONTENT_URI + File.separator
				+ TABLE_NAME);

		/** The content projection for GroupArticlesContent_group_articles. */
		public static final String[] CONTENT_PROJECTION = { _ID, ARTICLE_ID,
				GROUP_ID, GROUP_NAME };

		/** The _id column index for GroupArticlesContent_group_articles. */
		public static final int ID_COLUMN = 0;
		/**
		 * Indexes match CONTENT_PROJECTION positions, from 0 for _ID through 3 for group_name.
		 */
		public static final int ARTICLE_ID_COLUMN = 1;
		public static final int GROUP_ID_COLUMN = 2;
		public static final int GROUP_NAME_COLUMN = 3;
	

		/**
		 * No constraint stops duplicate article_id/group_id pairs, and all three columns are TEXT,
		 * so ids compare as strings, not numbers.
		 */
		static void createTable(SQLiteDatabase db) {
			final String statementEnd = ");";
			String sql = "CREATE TABLE " + TABLE_NAME + "("
					+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ ARTICLE_ID + " TEXT,"
					+ GROUP_ID + " TEXT,"
					+ GROUP_NAME + " TEXT"
					+ statementEnd;
			db.execSQL(sql);

		}


		static void dropTable(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		}

	};
}
