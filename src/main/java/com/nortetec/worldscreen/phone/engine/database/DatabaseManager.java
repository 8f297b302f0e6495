/*
 * Gathers the app's content-provider reads and writes for ads, magazines, articles, favorites,
 * user info and splash pictures behind one object that holds a Context. Reads query a provider
 * URI, turn each cursor row into a wrapper through its restore method, and close the cursor in a
 * finally block. When the query returns no cursor, the ad and magazine list readers return null,
 * while the article list readers return an empty list. Writes either call a wrapper's save or go
 * straight to the ContentResolver, with a selection on columns such as periodical_id or
 * article_id. A magazine row's download state and its reading progress are written by separate
 * methods.
 */
package com.nortetec.worldscreen.phone.engine.database;

import android.content.ContentResolver;
import android.content.ContentUris;
import android.content.ContentValues;
import android.content.Context;
import android.database.Cursor;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Log;

import com.nortetec.worldscreen.phone.common.Configs;
import com.nortetec.worldscreen.phone.engine.data.OpenMagazineInfo;
import com.nortetec.worldscreen.phone.provider.ADContent;
import com.nortetec.worldscreen.phone.provider.ArticlesContent;
import com.nortetec.worldscreen.phone.provider.FavoriteContent;
import com.nortetec.worldscreen.phone.provider.MagazineContent;
import com.nortetec.worldscreen.phone.provider.SplashPicContent;
import com.nortetec.worldscreen.phone.provider.UserInfoContent;

import java.util.ArrayList;
import java.util.List;

import org.json.JSONArray;
import org.json.JSONObject;

public class DatabaseManager {
	 private final static String TAG = "DatabaseManager";
	 /**
	  * Used by every method except the favorite methods and the static state reset, which take
	  * their own Context argument.
	  */
	 private Context mContext;
	 
	 public DatabaseManager(Context context){
		 mContext = context;
	 }
	 
	 /**
	  * 获取所有的广告信息
	  * @return
	  */
	public List<AdInfoDbWarpper> getAllAdinfoList(){
		// A null selection and a null sort order fetch every ad row in the provider's default
		// order.
		Cursor cursor = mContext.getContentResolver().query(ADContent.AdInfo.CONTENT_URI, ADContent.AdInfo.CONTENT_PROJECTION, null, null, null);
		// The list stays null if the provider returns no cursor. If restore throws partway, the
		// exception is only logged and the rows read so far are returned.
		List<AdInfoDbWarpper> list = null;
		if(cursor != null){
			try{
				list = new ArrayList<AdInfoDbWarpper>();
				while(cursor.moveToNext()){
					list.add(new AdInfoDbWarpper().restore(cursor));
				}
			}catch(Exception e){
				Log.e(TAG, "get all magazine excetpion:"+e);
			}finally{
				if(cursor != null)cursor.close();
			}
		}
		
		return list;
	}
	
	public void deleteAllAdinfoList(){
		// A null selection deletes every ad row.
		mContext.getContentResolver().delete(ADContent.AdInfo.CONTENT_URI, null, null);
	}
	
	/**
	 * Get all magazines
	 * @return
	 */
	public List<MagazineDbWarpper> getAllMagazine(){
		Cursor cursor = mContext.getContentResolver().query(MagazineContent.Magazine.CONTENT_URI, MagazineContent.Magazine.CONTENT_PROJECTION, null, null, null);
		// Same contract as the ad reader: null without a cursor, and a possibly partial list after
		// a logged exception.
		List<MagazineDbWarpper> list = null;
		if(cursor != null){
			try{
				list = new ArrayList<MagazineDbWarpper>();
				while(cursor.moveToNext()){
					list.add(new MagazineDbWarpper().restore(cursor));
				}
			}catch(Exception e){
				Log.e(TAG, "get all magazine excetpion:"+e);
			}finally{
				if(cursor != null)cursor.close();
			}
		}
		
		return list;
	}
	
