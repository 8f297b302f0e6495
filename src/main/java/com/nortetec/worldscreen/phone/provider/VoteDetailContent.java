/*
 * Declares the vote_detail table, whose rows hold an id, vote_id, title, order number and count.
 * It also provides the table's content URI, column names, projection-aligned cursor indexes, and
 * DDL to create or drop it.
 */
package com.nortetec.worldscreen.phone.provider;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import java.io.File;

public class VoteDetailContent {
	public static final class VoteDetail implements VoteDetailColumns {

		public static final String TABLE_NAME="vote_detail";

		public static final Uri CONTENT_URI = Uri.parse(WorldScreenProvider.CONTENT_URI 
				+ File.separator + TABLE_NAME);
		
	  	/**
	  	 * _ID_COLUMN (0) indexes _id and ID_COLUMN (1) indexes the separate "id" column; the
	  	 * remaining indexes, 2 to 5, follow CONTENT_PROJECTION order.
	  	 */
	  	public static final int _ID_COLUMN = 0;
	    public static final int ID_COLUMN                   	= 1;
	    public static final int VOTE_ID_COLUMN               = 2;
	    public static final int TITLE_COLUMN          			= 3;
	    public static final int ORDER_NUM_COLUMN              = 4;
	    public static final int VOTE_COUNT_COLUMN               = 5;

	    /**
	     * The default projection for vote detail cursor.
	     */
	    public static final String[] CONTENT_PROJECTION = {
			_ID, 
			ID, 
			VOTE_ID, 
			TITLE,
			ORDER_NUM,
			VOTE_COUNT,
	    };
	    
	    /**
	     * order_num is TEXT, so sorting on it compares strings, and "10" comes before "2". No
	     * foreign key ties vote_id to the vote table, and the statement fails if the table already
	     * exists.
	     */
	    static void createTable(SQLiteDatabase db){
	    	final String CREATE_TABLE_VOTE_DETAIL = "CREATE TABLE " + TABLE_NAME + "("     
	                + _ID + " INTEGER PRIMARY KEY AUTOINCREMENT" 
	                + ","
	                + ID + " TEXT"
	                + "," 
	                + VOTE_ID + " TEXT" 
	                + ","
	                + TITLE + " TEXT" 
	                + ","
	                + ORDER_NUM + " TEXT"
	                + ","
	                + VOTE_COUNT + " TEXT" +");";         
	    	db.execSQL(CREATE_TABLE_VOTE_DETAIL);
	    }
	    static void dropTable(SQLiteDatabase db){
	    	final String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;  
	        db.execSQL(DROP_TABLE);
	    }
	}
	
	/**
	 * These strings are the SQL column names; vote_id and vote_count match the names used in the
	 * vote table.
	 */
	protected interface VoteDetailColumns  extends BaseColumns{
	    public static final String ID = "id";
	    public static final String VOTE_ID = "vote_id";
	    public static final String TITLE = "title";
	    public static final String ORDER_NUM = "order_num";
	    public static final String VOTE_COUNT = "vote_count";
	}
}
