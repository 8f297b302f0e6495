/*
 * Profile editing screen built on BaseActivity. initData loads the stored user, and each edit
 * updates a local copy (the user row plus its parsed extension fields) and redraws it. Save sends
 * the whole copy through the data engine, and replies arrive in onMessage, which accepts only the
 * one matching the last request id. Avatar changes take a side path: pick, copy and upload on a
 * worker thread, then save on the UI thread.
 */
package com.nortetec.worldscreen.phone;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.google.gson.Gson;
import com.nortetec.worldscreen.phone.common.Common;
import com.nortetec.worldscreen.phone.engine.DataEngineContext;
import com.nortetec.worldscreen.phone.engine.ErrorCode;
import com.nortetec.worldscreen.phone.engine.PostFileTask;
import com.nortetec.worldscreen.phone.engine.RequestUrl;
import com.nortetec.worldscreen.phone.engine.Task;
import com.nortetec.worldscreen.phone.engine.TaskListener;
import com.nortetec.worldscreen.phone.engine.database.UserInfoDbWarpper;
import com.nortetec.worldscreen.phone.engine.database.UserInfoExtent;
import com.nortetec.worldscreen.phone.util.CommonUtils;
import com.nortetec.worldscreen.phone.widget.CircleImageView;
import com.nortetec.worldscreen.phone.widget.HeaderButton;

import java.io.File;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.HashMap;

/**
 * 个人资料页面
 * Shows the logged-in user. Each row opens UserInfoSettingActivity for result with "info_type"
 * (nickname 1; sex 2; tel 3; address 4; city 5) and "info_type_value", and the edited value comes
 * back as "info_detail". Edits are kept here until the header "save" sends them (code 108). A new
 * avatar is uploaded first (code 109 path) and then sent the same way. Opened by UserCenterActivity
 * and, with "is_from_register", right after registration; both open the same screen.
 */
