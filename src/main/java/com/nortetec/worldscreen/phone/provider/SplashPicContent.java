/*
 * Declares the splash_pic table: its content URI under the provider base URI, three column names,
 * matching cursor indexes, and the DDL to create or drop it.
 */
package com.nortetec.worldscreen.phone.provider;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import java.io.File;

public class SplashPicContent {
	public static final class SplashPicInfo implements SplashPicColumns {

		public static final String TABLE_NAME="splash_pic";

		public static final Uri CONTENT_URI = Uri.parse(WorldScreenProvider.CONTENT_URI 
				+ File.separator + TABLE_NAME);
		
	  	/**
	  	 * Here _ID_COLUMN (0) indexes _id, while ID_COLUMN (1) indexes the separate "id" column;
	  	 * in the magazine, userinfo and vote tables, ID_COLUMN means _id instead.
	  	 */
	  	public static final int _ID_COLUMN = 0;
	    public static final int ID_COLUMN                   	= 1;
	    public static final int JSON_STRING_COLUMN              = 2;

	    /**
	     * The default projection for splash picture cursor.
	     */
	    public static final String[] CONTENT_PROJECTION = {
			_ID, 
			ID, 
			JSON_STRING,
	    };
	    

	    /**
	     * JSON is kept whole as text in json_string. The id column has no uniqueness constraint,
	     * so repeated inserts with the same id add separate rows.
	     */
	    static void createTable(SQLiteDatabase db){
	    	final String CREATE_TABLE_SPLASH_PIC = "CREATE TABLE " + TABLE_NAME + "("     
	                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT" 
	                + ","
	                + ID + " TEXT"
	                + "," 
	                + JSON_STRING + " TEXT" +");";         
	    	db.execSQL(CREATE_TABLE_SPLASH_PIC);
	    }
	    static void onUpgrade(SQLiteDatabase db,int oldVersion, int newVersion){
	    	
	    }
	    static void dropTable(SQLiteDatabase db){
	    	final String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;  
	        db.execSQL(DROP_TABLE);
	    }
	}
	
	protected interface SplashPicColumns  extends BaseColumns{
	    public static final String ID = "id";
	    public static final String JSON_STRING = "json_string";
	}
}