	public List<ArticleDbWarpper> getArticlesByLimitedCount(int count){
		// Unlike the ad and magazine readers, this never returns null and has no catch block. A
		// failure in restore or in a load call propagates to the caller after the cursor is
		// closed.
		List<ArticleDbWarpper> articles = new ArrayList<ArticleDbWarpper>();
		// Only articles whose inspecial column equals 0 are read.
		final String selection = "inspecial = ?";
		final String[] selectionArgs = new String[]{"0"};
		// The value built by limit(count) is passed in the sort-order slot of query.
		Cursor cursor = mContext.getContentResolver().query(ArticlesContent.ArticlesInfo.CONTENT_URI, ArticlesContent.ArticlesInfo.CONTENT_PROJECTION, selection, selectionArgs, ArticlesContent.ArticlesInfo.limit(count));
		if(cursor != null){
			try{
				ArticleDbWarpper article;
				while(cursor.moveToNext()){
					article = new ArticleDbWarpper().restore(cursor);
					// Each article also loads its special list, pictures and preview pictures
					// through the Context before it is added.
					article.loadSpecialList(mContext);
					article.loadArticlePictures(mContext);
					article.loadArticlePreviewPictures(mContext);
					articles.add(article);
				}
			}finally{
				if(cursor != null)cursor.close();
			}
		}
		return articles;
	}
	
	/**
	 * Get magazine by folder
	 * @param folder
	 * @return
	 */
	public MagazineDbWarpper getMagazineByFolder(String folder){
		final String selection = "folder = ?";
		final String[] selectionArgs = new String[]{folder};
		Cursor cursor = mContext.getContentResolver().query(MagazineContent.Magazine.CONTENT_URI, MagazineContent.Magazine.CONTENT_PROJECTION, selection, selectionArgs, null);
		MagazineDbWarpper magazineDbWarpper = null;
		if(cursor != null){
			try{
				// Only the first matching row is used, and later rows with the same folder are
				// ignored. Null means no match, no cursor or a logged restore failure.
				if(cursor.moveToFirst())magazineDbWarpper = new MagazineDbWarpper().restore(cursor);
			}catch(Exception e){
				Log.e(TAG, "get magazine by folder excetpion:"+e);
			}finally{
				if(cursor != null)cursor.close();
			}
		}
		
		return magazineDbWarpper;
	}
	
	/**
	 * Update magazine info, keeping the last read time and position
	 * @param magazine
	 */
	public void updateMagazineInfo(MagazineDbWarpper magazine){
			// Targets the row by its primary key appended to the URI, so magazine.id must come
			// from a row that is already stored.
			final Uri uri = ContentUris.withAppendedId(MagazineContent.Magazine.CONTENT_URI, magazine.id);
			final ContentValues values = magazine.toContentValues();
			// Dropping these two keys keeps this update from overwriting the reading progress that
			// updateOpenMagazineInfos writes.
			values.remove("last_read_time");
			values.remove("last_read_position");
			mContext.getContentResolver().update(uri, values, null, null);
	}
	
	/**
	 * update the magazines with ItemId, saving the ones that are not stored yet
	 * @param magazines
	 */
	public void updateMagazineInfo(List<MagazineDbWarpper> magazines){
		final ContentResolver resolver = mContext.getContentResolver();
		final String selection = "periodical_id = ?";
		String[] selectionArgs;
		for(MagazineDbWarpper magazine : magazines){
			selectionArgs = new String[]{String.valueOf(magazine.ItemId)};
			// Matches by periodical_id rather than by row id. When update changes no row (returns
			// 0 or less), the magazine is passed to save instead.
			if(resolver.update(MagazineContent.Magazine.CONTENT_URI, magazine.toUpdateContentValues(), selection, selectionArgs) <= 0){
				magazine.save(mContext);
			}
		}
	}
	
	public void updateMagazineState(int keyId, int state){
		final Uri uri = ContentUris.withAppendedId(MagazineContent.Magazine.CONTENT_URI, keyId);
		final ContentValues values = new ContentValues();
		// The state is stored as its decimal string here, whereas the static overload below puts
		// it as an int.
		values.put("state", String.valueOf(state));	
		mContext.getContentResolver().update(uri, values, null, null);
	}
	
