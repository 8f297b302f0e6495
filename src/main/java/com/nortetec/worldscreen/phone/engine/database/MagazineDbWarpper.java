/*
 * Maps one magazine issue between public fields and rows of the magazine content provider.
 * toContentValues writes nearly every column for a full insert. toUpdateContentValues writes only
 * catalogue columns, so applying it leaves a row's local download and reading state in place, and
 * toResetDownloadInfoValues zeroes that state. isExist and update match rows on periodical_id,
 * taken from ItemId, and restore reads a row back by fixed column index. Most numeric columns are
 * written as text and parsed back, so restore expects numeric text in them.
 */
package com.nortetec.worldscreen.phone.engine.database;

import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;

import com.nortetec.worldscreen.phone.provider.MagazineContent;

import java.io.Serializable;

public class MagazineDbWarpper extends BaseDbWrapper implements Serializable {

	private static final long serialVersionUID = 1L;

	/**
	 * Stays -1 until restore fills it from column 0; toContentValues never writes it, so the row
	 * id on insert is left to the provider.
	 */
	public int id = -1; // id
	public int MagazineId; // magazine id
	public String MagazineName; // name
	public int Issue; // issue
	public int ItemId; // Id
	public String Title; // Title
	public String ItemCover; // Cover
	public String CreateDate; // create_date
	public String PublishDate; // publish_date
	public int ItemType; // item_type
	public int ItemYear; // periodical_year
	public String OnlineMixPath; // online_path
	public long OnlineMixLength; // online_length
	public String MixOnlineVersion; // online_version
	public int PageCount; // total_page
	public String folder; // 文件夹名
	public String Mix; // mix
	public int MixId; // mix_id
	public long MixLength; // mix_length
	
	public String path; // 本地存放路径
	public String fileName; // 在数据库中的文件名
	public String Version; // mix version
	public int state; // 状态

	public long downloadSize; // 下载大小
	public String startDownloadTime; // 开始下载时间
	public int downloadProgress; // 下载进度
	public int downloadPageProgress; // 下载页面进度

	public long lastReadTime; // 阅读时间
	public int lastReadPosition; // 上次阅读页数

	public int currentPage; // 当前阅读页
	
	public MagazineDbWarpper() {

		mBaseUri = MagazineContent.Magazine.CONTENT_URI;
	}

	@Override
	public ContentValues toContentValues() {

		ContentValues values = new ContentValues();
		// Numeric fields go through String.valueOf, so an ItemId of 1203 is stored as the text
		// "1203"; restore turns it back with Integer.parseInt or Long.parseLong.
		values.put("periodical_id", String.valueOf(ItemId));
		values.put("magazine_id", String.valueOf(MagazineId));
		values.put("title", Title);
		values.put("cover", ItemCover);
		values.put("file_name", fileName);
		values.put("state", String.valueOf(state));
		values.put("version", Version);
		values.put("create_date", CreateDate);
		values.put("publish_date", PublishDate);
		values.put("download_size", String.valueOf(downloadSize));
		values.put("start_download_time", startDownloadTime);
		values.put("download_progress", String.valueOf(downloadProgress));
		values.put("magazine_name", MagazineName);
		values.put("last_read_time", String.valueOf(lastReadTime));
		values.put("last_read_position", String.valueOf(lastReadPosition));
		values.put("issue", String.valueOf(Issue));
		values.put("item_type", String.valueOf(ItemType));
		values.put("periodical_year", String.valueOf(ItemYear));
		values.put("online_path", OnlineMixPath);
		values.put("online_version", MixOnlineVersion);
		values.put("online_length", String.valueOf(OnlineMixLength));
		values.put("current_page", String.valueOf(currentPage));
		values.put("total_page", String.valueOf(PageCount));
		values.put("download_page_progress", String.valueOf(downloadPageProgress));
		values.put("path", path);
		values.put("folder", folder);
		values.put("mix", Mix);
		// mix_id and mix_length are put as int and long, not as strings like the other numeric
		// columns; restore still reads them with getString and parses the result.
		values.put("mix_id", MixId);
		values.put("mix_length", MixLength);
		return values;
	}

