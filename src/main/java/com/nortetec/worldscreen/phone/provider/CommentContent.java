/*
 * Declares the local "comment" table. CommentColumns names the columns, and Comment builds from
 * them a content URI under WorldScreenProvider, a 13-entry projection, cursor indexes that follow
 * it, and create and drop helpers. All fields, the counts included, are stored as TEXT.
 */
package com.nortetec.worldscreen.phone.provider;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import java.io.File;

/**
 * 评论信息
 *
 */
public class CommentContent {

	/**
	 * This interface is public, unlike the other column interfaces, so code outside the package
	 * can name these columns directly.
	 */
	public interface CommentColumns extends BaseColumns {
		String ARTICLE_ID = "article_id";
		String COMMENT_ID = "comment_id";
		String CONTENT = "content";
		String CREATE_DATE = "create_date";
		String IP = "ip";
		String PARENT_ID = "parent_id";
		String STATE = "state";
		String USER_ID = "user_id";
		//评论列表新增加字段
		String AVATAR = "avatar";
		/**
		 * Like the other counts it is stored as text, so reading it as a number needs
		 * Cursor.getInt or parsing, and sorting by it in SQL uses string order ("12" before "9").
		 */
		String COMMENT_ACTION_COUNT = "comment_action_count";
		String NICK_NAME = "nick_name";
		String CHILD_COUNT = "child_count";
	}
	/**
	 * 评论信息
	 * 
	 * 
	 */
	public static final class Comment implements CommentColumns {
		/** 评论信息的表名 */
		public static final String TABLE_NAME = "comment";

		/** 评论信息的表的内容URI */
		public static final Uri CONTENT_URI = Uri.parse(WorldScreenProvider.CONTENT_URI + File.separator + TABLE_NAME);

		/** The content projection for comment info. */
		// 评论列表新增的字段：头像、评论总数(子评论)、昵称、子评论数。
		public static final String[] CONTENT_PROJECTION = { _ID, ARTICLE_ID, COMMENT_ID, CONTENT, CREATE_DATE,
				IP, PARENT_ID, STATE, USER_ID,
				AVATAR, COMMENT_ACTION_COUNT,NICK_NAME, CHILD_COUNT};
		
		/** The _id column index for comment info. */

		public static final int ID_COLUMN = 0;
		/**
		 * Indexes follow CONTENT_PROJECTION order, and the four list fields added last occupy 9 to
		 * 12. A new column goes after CHILD_COUNT at index 13, in both the projection and these
		 * constants.
		 */
		public static final int ARTICLE_ID_COLUMN = 1;
		public static final int COMMENT_ID_COLUMN = 2;
		public static final int CONTENT_COLUMN = 3;
		public static final int CREATE_DATE_COLUMN = 4;
		public static final int IP_COLUMN = 5;
		public static final int PARENT_ID_COLUMN = 6;
		public static final int STATE_COLUMN = 7;
		public static final int USER_ID_COLUMN = 8;
		//评论列表新增加字段
		public static final int AVATAR_COLUMN = 9;
		public static final int COMMENT_ACTION_COUNT_COLUMN = 10;
		public static final int NICK_NAME_COLUMN = 11;
		public static final int CHILD_COUNT_COLUMN = 12;

		

		/**
		 * Creates the table without IF NOT EXISTS, so a second call on the same database throws;
		 * call dropTable first when rebuilding.
		 */
		static void createTable(SQLiteDatabase db) {
			final String statementEnd = ");";
			String sql = "CREATE TABLE " + TABLE_NAME + "("
					+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ ARTICLE_ID + " TEXT,"
					+ COMMENT_ID + " TEXT,"
					+ CONTENT + " TEXT,"
					+ CREATE_DATE + " TEXT,"
					+ IP + " TEXT,"
					+ PARENT_ID + " TEXT,"
					+ STATE + " TEXT,"
					+ USER_ID + " TEXT,"
					+ AVATAR + " TEXT,"
					+ COMMENT_ACTION_COUNT + " TEXT,"
					+ NICK_NAME + " TEXT,"
					+ CHILD_COUNT + " TEXT"
					+ statementEnd;
			db.execSQL(sql);

		}

		static void dropTable(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		}

	};
}