	/**
	 * reset the download info of the magazines
	 * @param magazines
	 */
	public void resetMagazineDownloadInfo(List<MagazineDbWarpper> magazines){
		if(magazines != null){
			// A null list and an empty list both do nothing.
			if(magazines.size() <= 0)return;
			final int size = magazines.size();
			for(int i = 0; i < size; ++i){
				// Every entry except the last gets skip_notify=true, and the last gets false. For
				// three magazines the flags are true, true, false.
				if (i == (size-1)){
					resetMagazineDownloadInfo(magazines.get(i), false);
				}else{
					resetMagazineDownloadInfo(magazines.get(i), true);
				}
			}
		}
	}
	
	
	/**
	 * Save all articles
	 * @param articles
	 */
	public void saveArticles(List<ArticleDbWarpper> articles){
		if(articles != null && !articles.isEmpty()){
			for(ArticleDbWarpper a : articles){
				a.save(mContext);
			}
		}
	}
	
	/**
	 * Attaches raw JSON to each article before saving it. The i-th entry of result.Items in the
	 * request string goes to the i-th article, so the two lists must line up by index.
	 */
	public void saveArticles(List<ArticleDbWarpper> articles, String requestJsonString){
		try{
			if(articles != null && !articles.isEmpty()){
				JSONArray jsonArrays = null;
				// With an empty string, jsonArrays stays null and the articles are saved without a
				// jsonString. Malformed JSON throws here, before any article is saved.
				if (!TextUtils.isEmpty(requestJsonString)) {
					JSONObject jsonObject = new JSONObject(requestJsonString);
					JSONObject resultObject = jsonObject.getJSONObject("result");
					jsonArrays = resultObject.getJSONArray("Items");
				}
				for(int i = 0; i < articles.size(); ++i){
					ArticleDbWarpper a = articles.get(i);
					if(null != jsonArrays){
						// If Items is shorter than the article list, getJSONObject throws here.
						// The catch logs it, the articles already saved stay saved, and the
						// remaining ones are not saved.
						a.jsonString = "{'result':"+ jsonArrays.getJSONObject(i).toString()+"}";
					}
					a.save(mContext);
				}
			}
		}catch(Exception e){
			Log.e(TAG, "saveArticles exception:"+e);
		}
	}
	
	/**
	 * delete all articles
	 */
	public void deleteAllArticles(){
		mContext.getContentResolver().delete(ArticlesContent.ArticlesInfo.CONTENT_URI, null, null);
	}
	
	public void saveArticle(ArticleDbWarpper article){
		if(article != null){
			article.save(mContext);
		}
	}
	
	public ArticleDbWarpper getArticleById(int ArticleId){
		final String selection = "article_id = ?";
		final String[] selectionArgs = new String[]{String.valueOf(ArticleId)};
		Cursor cursor = mContext.getContentResolver().query(ArticlesContent.ArticlesInfo.CONTENT_URI, ArticlesContent.ArticlesInfo.CONTENT_PROJECTION, selection, selectionArgs, null);
		ArticleDbWarpper articleDbWarpper = null;
		if(cursor != null){
			try{
				// Only the first match is used. Besides the special list and pictures, this loads
				// group articles, but not the preview pictures that the list reader loads.
				if(cursor.moveToFirst()){
					articleDbWarpper = new ArticleDbWarpper().restore(cursor);
					articleDbWarpper.loadSpecialList(mContext);
					articleDbWarpper.loadGroupArticles(mContext);
					articleDbWarpper.loadArticlePictures(mContext);
				}
			}finally{
				if(cursor != null)cursor.close();
			}
		}
		
		return articleDbWarpper;
	}
	
