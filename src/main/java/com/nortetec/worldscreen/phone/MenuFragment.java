/*
 * Fills the sliding menu panel with the user's avatar and nickname, the image cache size, and
 * entries that open other screens, start MainActivity's offline download or clear the image disc
 * cache. The cache size is recomputed when the view is made, on every resume and after a clear.
 * User info is rebound when the view is made, on resume, and when the login or user center screen
 * returns RESULT_OK. The download entry casts getActivity() to MainActivity, so this fragment must
 * be hosted there.
 */
package com.nortetec.worldscreen.phone;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Intent;
import android.graphics.Bitmap;
import android.os.AsyncTask;
import android.os.Bundle;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nortetec.worldscreen.phone.common.Common;
import com.nortetec.worldscreen.phone.engine.database.UserInfoDbWarpper;
import com.nortetec.worldscreen.phone.util.CommonUtils;
import com.nortetec.worldscreen.phone.util.FileUtils;
import com.nortetec.worldscreen.phone.widget.CircleImageView;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.io.File;

public class MenuFragment extends BaseFragment implements View.OnClickListener {
	
	private TextView mClearCacheValueTv;

	private CircleImageView mAvatar;

	private TextView mUserName;

	/**
	 * Task type for SettingAsyncTask; only this type is handled.
	 */
	private final static int TYPE_CLEAR_CACHE = 0;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_menu, container,
				false);
		
		mAvatar = (CircleImageView) rootView.findViewById(R.id.avatar);
		mUserName = (TextView) rootView.findViewById(R.id.user_name);
		
		rootView.findViewById(R.id.avatar).setOnClickListener(this);
		
		rootView.findViewById(R.id.activity_area).setOnClickListener(this);
		rootView.findViewById(R.id.my_magazine_area).setOnClickListener(this);
		rootView.findViewById(R.id.outline_download_area)
				.setOnClickListener(this);
		rootView.findViewById(R.id.setting_area).setOnClickListener(this);
		rootView.findViewById(R.id.clear_cache_area).setOnClickListener(this);
		mClearCacheValueTv = (TextView) rootView.findViewById(R.id.clear_cache_value_tv);
		// Size of the image cache directory under the base path, shown through the
		// menufragment_cache_size format string.
		double cacheSize = FileUtils.getDirSize(
				new File(Common.getBasePath() + Common.IMAGE_CACHE_DIR));
		mClearCacheValueTv.setText(String.format(
				getString(R.string.menufragment_cache_size),
				cacheSize));
		bindUserInfo();
		
		return rootView;
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}
	
	@Override
	public void onResume() {
		super.onResume();
		double cacheSize = FileUtils.getDirSize(
				new File(Common.getBasePath() + Common.IMAGE_CACHE_DIR));
		mClearCacheValueTv.setText(String.format(
				getString(R.string.menufragment_cache_size),
				cacheSize));
		bindUserInfo();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.avatar:
			// With no stored user the avatar opens login (request 0), otherwise the user center
			// (request 1). Both come back through onActivityResult.
			UserInfoDbWarpper userInfo = mDataEngineContext.getUserInfo(); 
			if(userInfo == null){
				startActivityForResult(new Intent(getActivity(), LoginActivity.class), 0);
			}else{
				startActivityForResult(new Intent(getActivity(), UserCenterActivity.class), 1);
			}
			break;
		case R.id.activity_area: // 我的活动
			getActivity().startActivity(
					new Intent(getActivity(), WebViewActivity.class));
			break;
		case R.id.my_magazine_area: // 我的杂志
			getActivity().startActivity(
					new Intent(getActivity(), MyMagazineActivity.class));
			break;
		case R.id.outline_download_area: // 离线下载
			((MainActivity) getActivity()).showContent();
			((MainActivity) getActivity()).getSlidingMenu().setTouchModeAbove(SlidingMenu.TOUCHMODE_NONE);
			((MainActivity) getActivity()).downloadStart();
			break;
		case R.id.setting_area: // 设置
			getActivity().startActivity(
					new Intent(getActivity(), SettingActivity.class));
			break;
		case R.id.clear_cache_area: // 清空缓存
			new SettingAsyncTask(TYPE_CLEAR_CACHE).execute(null, null, null);
			break;
		default:
			break;
		}

	}
	
	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
		case 0:
		case 1:
			// Either screen returning RESULT_OK rebinds the avatar and name; any other result
			// leaves them as they are.
			if(resultCode == Activity.RESULT_OK){
				bindUserInfo();
			}
			break;
		default:
			break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}
	
	/**
	 * With no user, the placeholder avatar and login text are shown. With a user, the avatar loads
	 * only if its URL is non-empty and the name changes only if the nickname is non-empty, so an
	 * empty nickname leaves the earlier text in place.
	 */
	private void bindUserInfo(){
		UserInfoDbWarpper userInfo = mDataEngineContext.getUserInfo(); 
		if(userInfo == null){
			mAvatar.setImageResource(R.drawable.account_no_avatar);
			mUserName.setText(getResources().getString(R.string.menufragment_login));
		}else{
			if(!TextUtils.isEmpty(userInfo.Avatar)){
				String imageUrl = CommonUtils.getValidImageUrl(getActivity(),
						userInfo.Avatar);
				mImageLoader.displayImage(imageUrl, mAvatar,
						mOptions,new ImageLoadingListener() {
							
							@Override
							public void onLoadingStarted(String imageUri, View view) {

							}
							
							@Override
							public void onLoadingFailed(String imageUri, View view,
									FailReason failReason) {
								/**如果Imageload图片加载失败，则需删除缓存图片*/
								if(!TextUtils.isEmpty(imageUri)){
									// The name passed to FileUtils.deleteFiles is the one
									// Md5FileNameGenerator gives the failed URI.
									String fileName = new Md5FileNameGenerator().generate(imageUri);
									if(!TextUtils.isEmpty(fileName)){
										FileUtils.deleteFiles(fileName);	
									}
								}
							}
							
							@Override
							public void onLoadingComplete(String imageUri, View view,
									Bitmap loadedImage) {

							}
							
							@Override
							public void onLoadingCancelled(String imageUri, View view) {

							}
						});
			}
			
			if(!TextUtils.isEmpty(userInfo.NickName)){
				mUserName.setText(userInfo.NickName);
			}
		}
	}

	/**
	 * Runs one settings action off the main thread behind a progress dialog the user cannot
	 * cancel.
	 */
	private class SettingAsyncTask extends AsyncTask<Void, Void, Void> {

		private ProgressDialog mDialog;
		private int mType;

		public SettingAsyncTask(int type) {
			mType = type;
		}

		@Override
		protected void onPreExecute() {

			mDialog = new ProgressDialog(getActivity());
			if (mType == TYPE_CLEAR_CACHE)
				mDialog.setMessage("清除缓存...");

			mDialog.setIndeterminate(false);
			mDialog.setCancelable(false);
			mDialog.show();
		}

		@Override
		protected Void doInBackground(Void... params) {

			switch (mType) {
			case TYPE_CLEAR_CACHE:
				// The disc cache is cleared on the background thread. The 3000 ms sleep keeps the
				// dialog up at least that long, even when clearing is quick.
				ImageLoader.getInstance().clearDiscCache();
				try {
					Thread.sleep(3000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				break;
			default:
				break;
			}

			return null;
		}

		@Override
		protected void onPostExecute(Void result) {

			switch (mType) {
			case TYPE_CLEAR_CACHE:
				double cacheSize = FileUtils.getDirSize(
						new File(Common.getBasePath() + Common.IMAGE_CACHE_DIR));
				// The size is read again after clearing, so the shown value reflects whatever is
				// left in the directory.
				mClearCacheValueTv.setText(String.format(
						getString(R.string.menufragment_cache_size),
						cacheSize));
				break;
			default:
				break;
			}
			// The dialog is dismissed only after the new size has been shown.
			mDialog.dismiss();
		}

	}

}
