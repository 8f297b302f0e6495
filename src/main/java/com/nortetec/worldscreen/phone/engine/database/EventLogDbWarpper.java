/*
 * Maps one event-log row, holding an app name and a parameter string, to and from the event-log
 * provider through the BaseDbWrapper hooks. toContentValues supplies the columns to write, restore
 * fills the fields from a cursor, and isExist and update locate the row by _id.
 */
package com.nortetec.worldscreen.phone.engine.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.nortetec.worldscreen.phone.provider.EventLogContent;

import java.io.Serializable;

public class EventLogDbWarpper extends BaseDbWrapper implements Serializable {
	private static final long serialVersionUID = 1L;
	/**
	 * Stays -1 until restore reads a row, so isExist and update on a new object look for _id "-1".
	 */
	public int id = -1;
	public String appName; 
	public String parameter;
	
	public EventLogDbWarpper(){
		mBaseUri = EventLogContent.EventLogInfo.CONTENT_URI;
	}
	
	public ContentValues toContentValues(){
		final ContentValues values = new ContentValues();
		values.put("app_name", appName);
		values.put("parameter", parameter);
		return values;
	}
	/**
	 * 还原数据
	 */
	public EventLogDbWarpper restore(Cursor cursor){	
		mBaseUri = EventLogContent.EventLogInfo.CONTENT_URI;
		// Columns are read by position, so the cursor's first three columns must be the id, the
		// app name and the parameter.
		id = cursor.getInt(0);
		appName = cursor.getString(1);
		parameter = cursor.getString(2);
		return this;
	}
	
	@Override
	public boolean isExist(Context context) {
		return isExist(context, "_id", String.valueOf(id));
	}
	
	@Override
	public int update(Context context) {
		return update(context, "_id", String.valueOf(id));
	}

}
