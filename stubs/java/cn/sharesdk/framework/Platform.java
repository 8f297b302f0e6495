/*
 * Stand-in for ShareSDK's platform handle (cn.sharesdk.framework, a sign-in and share SDK no
 * registry serves). No network: authorize() makes an identity on this device (an id kept across
 * runs, a new token, the platform's name as the user name) and reports it through the listener;
 * share() reports completion. Callbacks run on the calling thread.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.text.TextUtils;
import android.util.Log;

import java.util.HashMap;
import java.util.UUID;

public class Platform {

	public static final int ACTION_AUTHORIZING = 1;
	public static final int ACTION_SHARE = 9;

	/** What a share sends: the article's title, text and picture. */
	public static class ShareParams {
		private String mTitle;
		private String mText;
		private String mImageUrl;

		public void setTitle(String title) {
			mTitle = title;
		}

		public void setText(String text) {
			mText = text;
		}

		public void setImageUrl(String imageUrl) {
			mImageUrl = imageUrl;
		}
	}

	private final String mName;
	private final PlatformDb mDb;
	private PlatformActionListener mListener;

	protected Platform(Context context, String name) {
		mName = name;
		mDb = new PlatformDb(context, name);
	}

	public String getName() {
		return mName;
	}

	public PlatformDb getDb() {
		return mDb;
	}

	/** Whether single sign-on through the platform's own app is turned off; no app is used here. */
	public void SSOSetting(boolean disabled) {
	}

	public void setPlatformActionListener(PlatformActionListener listener) {
		mListener = listener;
	}

	public boolean isValid() {
		return !TextUtils.isEmpty(mDb.getToken());
	}

	/**
	 * Authorization here never fails or is cancelled, so onError and onCancel are never called;
	 * the real SDK reports those when the user declines or the request fails.
	 */
	public void authorize() {
		String userId = mDb.getUserId();
		if (TextUtils.isEmpty(userId)) {
			userId = UUID.randomUUID().toString().replace("-", "");
		}
		mDb.save(userId, UUID.randomUUID().toString().replace("-", ""), mName);
		if (mListener != null) {
			mListener.onComplete(this, ACTION_AUTHORIZING, new HashMap<String, Object>());
		}
	}

	public void share(ShareParams params) {
		Log.i("ShareSDK", mName + " share: " + params.mTitle + " / " + params.mText + " / " + params.mImageUrl);
		if (mListener != null) {
			mListener.onComplete(this, ACTION_SHARE, new HashMap<String, Object>());
		}
	}
}
