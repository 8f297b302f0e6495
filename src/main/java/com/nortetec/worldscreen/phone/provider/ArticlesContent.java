/*
 * Defines the articles table for the app's content provider: its name, columns, content address,
 * read projection and CREATE statement. Column names come from one interface, so the projection,
 * the CREATE TABLE string and any reader share the same spellings. Cursor readers rely on the
 * projection's positions, so a new column must be appended at the same place in the interface, the
 * projection and createTable. limit builds the ORDER BY text that also caps how many rows a query
 * returns.
 */
package com.nortetec.worldscreen.phone.provider;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

/**
 * 文章缓存表 articles: one row per article, kept by article_id. Every column except _id is TEXT.
 */
public class ArticlesContent {

	/**
	 * Protected, so outside code reaches these names through ArticlesInfo, which implements the
	 * interface. BaseColumns supplies _ID ("_id").
	 */
	protected interface ArticlesInfoColumns extends BaseColumns {
		String AD_ID = "ad_id";
		String ADMIN_ID = "admin_id";
		String ARTICLE_ID = "article_id";
		String ARTICLE_TYPE = "article_type";
		String AUTHOR = "author";
		String CHANNEL_ID = "channel_id";
		String CONTENT = "content";
		String CREATE_DATE = "create_date";
		String GROUP_PIC = "group_pic";
		String ICO = "ico";
		String ICO_HEIGHT = "ico_height";
		String ICO_WIDTH = "ico_width";
		String INSPECIAL = "inspecial";
		String IS_TOP = "is_top";
		String ITEM_ID = "item_id";
		String MAGAZINE_ID = "magazine_id";
		String MODEL_TYPE = "model_type";
		String PRESS_ID = "press_id";
		String PRICE = "price";
		String PRODUCT_LINK = "product_link";
		String PUBLISH_DATE = "publish_date";
		String SHOW_STYLE = "show_style";
		String SOURCE = "source";
		String STATE = "state";
		String SUMMARY = "summary";
		String TAGS = "tags";
		String TIPS = "tips";
		String TITLE = "title";
		String TYPE = "type";
		String VIEW_COUNT = "view_count";
		String VOTE_ID = "vote_id";
		String COMMENT_COUNT = "comment_count";
		String CONTENT_PICS = "content_pics";
		String ISSUE = "issue";
		String ITEM_COVER = "item_cover";
		String ITEM_DESCRIPTION = "item_description";
		String ITEM_TITLE = "item_title";
		String ITEM_YEAR = "item_year";
		String JSON_STRING = "json_string";
		String CHANNEL_NAME = "channel_name";
	}

	public static final class ArticlesInfo implements ArticlesInfoColumns {
		public static final String TABLE_NAME = "articles";

		/**
		 * The provider's base URI with "/articles" appended, so requests on it are routed to this
		 * table.
		 */
		public static final Uri CONTENT_URI = Uri.parse(WorldScreenProvider.CONTENT_URI
				+ "/" + TABLE_NAME);

		/**
		 * The order ArticleDbWarpper.restore reads by position: _id, then the columns in the order
		 * of ArticleDbWarpper.toContentValues.
		 */
		public static final String[] CONTENT_PROJECTION = { _ID,
				AD_ID, ADMIN_ID, ARTICLE_ID, ARTICLE_TYPE, AUTHOR, CHANNEL_ID, CONTENT,
				CREATE_DATE, GROUP_PIC, ICO, ICO_HEIGHT, ICO_WIDTH, INSPECIAL, IS_TOP, ITEM_ID,
				MAGAZINE_ID, MODEL_TYPE, PRESS_ID, PRICE, PRODUCT_LINK, PUBLISH_DATE, SHOW_STYLE,
				SOURCE, STATE, SUMMARY, TAGS, TIPS, TITLE, TYPE, VIEW_COUNT, VOTE_ID,
				COMMENT_COUNT, CONTENT_PICS, ISSUE, ITEM_COVER, ITEM_DESCRIPTION, ITEM_TITLE,
				ITEM_YEAR, JSON_STRING, CHANNEL_NAME };

		/**
		 * The sort order that reads at most count rows, oldest cached first. The provider passes
		 * it as ORDER BY, so it must begin with an ordering term.
		 */
		public static String limit(int count) {
			// Example: limit(20) gives "_id ASC LIMIT 20", which the provider's ORDER BY turns
			// into ORDER BY _id ASC LIMIT 20. A count of 0 returns no rows, and a negative count
			// removes the limit in SQLite.
			return _ID + " ASC LIMIT " + count;
		}

		/**
		 * Throws SQLException if articles already exists.
		 */
		static void createTable(SQLiteDatabase db) {
			final String statementEnd = ");";
			// AUTOINCREMENT never reuses the id of a deleted row, so _id order is insertion order.
			// Every other column is TEXT, so values such as view_count are stored and compared as
			// text, not as numbers.
			String sql = "CREATE TABLE " + TABLE_NAME + "("
					+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ AD_ID + " TEXT,"
					+ ADMIN_ID + " TEXT,"
					+ ARTICLE_ID + " TEXT,"
					+ ARTICLE_TYPE + " TEXT,"
					+ AUTHOR + " TEXT,"
					+ CHANNEL_ID + " TEXT,"
					+ CONTENT + " TEXT,"
					+ CREATE_DATE + " TEXT,"
					+ GROUP_PIC + " TEXT,"
					+ ICO + " TEXT,"
					+ ICO_HEIGHT + " TEXT,"
					+ ICO_WIDTH + " TEXT,"
					+ INSPECIAL + " TEXT,"
					+ IS_TOP + " TEXT,"
					+ ITEM_ID + " TEXT,"
					+ MAGAZINE_ID + " TEXT,"
					+ MODEL_TYPE + " TEXT,"
					+ PRESS_ID + " TEXT,"
					+ PRICE + " TEXT,"
					+ PRODUCT_LINK + " TEXT,"
					+ PUBLISH_DATE + " TEXT,"
					+ SHOW_STYLE + " TEXT,"
					+ SOURCE + " TEXT,"
					+ STATE + " TEXT,"
					+ SUMMARY + " TEXT,"
					+ TAGS + " TEXT,"
					+ TIPS + " TEXT,"
					+ TITLE + " TEXT,"
					+ TYPE + " TEXT,"
					+ VIEW_COUNT + " TEXT,"
					+ VOTE_ID + " TEXT,"
					+ COMMENT_COUNT + " TEXT,"
					+ CONTENT_PICS + " TEXT,"
					+ ISSUE + " TEXT,"
					+ ITEM_COVER + " TEXT,"
					+ ITEM_DESCRIPTION + " TEXT,"
					+ ITEM_TITLE + " TEXT,"
					+ ITEM_YEAR + " TEXT,"
					+ JSON_STRING + " TEXT,"
					+ CHANNEL_NAME + " TEXT"
					+ statementEnd;
			// There is no IF NOT EXISTS, so this may run only when the articles table is absent.
			db.execSQL(sql);
		}
	}
}