	/**
	 * Leaves out periodical_id, file_name, state, download size, progress and start time, reading
	 * time and position, current_page, path and folder, so these values change only catalogue
	 * columns and keep local download and reading progress.
	 */
	public ContentValues toUpdateContentValues(){
		
		ContentValues values = new ContentValues();
		values.put("magazine_id", String.valueOf(MagazineId));
		values.put("title", Title);
		values.put("cover", ItemCover);
		values.put("version", Version);
		values.put("create_date", CreateDate);
		values.put("publish_date", PublishDate);
		values.put("magazine_name", MagazineName);
		values.put("issue", String.valueOf(Issue));
		values.put("item_type", String.valueOf(ItemType));
		values.put("periodical_year", String.valueOf(ItemYear));
		values.put("online_path", OnlineMixPath);
		values.put("online_version", MixOnlineVersion);
		values.put("online_length", String.valueOf(OnlineMixLength));
		values.put("total_page", String.valueOf(PageCount));
		values.put("mix", Mix);
		values.put("mix_id", MixId);
		values.put("mix_length", MixLength);
		return values;
	}
	
	/**
	 * Puts state back to STATE_DOWNLOAD_INIT, zeroes size, progress, page progress, current page
	 * and last-read data, and sets start_download_time to an empty string; catalogue, path and
	 * folder columns are untouched.
	 */
	public ContentValues toResetDownloadInfoValues() {

		ContentValues values = new ContentValues();
		values.put("state", String.valueOf(MagazineContent.Magazine.STATE_DOWNLOAD_INIT));
		values.put("download_size", "0");
		values.put("start_download_time", "");
		values.put("download_progress", "0");
		values.put("last_read_time", "0");
		values.put("last_read_position", "0");
		values.put("current_page", "0");
		values.put("download_page_progress", "0");
		return values;
	}
	
	@Override
	public boolean isExist(Context context) {

		// Identity is the item id in periodical_id, not the local row id, so any two instances
		// with the same ItemId match the same row.
		return isExist(context, "periodical_id",
				String.valueOf(ItemId));
	}

	@Override
	public int update(Context context) {

		return update(context, "periodical_id",
				String.valueOf(ItemId));
	}

	@Override
	public MagazineDbWarpper restore(Cursor cursor) {

		mBaseUri = MagazineContent.Magazine.CONTENT_URI;
		// column indexes follow the provider's projection order
		id = cursor.getInt(0);
		// ItemId is read from column 17 while its neighbours follow columns 1 to 16, so moving any
		// column in the projection silently shifts fields here. Integer.parseInt throws
		// NumberFormatException for a null or non-numeric cell.
		ItemId = Integer.parseInt(cursor.getString(17));
		MagazineId = Integer.parseInt(cursor.getString(1));
		MagazineName = cursor.getString(4);
		Title = cursor.getString(2);
		ItemCover = cursor.getString(3);
		fileName = cursor.getString(5);
		state = Integer.parseInt(cursor.getString(6));
		Version = cursor.getString(7);
		CreateDate = cursor.getString(8);
		PublishDate = cursor.getString(9);
		downloadSize = Long.parseLong(cursor.getString(10));
		startDownloadTime = cursor.getString(11);
		downloadProgress = Integer.parseInt(cursor.getString(12));
		lastReadTime = Long.parseLong(cursor.getString(13));
		lastReadPosition = Integer.parseInt(cursor.getString(14));
		Issue = Integer.parseInt(cursor.getString(15));
		ItemType = Integer.parseInt(cursor.getString(16));
		ItemYear = Integer.parseInt(cursor.getString(18));
		OnlineMixPath = cursor.getString(19);
		OnlineMixLength = Long.parseLong(cursor.getString(20));
		MixOnlineVersion = cursor.getString(21);
		currentPage = Integer.parseInt(cursor.getString(22));
		PageCount = Integer.parseInt(cursor.getString(23));
		downloadPageProgress = Integer.parseInt(cursor.getString(24));
		path = cursor.getString(25);
		folder = cursor.getString(26);
		Mix = cursor.getString(27);
		MixId = Integer.parseInt(cursor.getString(28));
		MixLength = Long.parseLong(cursor.getString(29));
		return this;
	}
	
	/**
	 * Reads only the publish date, from column 9, the same index restore uses for PublishDate,
	 * without building a wrapper.
	 */
	public static String getPublishDate(Cursor cursor){
		return cursor.getString(9);
	}
	
}