	/**
	 * Update openMagazineInfo
	 * @param omi
	 */
	public void updateOpenMagazineInfos(OpenMagazineInfo omi){
		// Writes the reading progress that the single-magazine updateMagazineInfo leaves alone.
		// The chapter id goes into last_read_position and the open time into last_read_time, both
		// as strings, for the row with this periodical_id.
		final ContentValues values = new ContentValues();
		values.put("title", omi.getMagazineName());
		values.put("last_read_position", String.valueOf(omi.getChapterId()));
		values.put("last_read_time", String.valueOf(omi.getOpenTime()));
		final String selection = "periodical_id = ?";
		final String[] selectionArgs = new String[]{String.valueOf(omi.getItemId())};
		mContext.getContentResolver().update(MagazineContent.Magazine.CONTENT_URI, values, selection, selectionArgs);
	}
	
	/**
	 * Set every magazine whose state is in oldMagazineStates[i] to newStates[i]
	 */
	public static void updateMagazineState(Context context){
		// newStates[i] pairs with the group oldMagazineStates[i], so the two arrays must keep the
		// same length and order.
		int[] newStates = new int[]{MagazineContent.Magazine.STATE_DOWNLOAD_PAUSE, MagazineContent.Magazine.STATE_DOWNLOAD_UNRAR_ERROR, MagazineContent.Magazine.STATE_DOWNLOAD_PAUSE_ONREAD};
		
		int[][] oldMagazineStates = new int[][]{
				{MagazineContent.Magazine.STATE_DOWNLOAD_WAIT, MagazineContent.Magazine.STATE_DOWNLOAD_ING},
				{MagazineContent.Magazine.STATE_DOWNLOAD_UNRAR},
				{MagazineContent.Magazine.STATE_DOWNLOAD_WAIT_ONREAD, MagazineContent.Magazine.STATE_DOWNLOAD_ING_ONREAD}
				};
		final ContentResolver resolver = context.getContentResolver();
		ContentValues values;
		StringBuilder selection;
		String[] selectionArgs;
		// Each pass issues one update. For i = 0 the selection becomes "state = ? or state = ?"
		// with the WAIT and ING values as arguments, and the matching rows are set to
		// DOWNLOAD_PAUSE.
		for(int i = 0; i < newStates.length; ++i){
			values = new ContentValues();
			values.put("state", newStates[i]);
			
			selection = new StringBuilder();
			selectionArgs = new String[oldMagazineStates[i].length];
			
			for(int j=0;j<oldMagazineStates[i].length;++j){
				selection.append("state").append(" = ?");
				// Joins the clauses with "or" and leaves none after the last one, so a one-state
				// group such as UNRAR gives just "state = ?".
				if(j != oldMagazineStates[i].length-1){
					selection.append(" or ");
				}
				
				selectionArgs[j] = String.valueOf(oldMagazineStates[i][j]);
			}
			resolver.update(MagazineContent.Magazine.CONTENT_URI, values, selection.toString(), selectionArgs);
		}
	}
	
	private void resetMagazineDownloadInfo(MagazineDbWarpper dbInfo, boolean isNotifyUser){
		final Uri uri = ContentUris.withAppendedId(MagazineContent.Magazine.CONTENT_URI, dbInfo.id);
		final Uri.Builder builder = uri.buildUpon();
		// The flag reaches the provider as a skip_notify query parameter on the row URI, so
		// passing true yields skip_notify=true.
		builder.appendQueryParameter("skip_notify", isNotifyUser ? "true" : "false");
		mContext.getContentResolver().update(builder.build(), dbInfo.toResetDownloadInfoValues(), null, null);
	}
	
	/**
	 * 添加收藏文章
	 * @param context
	 * @param userId
	 * @param articleId
	 */
	public boolean addFavoriteArticle(Context context, String userId, int articleId){
		
		FavoriteDbWarpper dbInfo = new FavoriteDbWarpper();
		dbInfo.userId = userId;
		dbInfo.ArticleId = articleId;
		// Returns whatever save reports. The wrapper's id is left at its default of -1.
		return dbInfo.save(context);
	}
	
