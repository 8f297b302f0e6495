/*
 * Describes the "news_recommendation" table that caches launch-screen ads. AdInfoColumns names the
 * columns. AdInfo builds from them the content URI under WorldScreenProvider, the 18-entry
 * projection, the cursor indexes that follow it, and the CREATE and DROP statements. A cursor
 * queried with CONTENT_PROJECTION is read with the *_COLUMN indexes. TYPE and ARTICLE_TYPE hold
 * integer codes for the type and article_type columns, which the table keeps as text.
 */
package com.nortetec.worldscreen.phone.provider;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import java.io.File;

/**
 * 启动页广告实体
 * 
 */
public class ADContent{
	
	/**
	 * Because the type column is TEXT, a stored 4 reads back as "4", so use Cursor.getInt or
	 * compare with the string form.
	 */
	public class TYPE{
		public static final int TYPE_ARTICLE = 4;//4:文章
		public static final int TYPE_NORMAL = 3;//3:专区
		public static final int TYPE_URL = 2;//2 链接
	}
	protected interface AdInfoColumns extends BaseColumns {
		
		String DESCRIPTION = "description";  //广告描述
		String CREATE_DATE = "create_date";   //创建时间
		String IMG = "img";                    //图片地址
		String ITEM_ID = "item_id";           //唯一ID
		String MAGAZINE_ID = "magazine_id";    //杂志ID
		/**
		 * Its SQL column is "modify_date", which is read through MODIFY_DATA_COLUMN (6).
		 */
		String MODIFY_DATA = "modify_date";    //修改时间
		String NAME = "name";                 //  广告名称
		/**
		 * This column is kept as TEXT, so ORDER BY order_num compares strings and "10" sorts
		 * before "9".
		 */
		String ORDER_NUM = "order_num";       //  索引
		String RECOMMEND_DATE = "recommend_date"; //  推荐时间
		String RECOMMEND_ID = "recommend_id";     //   推荐Id
		String TYPE = "type";                     //   类型
		String URL = "url";                         // 界面地址
		String ARTICLE_ID = "article_id";          //  文章id
		String PRESS_ID = "press_id";             //文章类型id
		String ARTICLE_COMMENT_COUNT = "article_comment_count";  //  文章评论数
		
		String TIPS = "tips";                 //备用。xml里面，该广告内存：文字描述
		String ARTICLE_TYPE = "article_type"; //备用。文章的类型：单图文、单图集、专辑。
	}
	
	public static final class AdInfo implements AdInfoColumns {
		
		/** ADContent的表名 */
		public static final String TABLE_NAME = "news_recommendation";

		/** ADContent的表的内容URI */
		public static final Uri CONTENT_URI = Uri.parse(WorldScreenProvider.CONTENT_URI + File.separator + TABLE_NAME);

		/** The content projection for ADContent. */
		public static final String[] CONTENT_PROJECTION = {
				_ID, CREATE_DATE, DESCRIPTION, IMG, ITEM_ID, MAGAZINE_ID,MODIFY_DATA, NAME,
				ORDER_NUM,RECOMMEND_DATE, RECOMMEND_ID, TYPE, URL, ARTICLE_ID, PRESS_ID, 
				ARTICLE_COMMENT_COUNT,TIPS, ARTICLE_TYPE
				};

		/** The _id column index for ADContent. */
		public static final int ID_COLUMN = 0;
		/**
		 * Each index is its column's position in CONTENT_PROJECTION, from _ID at 0 to article_type
		 * at 17. Inserting or reordering a projection entry means renumbering these, or cursor
		 * reads land on the wrong column.
		 */
		public static final int CREATE_DATE_COLUMN = 1;
		public static final int DESCRIPTION_COLUMN = 2;
		public static final int IMG_COLUMN = 3;
		public static final int ITEM_ID_COLUMN = 4;
		public static final int MAGAZINE_ID_COLUMN = 5;
		public static final int MODIFY_DATA_COLUMN = 6;
		public static final int NAME_COLUMN = 7;
		public static final int ORDER_NUM_COLUMN = 8;
		public static final int RECOMMEND_DATE_COLUMN = 9;
		public static final int RECOMMEND_ID_COLUMN = 10;
		public static final int TYPE_COLUMN = 11;
		public static final int URL_COLUMN = 12;
		public static final int ARTICLE_ID_COLUMN = 13;
		public static final int PRESS_ID_COLUMN = 14;
		public static final int ARTICLE_COMMENT_COUNT_COLUMN = 15;
		public static final int TIPS_COLUMN = 16;
		public static final int ARTICLE_TYPE_COLUMN = 17;

		
		/**
		 * Every column except _id is TEXT. With no IF NOT EXISTS, execSQL throws SQLException if
		 * the table already exists, so run this on a fresh database or after dropTable.
		 */
		static void createTable(SQLiteDatabase db) {
			final String statementEnd = ");";
			String sql = "CREATE TABLE " + TABLE_NAME + "("
					+ _ID + " INTEGER PRIMARY KEY AUTOINCREMENT,"
					+ AdInfoColumns.CREATE_DATE + " TEXT,"
					+ AdInfoColumns.DESCRIPTION + " TEXT,"
					+ AdInfoColumns.IMG + " TEXT,"
					+ AdInfoColumns.ITEM_ID + " TEXT,"
					+ AdInfoColumns.MAGAZINE_ID + " TEXT,"
					+ AdInfoColumns.MODIFY_DATA + " TEXT,"
					+ AdInfoColumns.NAME + " TEXT,"
					+ AdInfoColumns.ORDER_NUM + " TEXT,"
					+ AdInfoColumns.RECOMMEND_DATE + " TEXT,"
					+ AdInfoColumns.RECOMMEND_ID + " TEXT,"
					+ AdInfoColumns.TYPE + " TEXT,"
					+ AdInfoColumns.URL + " TEXT,"
					+ AdInfoColumns.ARTICLE_ID + " TEXT,"
					+ AdInfoColumns.PRESS_ID + " TEXT,"
					+ AdInfoColumns.ARTICLE_COMMENT_COUNT + " TEXT,"
					+ AdInfoColumns.TIPS + " TEXT,"
					+ AdInfoColumns.ARTICLE_TYPE + " TEXT"
					+ statementEnd;
			db.execSQL(sql);
		}
		static void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		}
		
		/**
		 * IF EXISTS makes this a no-op when the table is absent, so it can precede createTable on
		 * any database.
		 */
		static void dropTable(SQLiteDatabase db) {
			db.execSQL("DROP TABLE IF EXISTS " + TABLE_NAME);
		}

	};
	
	/**
	 * These codes for the article_type column are also stored as text in the table.
	 */
	public class ARTICLE_TYPE{
		public static final int SIMPLE  = 0;    //图文
		public static final int PIC_SET = 1;	//图集
		public static final int SPECIAL = 2;	//专辑
	}
	
	
}
