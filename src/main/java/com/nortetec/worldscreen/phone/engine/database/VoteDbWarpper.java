/*
 * Maps one vote and its option list to the vote provider, with rows keyed on vote_id taken from
 * Id. save writes the vote row and then each VoteDetailDbWarpper in VoteDetails. restore fills
 * only the vote's own columns, so the options have to be loaded separately, for example with
 * VoteDetailDbWarpper.restoreByVoteId.
 */
package com.nortetec.worldscreen.phone.engine.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.nortetec.worldscreen.phone.provider.VoteContent;

import java.io.Serializable;
import java.util.ArrayList;

public class VoteDbWarpper extends BaseDbWrapper implements Serializable {

	private static final long serialVersionUID = 1L;

	public int id = -1; // id
	public int Id; // id
	public String VoteContent_2; // content
	public String CreateDate; // create_date
	public int VoteCount; // vote_count
	public int PressId; // press id
	public int MagazineId; // magazine id
	
	/**
	 * Left null by restore; when null, saveVoteDetails does nothing and save writes only the vote
	 * row.
	 */
	public ArrayList<VoteDetailDbWarpper> VoteDetails;
	
	public VoteDbWarpper() {

		mBaseUri = VoteContent.Vote.CONTENT_URI;
	}

	@Override
	public ContentValues toContentValues() {

		ContentValues values = new ContentValues();
		values.put("vote_id", Id);
		values.put("vote_content", VoteContent_2);
		values.put("create_date", CreateDate);
		values.put("vote_count", VoteCount);
		values.put("press_id", PressId);
		values.put("magazine_id", MagazineId);
		return values;
	}

	@Override
	public boolean isExist(Context context) {

		return isExist(context, "vote_id", String.valueOf(Id));

	}

	@Override
	public int update(Context context) {

		return update(context, "vote_id", String.valueOf(Id));

	}

	@Override
	public VoteDbWarpper restore(Cursor cursor) {

		mBaseUri = VoteContent.Vote.CONTENT_URI;
		int i = 0;
		id = cursor.getInt(i++);
		Id = Integer.parseInt(cursor.getString(i++));
		VoteContent_2 = cursor.getString(i++);
		CreateDate = cursor.getString(i++);
		VoteCount = Integer.parseInt(cursor.getString(i++));
		PressId = Integer.parseInt(cursor.getString(i++));
		MagazineId = Integer.parseInt(cursor.getString(i++));
		return this;
	}

	@Override
	public boolean save(Context context) {

		// Details are saved even when the parent save returns false, and their own results are not
		// folded into the returned value.
		boolean ret = super.save(context);
		saveVoteDetails(context);
		return ret;
	}

	public void saveVoteDetails(Context context) {

		if (VoteDetails != null) {
			for (VoteDetailDbWarpper item : VoteDetails) {

				item.save(context);
			}
		}
	}
}