	/**
	 * 删除收藏文章
	 * @param context
	 * @param userId
	 * @param articleId
	 */
	public boolean deleteFavoriteArticle(Context context, String userId, int articleId){
		final String selection = "article_id = ?";
		final String[] selectionArgs = new String[]{String.valueOf(articleId)};
		int count = context.getContentResolver().delete(FavoriteContent.FavoriteInfo.CONTENT_URI, selection, selectionArgs);
		// True when at least one favorite row with this article id was deleted.
		return count > 0 ? true : false;
	}
	
	/**
	 * 获取收藏的文章
	 * @param userId
	 * @param articleId
	 * @return
	 */
	public FavoriteDbWarpper getFavoriteArticle(Context context, String userId, int articleId){
		FavoriteDbWarpper dbInfo = null;
		final String selection = "article_id = ?";
		final String[] selectionArgs = new String[]{String.valueOf(articleId)};
		Cursor cursor = context.getContentResolver().query(FavoriteContent.FavoriteInfo.CONTENT_URI, FavoriteContent.FavoriteInfo.CONTENT_PROJECTION, selection, selectionArgs, null);
		if (null != cursor) {
			try {
				if (cursor.moveToFirst()) {
					// Only the first favorite row for the article id is restored. Null means none
					// exists or no cursor was returned.
					dbInfo = new FavoriteDbWarpper().restore(cursor);
				}
			} finally {
				cursor.close();
			}
		}
		return dbInfo;
	}
	
	/**
	 * 获取所有的收藏文章
	 * @return
	 */
	public ArrayList<ArticleDbWarpper> getAllFavoriteArticle(Context context, String userId){
		ArrayList<ArticleDbWarpper> favorites = new ArrayList<ArticleDbWarpper>();
		// Queries the join URI with a null projection, so every column the join yields reaches
		// restoreFavorite, which builds one article from each row.
		Cursor cursor = context.getContentResolver().query(FavoriteContent.FavoriteInfo.JOIN_ARTICLE_CONTENT_URI, null, null, null, null);
		if (null != cursor) {
			try {
				while(cursor.moveToNext()){
					ArticleDbWarpper article = new ArticleDbWarpper().restoreFavorite(cursor);
					favorites.add(article);
				}
			} finally {
				cursor.close();
			}
		}
		return favorites;
	}
	
	/**
	 * 获取用户信息
	 * @return
	 */
	public UserInfoDbWarpper getUserInfo(){
		Cursor cursor = mContext.getContentResolver().query(UserInfoContent.UserInfo.CONTENT_URI, UserInfoContent.UserInfo.CONTENT_PROJECTION, null, null, null);
		UserInfoDbWarpper dbInfo = null;
		if(cursor != null){
			try{
				if(cursor.moveToFirst())dbInfo = new UserInfoDbWarpper().restore(cursor);
			}catch(Exception e){
				Log.e(TAG, "get user info excetpion:"+e);
			}finally{
				if(cursor != null)cursor.close();
			}
		}
		
		return dbInfo;
	}
	
	/**
	 * 删除用户信息
	 * @return
	 */
	public int deleteUserInfo(){
		// The stored user id and token are set to empty strings before the rows are deleted. The
		// return value is the number of deleted user rows.
		Configs.saveUserId(mContext, "");
		Configs.saveToken(mContext, "");
		return mContext.getContentResolver().delete(UserInfoContent.UserInfo.CONTENT_URI, null, null);
	}
	
	/**
	 * 获取启动动画
	 * @return
	 */
	public SplashPicDbWarpper getSplashPic(){
		Cursor cursor = mContext.getContentResolver().query(SplashPicContent.SplashPicInfo.CONTENT_URI, SplashPicContent.SplashPicInfo.CONTENT_PROJECTION, null, null, null);
		SplashPicDbWarpper dbInfo = null;
		if(cursor != null){
			try{
				// Only the first splash row is read. Null means there is none, no cursor was
				// returned, or restore failed and was logged.
				if(cursor.moveToFirst())dbInfo = new SplashPicDbWarpper().restore(cursor);
			}catch(Exception e){
				Log.e(TAG, "get splash pic excetpion:"+e);
			}finally{
				if(cursor != null)cursor.close();
			}
		}
		
		return dbInfo;
	}
	
}
