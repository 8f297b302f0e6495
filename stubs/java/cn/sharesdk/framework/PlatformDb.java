/*
 * Stand-in for ShareSDK's per-platform account store (cn.sharesdk.framework, not served by any
 * registry). The identity a stand-in authorization makes is kept in this app's preferences, one
 * file per platform, so it stays the same across runs.
 */
package cn.sharesdk.framework;

import android.content.Context;
import android.content.SharedPreferences;

public class PlatformDb {

	private final SharedPreferences mPrefs;

	PlatformDb(Context context, String platformName) {
		mPrefs = context.getSharedPreferences("sharesdk_" + platformName, Context.MODE_PRIVATE);
	}

	void save(String userId, String token, String userName) {
		mPrefs.edit().putString("userId", userId).putString("token", token)
				.putString("userName", userName).commit();
	}

	public String getUserId() {
		return mPrefs.getString("userId", "");
	}

	public String getToken() {
		return mPrefs.getString("token", "");
	}

	/**
	 * Nothing in this stub writes userIcon, so this always gives an empty string, unlike the real
	 * store, which keeps the platform's avatar.
	 */
	public String getUserIcon() {
		return mPrefs.getString("userIcon", "");
	}

	public String getUserName() {
		return mPrefs.getString("userName", "");
	}
}
