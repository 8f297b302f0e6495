/*
 * Maps a user account record between public fields and the user info provider. toContentValues
 * writes every field except the local row id, isExist and update both match rows on user_id from
 * UserId, and restore reads the columns back by position, parsing numeric ones from their text.
 */
package com.nortetec.worldscreen.phone.engine.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.nortetec.worldscreen.phone.provider.UserInfoContent;

import java.io.Serializable;

public class UserInfoDbWarpper extends BaseDbWrapper implements Serializable {

	private static final long serialVersionUID = 1L;

	public int id = -1; // id
	public String Avatar; // avatar
	public String CreateDate; // create
	public String Email; // email
	public int IsVip; // is vip
	public String NickName; // nick name
	public String Password; // password
	public int Sex; // sex
	public String UDID; // uuid
	public long UserId; // user id
	public String UserName; // user name
	public String VipEndDate; // vipend_date
	public String Token; // token
	public String LoginDate; // login_date
	public long ValidDays; // validdays valid time span
	public String InfoExtent; // info extent json string
	public int ProgramId; // program id

	public UserInfoDbWarpper() {

		mBaseUri = UserInfoContent.UserInfo.CONTENT_URI;
	}

	@Override
	public ContentValues toContentValues() {

		ContentValues values = new ContentValues();
		values.put("avatar", Avatar);
		values.put("create_date", CreateDate);
		values.put("email", Email);
		// Numeric fields are put with their own types here rather than as strings; restore reads
		// them back with getString and parses, which relies on SQLite returning numeric cells as
		// text through getString.
		values.put("is_vip", IsVip);
		values.put("nickname", NickName);
		values.put("password", Password);
		values.put("sex", Sex);
		values.put("udid", UDID);
		values.put("user_id", UserId);
		values.put("user_name", UserName);
		values.put("vipend_date", VipEndDate);
		values.put("token", Token);
		values.put("login_date", LoginDate);
		values.put("validdays", ValidDays);
		values.put("info_extent", InfoExtent);
		values.put("program_id", ProgramId);
		return values;
	}

	@Override
	public boolean isExist(Context context) {

		return isExist(context, "user_id",
				String.valueOf(UserId));
	}

	@Override
	public int update(Context context) {

		// Rows are updated by user_id, the key isExist() checks.
		return update(context, "user_id", String.valueOf(UserId));
	}

	@Override
	public UserInfoDbWarpper restore(Cursor cursor) {

		mBaseUri = UserInfoContent.UserInfo.CONTENT_URI;
		// Counter i walks columns 0 to 14 in the order the fields are declared, so the provider
		// projection must list them in exactly that order.
		int i = 0;
		id = Integer.parseInt(cursor.getString(i++));
		Avatar = cursor.getString(i++);
		CreateDate = cursor.getString(i++);
		Email = cursor.getString(i++);
		IsVip = Integer.parseInt(cursor.getString(i++));
		NickName = cursor.getString(i++);
		Password =  cursor.getString(i++);
		Sex = Integer.parseInt(cursor.getString(i++));
		UDID = cursor.getString(i++);
		UserId = Long.parseLong(cursor.getString(i++));
		UserName = cursor.getString(i++);
		VipEndDate = cursor.getString(i++);
		Token = cursor.getString(i++);
		LoginDate = cursor.getString(i++);
		ValidDays = Long.parseLong(cursor.getString(i++));
		// The last two fields use fixed indexes instead of i: info_extent is read from column 16
		// and program_id from column 15, so those columns must sit at those positions in the
		// projection.
		InfoExtent = cursor.getString(16);
		ProgramId = Integer.parseInt(cursor.getString(15));
		return this;
	}
}
