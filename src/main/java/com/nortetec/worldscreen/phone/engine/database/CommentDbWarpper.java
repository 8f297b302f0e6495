/*
 * Maps one comment between its Java fields and the comment content provider, with mBaseUri
 * pointing at the comment URI. toContentValues writes the columns and restore reads them back by
 * fixed cursor position. save, update and isExist build on the base wrapper's helpers. Identifiers
 * and state travel as decimal strings, while the two counts travel as numbers. save first
 * delegates to the base class, then applies one batch that inserts this comment and each entry of
 * ChildList.
 */
package com.nortetec.worldscreen.phone.engine.database;

import android.content.ContentProviderOperation;
import android.content.ContentValues;
import android.content.Context;
import android.content.OperationApplicationException;
import android.database.Cursor;
import android.os.RemoteException;
import android.util.Log;

import com.nortetec.worldscreen.phone.provider.CommentContent;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CommentDbWarpper extends BaseDbWrapper implements Serializable {
	private static final String TAG = "CommentDbWarpper";
	/**
	 * Stays -1 until restore fills it from cursor column 0.
	 */
	public int id = -1;
	public int ArticleId;
	public long CommentId;
	public String Content;
	public String CreateDate;
	public String IP;
	public long ParentId;
	public int State;
	public long UserId;
	public String Avatar;
	public String Title;
	public long CommentActionCount;
	public String NickName;
	public int ModelType;
	public int ChildCount;
	/**
	 * Held only in memory: toContentValues never writes it, and save turns each child into its own
	 * row.
	 */
	public List<CommentDbWarpper> ChildList;
	private static final long serialVersionUID = 1L;
	
	public CommentDbWarpper(){
		super();
		mBaseUri = CommentContent.Comment.CONTENT_URI;
	}

	@Override
	public ContentValues toContentValues() {
		// Title, ModelType, id and ChildList are not written, and ArticleId 42 is stored as the
		// string "42".
		ContentValues values = new ContentValues();
		values.put("article_id", String.valueOf(ArticleId));
		values.put("comment_id", String.valueOf(CommentId));
		values.put("content", Content);
		values.put("create_date", CreateDate);
		values.put("ip", IP);
		values.put("parent_id", String.valueOf(ParentId));
		values.put("state", String.valueOf(State));
		values.put("user_id", String.valueOf(UserId));
		values.put("avatar", Avatar);
		values.put("comment_action_count", CommentActionCount);
		values.put("nick_name", NickName);
		values.put("child_count", ChildCount);
		return values;
	}

	@Override
	public CommentDbWarpper restore(Cursor cur) {
		mBaseUri = CommentContent.Comment.CONTENT_URI;
	    // Reads by position 0 to 12, so the cursor's projection must list the columns in exactly
	    // this order. A null or non-numeric text in column 1, 2, 6, 7 or 8 makes parseInt or
	    // parseLong throw NumberFormatException.
	    id = cur.getInt(0);
	    ArticleId = Integer.parseInt(cur.getString(1));
	    CommentId = Long.parseLong(cur.getString(2));
	    Content = cur.getString(3);
	    CreateDate = cur.getString(4);
	    IP = cur.getString(5);
	    ParentId = Long.parseLong(cur.getString(6));
	    State = Integer.parseInt(cur.getString(7));
	    UserId = Long.parseLong(cur.getString(8));
	    Avatar = cur.getString(9);
	    CommentActionCount = cur.getLong(10);
	    NickName = cur.getString(11);
	    ChildCount = cur.getInt(12);
	    return this;
	}
	
	@Override
	public boolean save(Context context) {
		// 先保存自己
		boolean result = super.save(context);
		
		// 用 ContentProviderOperation 批量保存自己及子评论
		ArrayList<ContentProviderOperation> operations = new ArrayList<ContentProviderOperation>();
		ContentProviderOperation.Builder builder = ContentProviderOperation.newInsert(mBaseUri);
		operations.add(builder.withValues(toContentValues()).build());
		// A comment with no children may have no ChildList.
		if(ChildList != null){
			for(CommentDbWarpper child : ChildList){
				operations.add(ContentProviderOperation.newInsert(mBaseUri).withValues(child.toContentValues()).build());
			}
		}
		try {
			// Either exception turns the result false, even when super.save succeeded.
			context.getContentResolver().applyBatch("worldscreenphone", operations);
		} catch (RemoteException e) {
			Log.e(TAG,"save exception:"+e);
			result = false;
		} catch (OperationApplicationException e) {
			Log.e(TAG,"save exception:"+e);
			result = false;
		}
		return result;
	}

	@Override
	public int update(Context context) {
		// Keyed by comment_id, so only this comment's row is updated.
		return update(context,"comment_id",String.valueOf(CommentId));
	}

	@Override
	public boolean isExist(Context context) {
		return isExist(context, "comment_id",String.valueOf(CommentId));
	}
}
