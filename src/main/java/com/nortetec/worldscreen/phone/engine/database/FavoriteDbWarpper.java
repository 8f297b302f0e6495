/*
 * Stores one favorite as a user id paired with an article id. toContentValues writes both, restore
 * reads them back, and update and isExist address the row by _id through the BaseDbWrapper
 * helpers.
 */
package com.nortetec.worldscreen.phone.engine.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.nortetec.worldscreen.phone.provider.FavoriteContent;

import java.io.Serializable;

public class FavoriteDbWarpper extends BaseDbWrapper implements Serializable{
	private static final long serialVersionUID = 1L;
	/**
	 * Left at -1 for new favorites, since toContentValues never writes it.
	 */
	public int id = -1;
	public int ArticleId;
	public String userId;
	public FavoriteDbWarpper(){
		mBaseUri = FavoriteContent.FavoriteInfo.CONTENT_URI;
	}
	
	@Override
	public ContentValues toContentValues() {
		final ContentValues values = new ContentValues();
		values.put("user_id", userId);
		values.put("article_id", ArticleId);
		return values;
	}
	
	@Override
	public FavoriteDbWarpper restore(Cursor cursor) {
		mBaseUri = FavoriteContent.FavoriteInfo.CONTENT_URI;
		id = cursor.getInt(0);
		userId = cursor.getString(1);
		// Column 2 comes back as text and is parsed, so a null or non-numeric value throws
		// NumberFormatException.
		ArticleId = Integer.parseInt(cursor.getString(2));
		return this;
	}

	@Override
	public int update(Context context) {
		return update(context, "_id", String.valueOf(id));
	}

	@Override
	public boolean isExist(Context context) {
		return isExist(context, "_id", String.valueOf(id));
	}

}
