/*
 * Defines the schema of the magazine table and the constants callers use to address it: a content
 * URI under the provider's base URI, column names, cursor indexes and download-state codes.
 * MagazineColumns holds the column names. Magazine inherits them, lists them in
 * CONTENT_PROJECTION, and gives each position a matching *_COLUMN index, so a cursor queried with
 * that projection is read through those indexes. createTable and dropTable run DDL on a database
 * the caller passes in, and they are package-private, so only code in the provider package can
 * call them.
 */
package com.nortetec.worldscreen.phone.provider;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import java.io.File;

/**
 * Only a holder for nested types; it declares no members of its own.
 */
public class MagazineContent {
	/**
	 * Implementing MagazineColumns lets the column names be used here unqualified, including _ID
	 * and _COUNT, which come from BaseColumns.
	 */
	public static final class Magazine implements MagazineColumns {

		public static final String TABLE_NAME="magazine";

		/**
		 * Built once at class initialisation by joining the provider's base URI, File.separator
		 * ("/" on Android) and the table name, so it takes whatever
		 * WorldScreenProvider.CONTENT_URI holds at that moment.
		 */
		public static final Uri CONTENT_URI = Uri.parse(WorldScreenProvider.CONTENT_URI 
				+ File.separator + TABLE_NAME);
		
	    /**
	     * Each index is the position of the same column in CONTENT_PROJECTION, not in the table:
	     * ID_COLUMN is 0 for _id, and MIX_LENGTH_COLUMN 29 is the last of the 30 entries. Adding,
	     * removing or reordering a projection entry shifts every later index, so the projection
	     * and these indexes must change together.
	     */
	    public static final int ID_COLUMN                   		= 0;
	    public static final int MAGAZINE_ID_COLUMN                  = 1;
	    public static final int TITLE_COLUMN               			= 2;
	    public static final int COVER_COLUMN                  	 	= 3;
	    public static final int MAGAZINE_NAME_COLUMN                = 4;
	    public static final int FILE_NAME_COLUMN                	= 5;
	    public static final int STATE_COLUMN                  	 	= 6;
	    public static final int VERSION_COLUMN                  	= 7;
	    public static final int CREATE_DATE_COLUMN                  = 8;
	    public static final int PUBLISH_DATE_COLUMN                 = 9;
	    public static final int DOWNLOAD_SIZE_COLUMN                = 10;
	    public static final int START_DOWNLOAD_TIME_COLUMN          = 11;
	    public static final int DOWNLOAD_PROGRESS_COLUMN            = 12;
	    public static final int LAST_READ_TIME_COLUMN               = 13;
	    public static final int LAST_READ_POSITION_COLUMN           = 14;
	    
	    public static final int ISSUE_COLUMN               			= 15;
        public static final int ITEM_TYPE_COLUMN               		= 16;
	    public static final int PERIODICAL_ID_COLUMN                = 17;
	    public static final int PERIODICAL_YEAR_COLUMN              = 18;
	    public static final int ONLINE_PATH_COLUMN                  = 19;
	    public static final int ONLINE_LENGTH_COLUMN                = 20;
	    public static final int ONLINE_VERSION_COLUMN               = 21;
	    public static final int CURRENT_PAGE_COLUMN               	= 22;
	    public static final int TOTAL_PAGE_COLUMN                   = 23;
	    public static final int DOWNLOAD_PAGE_PROGRESS_COLUMN       = 24;
	    public static final int PATH_COLUMN                         = 25;
	    public static final int FOLDER_COLUMN                       = 26;
	    public static final int MIX_COLUMN                          = 27;
	    public static final int MIX_ID_COLUMN                       = 28;
	    public static final int MIX_LENGTH_COLUMN                   = 29;
	    
        /**
         * The key "skip_notify" is only declared here; nothing in this class reads it.
         */
        public static final String PARAM_KEY_SKIP_NOTIFY="skip_notify";

	    /**
	     * The default projection for magazine cursor.
	     */
	    public static final String[] CONTENT_PROJECTION = {
			_ID, 
			MAGAZINE_ID, 
			TITLE, 
			COVER,
			MAGAZINE_NAME, 
			FILE_NAME, 
			STATE,
			VERSION,
			CREATE_DATE,
			PUBLISH_DATE,
			DOWNLOAD_SIZE,
			START_DOWNLOAD_TIME,
			DOWNLOAD_PROGRESS,
			LAST_READ_TIME,
			LAST_READ_POSITION,
			
			ISSUE,
			ITEM_TYPE,
			PERIODICAL_ID,
			PERIODICAL_YEAR,
			ONLINE_PATH,
			ONLINE_LENGTH,
			ONLINE_VERSION,
			CURRENT_PAGE,
			TOTAL_PAGE,
			DOWNLOAD_PAGE_PROGRESS,
			PATH,
			FOLDER,
			MIX,
			MIX_ID,
            MIX_LENGTH
	    };
	    
	    /**
	     * These codes are stored in the STATE column, which is declared TEXT, so SQLite keeps them
	     * as text. An ORDER BY on state therefore compares strings, and "10" sorts before "9".
	     */
	    public static final int STATE_DOWNLOAD_INIT = 0;//未下载 
	    public static final int STATE_DOWNLOAD_WAIT = 1;//等待下载
	    public static final int STATE_DOWNLOAD_ING = 2;//下载中	
	    public static final int STATE_DOWNLOAD_PAUSE = 3;//暂停
	    public static final int STATE_DOWNLOAD_FINISH = 4;//下载完成
	    public static final int STATE_DOWNLOAD_ERROR = 5;//下载失败 
	    public static final int STATE_DOWNLOAD_UNRAR = 6;//解压中
	    public static final int STATE_DOWNLOAD_UNRAR_ERROR = 7;//解压失败
	    public static final int STATE_DOWNLOAD_PLAY = 8;//下载完成并且被播放
	    
