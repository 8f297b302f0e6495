/*
 * Maps one option of a vote to the vote detail provider, matched on its id column from Id and
 * linked to its vote through vote_id. restore reads columns 0 to 5 in field order, and
 * restoreByVoteId queries every row with a given vote_id and turns each into a wrapper through
 * restore.
 */
package com.nortetec.worldscreen.phone.engine.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.util.Log;

import com.nortetec.worldscreen.phone.provider.VoteDetailContent;

import java.io.Serializable;
import java.util.ArrayList;

public class VoteDetailDbWarpper extends BaseDbWrapper implements Serializable {

	private static final long serialVersionUID = 1L;
	private static final String TAG = "VoteDetailDbWarpper";

	public int id = -1; // auto generate inner id
	public int Id; // id
	public int VoteId; // vote id
	public String Title; // title
	public int OrderNum; // order num
	public int VoteCount; // vote count

	public VoteDetailDbWarpper() {

		mBaseUri = VoteDetailContent.VoteDetail.CONTENT_URI;
	}

	@Override
	public ContentValues toContentValues() {

		ContentValues values = new ContentValues();
		values.put("id", Id);
		values.put("vote_id", VoteId);
		values.put("title", Title);
		values.put("order_num", OrderNum);
		values.put("vote_count", VoteCount);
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
	public VoteDetailDbWarpper restore(Cursor cursor) {

		mBaseUri = VoteDetailContent.VoteDetail.CONTENT_URI;
		int i = 0;
		id = Integer.parseInt(cursor.getString(i++));
		Id = Integer.parseInt(cursor.getString(i++));
		VoteId = Integer.parseInt(cursor.getString(i++));
		Title = cursor.getString(i++);
		OrderNum = Integer.parseInt(cursor.getString(i++));
		VoteCount = Integer.parseInt(cursor.getString(i++));
		return this;
	}

	/**
	 * Returns an empty list when the query gives a null cursor or no rows. If restore throws on a
	 * row, the error is logged and the rows read before it are returned; the cursor is closed in
	 * every case.
	 */
	public static ArrayList<VoteDetailDbWarpper> restoreByVoteId(
			Context context, int voteId) {

		ArrayList<VoteDetailDbWarpper> retData = new ArrayList<VoteDetailDbWarpper>();
		// Binding the id through whereArgs keeps it out of the SQL text.
		String where = "vote_id = ?";
		String[] whereArgs = { String.valueOf(voteId) };
		Cursor cursor = context.getContentResolver().query(
				VoteDetailContent.VoteDetail.CONTENT_URI,
				VoteDetailContent.VoteDetail.CONTENT_PROJECTION, where,
				whereArgs, null);
		if (cursor != null) {
			try {
				while (cursor.moveToNext()) {

					retData.add(new VoteDetailDbWarpper().restore(cursor));
				}
			} catch (Exception e) {
				Log.e(TAG, "restoreByVoteId exception:" + e);
			} finally {
				cursor.close();
			}
		}
		return retData;
	}
}