public class UserDetailInfoActivity extends BaseActivity implements
		View.OnClickListener, DataEngineContext.OnMessageListener {

	/**
	 * Kept apart from the info types 1 to 5, which also serve as request codes, so
	 * onActivityResult can tell the picker's result from a setting screen's.
	 */
	private static final int REQUEST_PICK_AVATAR = 100;

	// Sex as stored in UserInfoDbWarpper.Sex; any other value (0 for a new user) shows as empty.
	private static final int SEX_MALE = 1;
	private static final int SEX_FEMALE = 2;

	private HeaderButton leftButton;
	private HeaderButton mRightButton;// 保存

	private CircleImageView mAvatarIv;
	private TextView mNickNameTv;
	private TextView mSexTv;
	private TextView mTelTv;
	private TextView mAddressTv;
	private TextView mCityTv;

	/**
	 * Edited in place by onActivityResult and onAvatarUploaded, and replaced by the stored row
	 * after a successful save.
	 */
	private UserInfoDbWarpper mUserInfo;
	/**
	 * Parsed from mUserInfo.InfoExtent. Edits land here and are turned back into json only when an
	 * update is sent.
	 */
	private UserInfoExtent mInfoExtent;

	/**
	 * Id of the pending update request; 0 when none was sent.
	 */
	private int mRequestUpdateId;

	@Override
	public void initView() {
		setHeaderBackgroundResource(R.drawable.header_gray_bg);
		setHeaderCenterViewText(getString(R.string.user_detail_info_title));
		leftButton = new HeaderButton(this, R.drawable.header_back_blue_selector);
		setHeaderLeftView(leftButton);
		mRightButton = new HeaderButton(this, getString(R.string.save));
		// The dimension is read in pixels, so the unit must be PX to keep it from being scaled
		// again.
		mRightButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(R.dimen.text_size_header_right));
		setHeaderRightView(mRightButton);

		LinearLayout content = (LinearLayout) LinearLayout.inflate(this,
				R.layout.activity_user_detail_info, null);
		mAvatarIv = (CircleImageView) content.findViewById(R.id.user_detail_info_avatar_iv);
		mNickNameTv = (TextView) content.findViewById(R.id.user_detail_info_nickname_tv);
		mSexTv = (TextView) content.findViewById(R.id.user_detail_info_sex_tv);
		mTelTv = (TextView) content.findViewById(R.id.user_detail_info_tel_tv);
		mAddressTv = (TextView) content.findViewById(R.id.user_detail_info_address_tv);
		mCityTv = (TextView) content.findViewById(R.id.user_detail_info_city_tv);

		// Every row reports to this activity's onClick, which tells them apart by row id.
		content.findViewById(R.id.user_detail_info_avatar_rl).setOnClickListener(this);
		content.findViewById(R.id.user_detail_info_nickname_rl).setOnClickListener(this);
		content.findViewById(R.id.user_detail_info_sex_rl).setOnClickListener(this);
		content.findViewById(R.id.user_detail_info_tel_rl).setOnClickListener(this);
		content.findViewById(R.id.user_detail_info_address_rl).setOnClickListener(this);
		content.findViewById(R.id.user_detail_info_city_rl).setOnClickListener(this);
		setContent(content);
	}

	@Override
	public void initData() {
		// Read once here; later values come from this screen's edits or from the engine's stored
		// row after a save.
		mUserInfo = mDataEngineContext.getUserInfo();
		// Nothing to show without a logged-in user.
		if (mUserInfo == null) {
			showToast(this, "请先登录。");
			finish();
			return;
		}
		// Never null after this line, because parseInfoExtent falls back to empty fields.
		mInfoExtent = parseInfoExtent(mUserInfo.InfoExtent);
		bindUserInfo();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Registered on every resume; BaseActivity.onDestroy unregisters it.
		if (mDataEngineContext != null) {
			mDataEngineContext.registerReceiver(this, this);
		}
	}

	@Override
	public void onClick(View v) {
		// The header buttons are checked first, using the fixed ids that setHeaderView gave them.
		if (leftButton.getId() == v.getId()) {
			finish();
		} else if (mRightButton.getId() == v.getId()) {
			requestUpdate();
		} else {
			switch (v.getId()) {
			case R.id.user_detail_info_avatar_rl: {
				// Any app that can return an image may answer, and its result arrives with
				// REQUEST_PICK_AVATAR.
				Intent intent = new Intent(Intent.ACTION_GET_CONTENT);
				intent.setType("image/*");
				startActivityForResult(intent, REQUEST_PICK_AVATAR);
			}
				break;
			case R.id.user_detail_info_nickname_rl:
				startInfoSetting(1, mUserInfo.NickName);
				break;
			case R.id.user_detail_info_sex_rl:
				// Sex is passed as its display text, e.g. the male string for 1, and comes back as
				// text too.
				startInfoSetting(2, getSexText(mUserInfo.Sex));
				break;
			case R.id.user_detail_info_tel_rl:
				startInfoSetting(3, mInfoExtent.phone);
				break;
			case R.id.user_detail_info_address_rl:
				startInfoSetting(4, mInfoExtent.address);
				break;
			case R.id.user_detail_info_city_rl:
				startInfoSetting(5, mInfoExtent.city);
				break;
			default:
				break;
			}
		}
	}

	/**
	 * The info type doubles as the request code.
	 */
	private void startInfoSetting(int type, String value) {
		Intent intent = new Intent(this, UserInfoSettingActivity.class);
		intent.putExtra("info_type", type);
		intent.putExtra("info_type_value", value);
		startActivityForResult(intent, type);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		super.onActivityResult(requestCode, resultCode, data);
		// A cancelled picker or setting screen, or a missing user, changes nothing.
		if (resultCode != Activity.RESULT_OK || data == null || mUserInfo == null) {
			return;
		}
		if (requestCode == REQUEST_PICK_AVATAR) {
			if (data.getData() != null) {
				uploadAvatar(data.getData());
			}
			return;
		}
		String value = data.getStringExtra("info_detail");
		switch (requestCode) {
		case 1:
			mUserInfo.NickName = value;
			break;
		case 2:
			// Only text equal to the male string gives SEX_MALE; any other returned text, even an
			// empty string, is stored as SEX_FEMALE.
			mUserInfo.Sex = getString(R.string.male).equals(value) ? SEX_MALE : SEX_FEMALE;
			break;
		case 3:
			mInfoExtent.phone = value;
			break;
		case 4:
			mInfoExtent.address = value;
			break;
		case 5:
			mInfoExtent.city = value;
			break;
		default:
			break;
		}
		// Shows the edit at once, but nothing reaches the server until the save button or an
		// avatar upload calls requestUpdate.
		bindUserInfo();
	}

	/**
	 * Copies the picked image to a cache file and posts it to the image server on a worker thread
	 * (PostFileTask blocks). The returned url becomes the avatar and is sent with an update.
	 */
	private void uploadAvatar(final Uri uri) {
		showProgressDialog("正在上传头像...");
		// Copying and uploading both block, so they run off the UI thread, and their result is
		// reported through onAvatarUploaded.
		new Thread() {
			@Override
			public void run() {
				String path = null;
				try {
					path = copyToCacheFile(uri);
				} catch (Exception e) {
					e.printStackTrace();
				}
				// A failed copy is reported the same way as a failed upload.
				if (path == null) {
					onAvatarUploaded(null);
					return;
				}
				// The upload url is the image server base plus the path mapped under key 109.
				String url = Common.getImageServer(UserDetailInfoActivity.this)
						+ RequestUrl.REQUEST_URL_MAPS.get(109);
				new PostFileTask(UserDetailInfoActivity.this, "avatar", url,
						new HashMap<String, String>(), path, new TaskListener() {
							@Override
							public void taskStart(Task task, String title) {
							}

							@Override
							public void taskProgress(Task task, String title, int total,
									int progress) {
							}

							@Override
							public void taskErr(Task task, String title, String message) {
								onAvatarUploaded(null);
							}

							@Override
							public void taskCompleted(Task task, String title, String filePath) {
								// filePath is the "url" of the reply, "" when it had none.
								onAvatarUploaded(filePath);
							}

							@Override
							public void taskCanceled(Task task, String title) {
								onAvatarUploaded(null);
							}
						}).doTask();
			}
		}.start();
	}

	/**
	 * Called on the upload thread; the result is handled on the UI thread.
	 */
	private void onAvatarUploaded(final String avatarUrl) {
		mUIHandler.post(new Runnable() {
			@Override
			public void run() {
				hideProgressDialog();
				// Null (from an error or cancel) and "" (from a reply without a url) both count as
				// failure, which leaves the old avatar in place.
				if (TextUtils.isEmpty(avatarUrl)) {
					showToast(UserDetailInfoActivity.this, "头像上传失败");
				} else {
					mUserInfo.Avatar = avatarUrl;
					bindUserInfo();
					// Saves at once, sending the new avatar together with any unsaved edits.
					requestUpdate();
				}
			}
		});
	}

	private String copyToCacheFile(Uri uri) throws Exception {
		// A file uri already names a readable path, so that file is uploaded without copying.
		if ("file".equals(uri.getScheme())) {
			return uri.getPath();
		}
		// The cache file has one fixed name, so each upload overwrites the previous copy.
		File file = new File(getCacheDir(), "avatar_upload.jpg");
		InputStream is = getContentResolver().openInputStream(uri);
		// A provider that gives no stream makes the caller see a null path, which is reported as a
		// failed upload.
		if (is == null) {
			return null;
		}
		FileOutputStream fos = new FileOutputStream(file);
		try {
			byte[] buffer = new byte[8192];
			int size;
			// Copies in 8 KB chunks until read returns -1 at the end of the stream.
			while ((size = is.read(buffer)) != -1) {
				fos.write(buffer, 0, size);
			}
		} finally {
			fos.close();
			is.close();
		}
		return file.getAbsolutePath();
	}

	/**
	 * Sends the whole user row with the edited fields. A pending request is cancelled first so
	 * only the latest reply can match mRequestUpdateId.
	 */
	private void requestUpdate() {
		if (mUserInfo == null) {
			return;
		}
		if (mRequestUpdateId != 0) {
			// Example: an avatar upload that finishes while a save is pending replaces that save
			// with one that carries all fields.
			mDataEngineContext.cancelRequest(mRequestUpdateId);
		}
		showProgressDialog("正在保存...");
		// Unchanged fields are sent too, because the whole row goes out; the extension fields
		// travel as one json string.
		mRequestUpdateId = mDataEngineContext.requestUserInfoUpdate(mUserInfo.Avatar,
				mUserInfo.NickName, mUserInfo.UserName, mUserInfo.Password, mUserInfo.Email,
				mUserInfo.Sex, new Gson().toJson(mInfoExtent));
	}

	/**
	 * On success DataEngineContext has already stored the returned user, so the row is read back
	 * and shown. obj is the server message, null when the request itself failed.
	 */
	@Override
	public void onMessage(Message msg) {
		switch (msg.what) {
		case 108:
			// The request id travels in the message bundle, so replies to cancelled requests, or
			// to requests from elsewhere, are dropped.
			if (mRequestUpdateId == 0 || msg.getData().getInt("id") != mRequestUpdateId) {
				return;
			}
			// Cleared before handling, so the next save starts without cancelling anything.
			mRequestUpdateId = 0;
			hideProgressDialog();
			// Success needs both the engine code and a server flag of 1 in arg2; if either is
			// missing, the reply is treated as a failure.
			if (msg.arg1 == ErrorCode.SUCCESS && msg.arg2 == 1) {
				showToast(this, TextUtils.isEmpty((String) msg.obj) ? "保存成功" : (String) msg.obj);
				UserInfoDbWarpper userInfo = mDataEngineContext.getUserInfo();
				// If no stored row comes back, the local copy with its edits stays on screen.
				if (userInfo != null) {
					mUserInfo = userInfo;
					mInfoExtent = parseInfoExtent(mUserInfo.InfoExtent);
				}
				bindUserInfo();
			} else {
				showToast(this, TextUtils.isEmpty((String) msg.obj) ? "保存失败" : (String) msg.obj);
			}
			break;
		default:
			break;
		}
	}

	// InfoExtent holds the UserInfoExtent json; an empty or bad value gives empty fields.
	private UserInfoExtent parseInfoExtent(String json) {
		UserInfoExtent extent = null;
		if (!TextUtils.isEmpty(json)) {
			try {
				extent = new Gson().fromJson(json, UserInfoExtent.class);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// Example: null, "" or malformed json all give a fresh UserInfoExtent.
		return extent == null ? new UserInfoExtent() : extent;
	}

	private String getSexText(int sex) {
		if (sex == SEX_MALE) {
			return getString(R.string.male);
		} else if (sex == SEX_FEMALE) {
			return getString(R.string.female);
		}
		return "";
	}

	// 绑定用户信息
	private void bindUserInfo() {
		// Without an avatar url, the bundled placeholder is shown instead of loading an image.
		if (TextUtils.isEmpty(mUserInfo.Avatar)) {
			mAvatarIv.setImageResource(R.drawable.account_no_avatar);
		} else {
			mImageLoader.displayImage(CommonUtils.getValidImageUrl(this, mUserInfo.Avatar),
					mAvatarIv, mOptions);
		}
		mNickNameTv.setText(mUserInfo.NickName);
		mSexTv.setText(getSexText(mUserInfo.Sex));
		mTelTv.setText(mInfoExtent.phone);
		mAddressTv.setText(mInfoExtent.address);
		mCityTv.setText(mInfoExtent.city);
	}
}
