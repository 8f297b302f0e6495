/*
 * Declares the vote table: a content URI under the provider base URI, column names, cursor indexes
 * that match CONTENT_PROJECTION, and package-private methods that create or drop the table on a
 * given database.
 */
package com.nortetec.worldscreen.phone.provider;

import android.database.sqlite.SQLiteDatabase;
import android.net.Uri;
import android.provider.BaseColumns;

import java.io.File;

public class VoteContent {
	public static final class Vote implements VoteColumns {

		public static final String TABLE_NAME="vote";

		public static final Uri CONTENT_URI = Uri.parse(WorldScreenProvider.CONTENT_URI 
				+ File.separator + TABLE_NAME);
		
	    /**
	     * Positions 0 to 6 in CONTENT_PROJECTION; ID_COLUMN indexes _id, not vote_id, which is
	     * VOTE_ID_COLUMN.
	     */
	    public static final int ID_COLUMN               		= 0;
	    public static final int VOTE_ID_COLUMN                  = 1;
	    public static final int VOTE_CONTENT_COLUMN      		= 2;
	    public static final int CREATE_DATE_COLUMN              = 3;
	    public static final int VOTE_COUNT_COLUMN  	            = 4;
	    public static final int PRESS_ID_COLUMN                = 5;
	    public static final int MAGAZINE_ID_COLUMN              = 6;

	    /**
	     * The default projection for vote cursor.
	     */
	    public static final String[] CONTENT_PROJECTION = {
			_ID, 
			VOTE_ID, 
			VOTE_CONTENT, 
			CREATE_DATE,
			VOTE_COUNT,
			PRESS_ID,
			MAGAZINE_ID,
	    };
	    
	    /**
	     * Every column but _id is TEXT, so vote_count is stored as text, and an ORDER BY on it
	     * compares strings, putting "100" before "20". Running this on a database that already has
	     * the table makes execSQL throw.
	     */
	    static void createTable(SQLiteDatabase db){
	    	final String CREATE_TABLE_VOTE = "CREATE TABLE " + TABLE_NAME + "("     
	                + VoteColumns._ID + " INTEGER PRIMARY KEY AUTOINCREMENT" 
	                + ","
	                + VOTE_ID + " TEXT"
	                + "," 
	                + VOTE_CONTENT + " TEXT" 
	                + ","
	                + CREATE_DATE + " TEXT"
	                + ","
	                + VOTE_COUNT + " TEXT"
	                + ","
	                + PRESS_ID + " TEXT"
	                + ","
	                + MAGAZINE_ID + " TEXT" +");";            
	    	db.execSQL(CREATE_TABLE_VOTE);
	    }
	    static void dropTable(SQLiteDatabase db){
	    	final String DROP_TABLE = "DROP TABLE IF EXISTS " + TABLE_NAME;  
	        db.execSQL(DROP_TABLE);
	    }
	}
	
	/**
	 * magazine_id has the same name as the magazine table's column, but no foreign key links the
	 * two tables, so rows are matched only by queries.
	 */
	protected interface VoteColumns  extends BaseColumns{
	    public static final String VOTE_ID = "vote_id";
	    public static final String VOTE_CONTENT = "vote_content";
	    public static final String CREATE_DATE = "create_date";
	    public static final String VOTE_COUNT = "vote_count";
	    public static final String PRESS_ID = "press_id";
	    public static final String MAGAZINE_ID = "magazine_id";
	}
}
