/*
 * Records that an article belongs to a named group, one row per group-and-article pair. Unlike the
 * other wrappers, update and isExist identify the row by the group_id and article_id pair instead
 * of _id. save also saves each article in ArticleList after writing the group row. toContentValues
 * never writes ArticleList, and restore never fills it.
 */
package com.nortetec.worldscreen.phone.engine.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.nortetec.worldscreen.phone.provider.GroupArticlesContent;

import java.io.Serializable;
import java.util.ArrayList;

public class GroupArticlesDbWarpper extends BaseDbWrapper implements Serializable {
	private static final long serialVersionUID = 1L;
	public int id = -1;
	public int ArticleId;
	public int GroupId;
	public String GroupName;
	public ArrayList<ArticleDbWarpper> ArticleList;
	public int Id;
	
	public GroupArticlesDbWarpper(){
		mBaseUri = GroupArticlesContent.GroupArticles.CONTENT_URI;
	}
	
	public ContentValues toContentValues(){
		final ContentValues values = new ContentValues();
		values.put("article_id", ArticleId);
		values.put("group_id", GroupId);
		values.put("group_name", GroupName);
		return values;
	}
	/**
	 * 还原数据
	 */
	public GroupArticlesDbWarpper restore(Cursor cursor){	
		mBaseUri = GroupArticlesContent.GroupArticles.CONTENT_URI;
		// Every numeric column is read as a string and parsed, so a null value throws
		// NumberFormatException.
		id = Integer.parseInt(cursor.getString(0));
		ArticleId = Integer.parseInt(cursor.getString(1));
		GroupId = Integer.parseInt(cursor.getString(2));
		GroupName = cursor.getString(3);
		return this;
	}
	
	@Override
	public boolean save(Context context) {
		// The group row is saved first. The method returns only the result of this call, whatever
		// the article saves report.
		boolean isSuccess = super.save(context);
		// save articles
		if(ArticleList != null && !ArticleList.isEmpty()){
			for(ArticleDbWarpper a : ArticleList){
				a.save(context);
			}
		}
		return isSuccess;
	}
	
	@Override
	public int update(Context context) {
		final String selection = "group_id = ? and article_id = ?";
		final String[] selectionArgs = new String[]{String.valueOf(GroupId), String.valueOf(ArticleId)};
		// Rewrites whichever rows share this group and article pair. The ArticleList entries are
		// left untouched.
		return context.getContentResolver().update(mBaseUri, toContentValues(), selection, selectionArgs);
	}
	
	@Override
	public boolean isExist(Context context) {
		final String selection = "group_id = ? and article_id = ?";
		final String[] selectionArgs = new String[]{String.valueOf(GroupId), String.valueOf(ArticleId)};
		// Fetches only group_id because presence is all that matters. The cursor is closed on both
		// branches.
		Cursor cursor = context.getContentResolver().query(mBaseUri, new String[]{"group_id"}, selection, selectionArgs, null);
		boolean result = false;
		if(null != cursor && cursor.moveToFirst()){
			result = true;
			cursor.close();
		}else if(null != cursor){
			cursor.close();
		}
		return result;
	}
}