	    /**
	     * Codes 9 to 11 continue the numbering after 8, so a new code needs a value above 11 to
	     * stay distinct.
	     */
	    public static final int STATE_DOWNLOAD_ING_ONREAD = 9;//阅读时下载中	
	    public static final int STATE_DOWNLOAD_PAUSE_ONREAD = 10;//阅读时暂停
	    public static final int STATE_DOWNLOAD_WAIT_ONREAD = 11;//等待下载
	    
	    /**
	     * Builds one CREATE TABLE statement with _id as an autoincrementing integer key and every
	     * other column as TEXT, in the same order as CONTENT_PROJECTION. The statement has no IF
	     * NOT EXISTS, so running it when the table already exists makes execSQL throw an
	     * SQLException.
	     */
	    static void createTable(SQLiteDatabase db){
	    	final String CREATE_TABLE_MAGAZINE = "CREATE TABLE " + TABLE_NAME + "("     
	                + MagazineColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" 
	                + ","
	                + MAGAZINE_ID + " TEXT"
	                + "," 
	                + TITLE + " TEXT" 
	                + ","
	                + COVER + " TEXT"
	                + ","
	                + MAGAZINE_NAME + " TEXT"
	                + ","
	                + FILE_NAME + " TEXT"
	                + ","
	                + STATE + " TEXT"
	                + ","
	                + VERSION + " TEXT"
	                + ","
	                + CREATE_DATE + " TEXT"
	                + ","
	                + PUBLISH_DATE + " TEXT"
	                + ","
	                + DOWNLOAD_SIZE + " TEXT"
	                + ","
	                + START_DOWNLOAD_TIME + " TEXT"
	                + ","
	                + DOWNLOAD_PROGRESS + " TEXT"
	                + ","
	                + LAST_READ_TIME + " TEXT"
	                + ","
	                + LAST_READ_POSITION + " TEXT"
	                
	                + ","
	                + ISSUE + " TEXT"
	                + ","
	                + ITEM_TYPE + " TEXT"
	                + "," 
	                + PERIODICAL_ID + " TEXT"
	                + ","
	                + PERIODICAL_YEAR + " TEXT"
	                + ","
	                + ONLINE_PATH + " TEXT"
	                + ","
	                + ONLINE_LENGTH + " TEXT"
	                + ","
	                + ONLINE_VERSION + " TEXT"
	                + ","
	                + CURRENT_PAGE + " TEXT"
	                + ","
	                + TOTAL_PAGE + " TEXT"
	                + ","
	                + DOWNLOAD_PAGE_PROGRESS + " TEXT"
	                + ","
	                + PATH + " TEXT"
	                + ","
	                + FOLDER + " TEXT"
	                + ","
	                + MIX + " TEXT"
	                + ","
	                + MIX_ID + " TEXT"
	                + ","
	                + MIX_LENGTH + " TEXT"
	                +");";         
	    	db.execSQL(CREATE_TABLE_MAGAZINE);
	    }
	    /**
	     * IF EXISTS makes this do nothing on a database without the table. Run before createTable,
	     * it leaves an empty table with the current schema and discards all stored rows.
	     */
	    static void dropTable(SQLiteDatabase db){
	    	final String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;  
	        db.execSQL(DROP_TABLE);
	    }
	}
	
	/**
	 * Column names used by Magazine; BaseColumns adds _ID ("_id") and _COUNT. These strings are
	 * the actual SQL column names, so renaming one changes both the column createTable makes and
	 * the column every query through these constants asks for.
	 */
	public interface MagazineColumns  extends BaseColumns{
	    public static final String MAGAZINE_ID = "magazine_id";
	    public static final String TITLE = "title";
	    public static final String COVER = "cover";
	    public static final String MAGAZINE_NAME = "magazine_name";
	    public static final String FILE_NAME = "file_name";
	    public static final String STATE = "state";
	    public static final String VERSION = "version";
	    public static final String CREATE_DATE = "create_date";
	    public static final String PUBLISH_DATE = "publish_date";
	    public static final String DOWNLOAD_SIZE = "download_size";
	    public static final String START_DOWNLOAD_TIME = "start_download_time";
	    public static final String DOWNLOAD_PROGRESS = "download_progress";
	    public static final String LAST_READ_TIME = "last_read_time";
	    public static final String LAST_READ_POSITION = "last_read_position";
	    
	    public static final String ISSUE = "issue";
	    public static final String ITEM_TYPE = "item_type";
	    public static final String PERIODICAL_ID = "periodical_id";
	    public static final String PERIODICAL_YEAR = "periodical_year";
	    public static final String ONLINE_PATH = "online_path";
	    public static final String ONLINE_LENGTH = "online_length";
	    public static final String ONLINE_VERSION = "online_version";
	    public static final String CURRENT_PAGE = "current_page";
	    public static final String TOTAL_PAGE = "total_page";
	    public static final String DOWNLOAD_PAGE_PROGRESS = "download_page_progress";
	    public static final String PATH = "path";
	    public static final String FOLDER = "folder";
	    public static final String MIX = "mix";
	    public static final String MIX_ID = "mix_id";
	    public static final String MIX_LENGTH = "mix_length";
	}
}
