/*
 * Declares the userinfo table for account data: a content URI built from the provider base URI,
 * column names in UserInfoColumns, cursor indexes, and CREATE and DROP statements. UserInfo
 * implements the column interface, lists every column in CONTENT_PROJECTION, and numbers them with
 * *_COLUMN indexes that match that projection. createTable and dropTable are package-private and
 * act on the database passed in.
 */
package com.nortetec.worldscreen.phone.provider;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import java.io.File;

public class UserInfoContent {
	public static final class UserInfo implements UserInfoColumns {

		public static final String TABLE_NAME="userinfo";

		public static final Uri CONTENT_URI = Uri.parse(WorldScreenProvider.CONTENT_URI 
				+ File.separator + TABLE_NAME);
		
	    /**
	     * Indexes follow CONTENT_PROJECTION, where VALIDDAYS is 14 and PROGRAM_ID is 15, even
	     * though createTable places validdays last. A cursor built from that projection returns
	     * columns in projection order, so the table's physical column order does not affect these
	     * indexes.
	     */
	    public static final int ID_COLUMN                   = 0;
	    public static final int AVATAR_COLUMN               = 1;
	    public static final int CREATE_DATE_COLUMN          = 2;
	    public static final int EMAIL_COLUMN                = 3;
	    public static final int IS_VIP_COLUMN               = 4;
	    public static final int NICKNAME_COLUMN             = 5;
	    public static final int PASSWORD_COLUMN             = 6;
	    public static final int SEX_COLUMN                  = 7;
	    public static final int UDID_COLUMN                 = 8;
	    public static final int USER_ID_COLUMN              = 9;
	    public static final int USER_NAME_COLUMN            = 10;
	    public static final int VIPEND_DATE_COLUMN          = 11;
	    public static final int TOKEN_COLUMN                = 12;
	    public static final int LOGIN_DATE_COLUMN           = 13;
	    public static final int VALIDDAYS_COLUMN            = 14;
	    public static final int PROGRAM_ID_COLUMN            = 15;
	    public static final int INFO_EXTENT_COLUMN          = 16;


	    /**
	     * The default projection for user info cursor.
	     */
	    public static final String[] CONTENT_PROJECTION = {
			_ID, 
			AVATAR, 
			CREATE_DATE, 
			EMAIL, 
			IS_VIP,
			NICKNAME, 
			PASSWORD, 
			SEX,
			UDID,
			USER_ID,
			USER_NAME,
			VIPEND_DATE,
			TOKEN,
			LOGIN_DATE,
			VALIDDAYS,
			PROGRAM_ID,
			INFO_EXTENT,
	    };
	    
	    /**
	     * Every column apart from _id is TEXT, so is_vip, validdays and the dates are stored as
	     * strings, and SQLite converts any number written to them into text. The statement has no
	     * IF NOT EXISTS, so execSQL throws an SQLException if the table already exists.
	     */
	    static void createTable(SQLiteDatabase db){
	    	final String CREATE_TABLE_USERINFO = "CREATE TABLE " + TABLE_NAME + "("     
	                + UserInfoColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" 
	                + ","
	                + AVATAR + " TEXT"
	                + "," 
	                + CREATE_DATE + " TEXT" 
	                + ","
	                + EMAIL + " TEXT"
	                + ","
	                + IS_VIP + " TEXT"
	                + ","
	                + NICKNAME + " TEXT"
	                + ","
	                + PASSWORD + " TEXT"
	                + ","
	                + SEX + " TEXT"
	                + ","
	                + UDID + " TEXT"
	                + ","
	                + USER_ID + " TEXT"
	                + ","
	                + USER_NAME + " TEXT"
	                + ","
	                + VIPEND_DATE + " TEXT"
	                + ","
	                + TOKEN + " TEXT"
	                + ","
	                + LOGIN_DATE + " TEXT"
	                + ","
	                + PROGRAM_ID + " TEXT"
	                + ","
	                + INFO_EXTENT + " TEXT" 
	                + ","
	                + VALIDDAYS + " TEXT" +");";   
	                
	    	db.execSQL(CREATE_TABLE_USERINFO);
	    }
	    /**
	     * Does nothing when the table is absent. Followed by createTable, it leaves an empty table
	     * and discards any stored account rows.
	     */
	    static void dropTable(SQLiteDatabase db){
	    	final String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;  
	        db.execSQL(DROP_TABLE);
	    }
	}
	
	/**
	 * These strings are the SQL column names, and _ID comes from BaseColumns. create_date uses the
	 * same name as the matching columns in the magazine and vote tables.
	 */
	protected interface UserInfoColumns  extends BaseColumns{
	    public static final String AVATAR = "avatar";
	    public static final String CREATE_DATE = "create_date";
	    public static final String EMAIL = "email";
	    public static final String IS_VIP = "is_vip";
	    public static final String NICKNAME = "nickname";
	    public static final String PASSWORD = "password";
	    public static final String SEX = "sex";
	    public static final String UDID = "udid";
	    public static final String USER_ID = "user_id";
	    public static final String USER_NAME = "user_name";
	    public static final String VIPEND_DATE = "vipend_date";
	    public static final String TOKEN = "token";
	    public static final String LOGIN_DATE = "login_date";
	    public static final String VALIDDAYS = "validdays";
	    public static final String PROGRAM_ID = "program_id";
	    public static final String INFO_EXTENT = "info_extent";
	}
}
