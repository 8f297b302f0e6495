/*
 * Stores one splash-screen record, an integer id plus a JSON string, in the splash picture
 * provider. Rows are matched on the id column taken from Id, and restore reads the local row id,
 * Id and the JSON text from columns 0, 1 and 2 in that order.
 */
package com.nortetec.worldscreen.phone.engine.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.nortetec.worldscreen.phone.provider.SplashPicContent;

import java.io.Serializable;

public class SplashPicDbWarpper extends BaseDbWrapper implements Serializable {

	private static final long serialVersionUID = 1L;
	
	public int id = -1; // id
	/**
	 * Stays -1 until set or restored; isExist and update look rows up by this value, not by the
	 * local id field.
	 */
	public int Id = -1; // id  启动图片唯一id
	public String JsonString; // Json String
	
	public SplashPicDbWarpper() {

		mBaseUri = SplashPicContent.SplashPicInfo.CONTENT_URI;
	}

	@Override
	public ContentValues toContentValues() {

		ContentValues values = new ContentValues();
		values.put("id", Id);
		values.put("json_string", JsonString);
		return values;
	}

	@Override
	public boolean isExist(Context context) {

		return isExist(context, "id",
				String.valueOf(Id));
	}

	@Override
	public int update(Context context) {

		return update(context, "id",
				String.valueOf(Id));
	}

	@Override
	public SplashPicDbWarpper restore(Cursor cursor) {

		mBaseUri = SplashPicContent.SplashPicInfo.CONTENT_URI;
		int i = 0;
		id = Integer.parseInt(cursor.getString(i++));
		Id = Integer.parseInt(cursor.getString(i++));
		JsonString = cursor.getString(i++);
		return this;
	}
}
