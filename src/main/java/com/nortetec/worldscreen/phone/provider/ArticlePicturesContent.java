/*
 * Declares the "article_pictures" table, which links picture paths to articles, with its content
 * URI under WorldScreenProvider, a projection with matching cursor indexes, and helpers to create
 * and drop the table. Each row has its own autoincrement _id plus a separate text id, article_id,
 * picpath and remark.
 */
package com.nortetec.worldscreen.phone.provider;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import java.io.File;

/**
 * 文章图片
 * 
 */
public class ArticlePicturesContent{

	protected interface ArticlePicturesColumns extends BaseColumns {
		
		/**
		 * This is distinct from BaseColumns' _ID: "id" is a plain TEXT column with no key or
		 * uniqueness constraint.
		 */
		String ID = "id";
		String ARTICLE_ID = "article_id";
		String PICPATH = "picpath";
		String REMARK = "remark";
		
	}

	public static final class ArticlePictures implements ArticlePicturesColumns {
		
		/** ArticlePictureContent的表名 */
		public static final String TABLE_NAME = "article_pictures";

		/** ArticlePictureContent的表的内容URI */
		public static final Uri CONTENT_URI = Uri.parse(WorldScreenProvider.CONTENT_URI + File.separator + TABLE_NAME);
		/** The content projection for ArticlePictures. */
		public static final String[] CONTENT_PROJECTION = { _ID, ID, ARTICLE_ID, PICPATH, REMARK  };
		
		/** The _id column index for ArticlePictureContent. */
		public static final int _ID_COLUMN = 0;
		/**
		 * ID_COLUMN (1) is the "id" column, while the local _id key is _ID_COLUMN (0), unlike the
		 * other tables here where ID_COLUMN is 0.
		 */
		public static final int ID_COLUMN = 1;
		public static final int ARTICLE_ID_COLUMN = 2;
		public static final int PICPATH_COLUMN = 3;
		public static final int REMARK_COLUMN = 4;


		static void createTable(SQLiteDatabase db) {
			final String statementEnd = ");";
			String sql = "CREATE TABLE " + TABLE_NAME + "("
					+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ ID + " TEXT,"
					+ ARTICLE_ID + " TEXT,"
					+ PICPATH + " TEXT,"
					+ REMARK + " TEXT"
					+ statementEnd;
			db.execSQL(sql);

		}

		static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
		
		static void dropTable(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		}

	};


}
