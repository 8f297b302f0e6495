/*
 * Runs the login screen, which offers email and password login and social login through ShareSDK
 * with Sina Weibo or QZone. Both paths send a request through mDataEngineContext and store the
 * returned id. Replies arrive in onMessage, which accepts only replies carrying one of those
 * stored ids. A successful login sets RESULT_OK and finishes the activity. A successful
 * registration started from here also sets RESULT_OK and finishes. The activity registers as a
 * message receiver in onResume, and initData relies on the buttons that initView has already
 * looked up.
 */
package com.nortetec.worldscreen.phone;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.PlatformDb;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qzone.QZone;

import com.nortetec.worldscreen.phone.engine.DataEngineContext;
import com.nortetec.worldscreen.phone.engine.ErrorCode;
import com.nortetec.worldscreen.phone.engine.EventLog;
import com.nortetec.worldscreen.phone.util.CommonUtils;
import com.nortetec.worldscreen.phone.widget.HeaderButton;

import java.util.HashMap;

/**
 * 登录界面
 */
public class LoginActivity extends BaseActivity implements
		OnClickListener,
		DataEngineContext.OnMessageListener {
	/**
	 * Request code for RegisterActivity, matched in onActivityResult.
	 */
	private final int REQUEST_REGISTER = 0;

	private HeaderButton leftButton;

	private EditText mEdtEmail;
	private EditText mEdtPassword;

	private Button mBtnRegister;
	private Button mBtnLogin;
	private Button mBtnBack;
	private Button mBtnQQ;
	private Button mBtnWeibo;

	private String mRefer;
	/**
	 * Holds the id of the latest email login request, which onMessage compares with each reply. A
	 * value of 0 means no login request has been sent yet.
	 */
	private int mRequestLoginId;
	/**
	 * Holds the id of the latest social login request, which onMessage also accepts.
	 */
	private int mRequestSocialLoginId;

	/**
	 * Only callbacks with action ACTION_AUTHORIZING are handled, and their texts refer to
	 * authorization. Other actions are ignored.
	 */
	private PlatformActionListener mActionListener = new PlatformActionListener() {
		@Override
		public void onError(Platform platform, int action, Throwable t) {
			if (action == Platform.ACTION_AUTHORIZING) {
				showShareResult("授权出错");
			}
		}

		@Override
		public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
			if (action == Platform.ACTION_AUTHORIZING) {
				sendThirdPartyProfile(platform.getName(), platform.getDb());
			}
		}

		@Override
		public void onCancel(Platform platform, int action) {
			if (action == Platform.ACTION_AUTHORIZING) {
				showShareResult("授权取消");
			}
		}
	};

	@Override
	public void onResume() {
		super.onResume();
		if (mDataEngineContext != null) {
			// The activity registers again on every resume so that onMessage receives replies from
			// the data engine. Registration is skipped while the context is null.
			mDataEngineContext.registerReceiver(this, this);
		}
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void initView() {
		setHeaderBackgroundResource(R.drawable.header_gray_bg);
		setHeaderCenterViewText("登录");
		// onClick checks this button's id before the switch on the other view ids.
		leftButton = new HeaderButton(this, R.drawable.header_back_blue_selector);
		setHeaderLeftView(leftButton);

		LinearLayout contentView = (LinearLayout) LinearLayout.inflate(this, R.layout.activity_login, null);

		mEdtEmail = (EditText) contentView.findViewById(R.id.email);
		mEdtPassword = (EditText) contentView.findViewById(R.id.psw);

		mBtnLogin = (Button) contentView.findViewById(R.id.login);
		mBtnRegister = (Button) contentView.findViewById(R.id.reg);
		mBtnQQ = (Button) contentView.findViewById(R.id.qq);
		mBtnWeibo = (Button) contentView.findViewById(R.id.weibo);

		setContent(contentView);
	}

	@Override
	public void initData() {
		// These buttons are looked up in initView, so initView has to run first.
		mBtnLogin.setOnClickListener(this);
		mBtnRegister.setOnClickListener(this);
		mBtnQQ.setOnClickListener(this);
		mBtnWeibo.setOnClickListener(this);
	}

	private void thirdPartyLogin(String platformName) {
		// The progress dialog opened here is hidden when onMessage handles a reply of type 106 or
		// 107.
		showProgressDialog("正在登录...");
		ShareSDK.initSDK(this);
		Platform platform = ShareSDK.getPlatform(this, platformName);
		platform.SSOSetting(true);
		platform.setPlatformActionListener(mActionListener);

		// A platform that is already authorized sends its stored profile right away. Otherwise
		// authorize() runs, and mActionListener.onComplete sends the profile after authorization.
		if (platform.isValid()) {
			sendThirdPartyProfile(platformName, platform.getDb());
		} else {
			platform.authorize();
		}
	}

	private void sendThirdPartyProfile(String platformName, PlatformDb platformDb) {
		// Sina Weibo maps to "1" and QZone maps to "6". Any other platform name leaves the type as
		// an empty string.
		String loginType = "";

		if (platformName.equals(SinaWeibo.NAME)) {
			loginType = "1";
		} else if (platformName.equals(QZone.NAME)) {
			loginType = "6";
		}

		// The id is stored so that onMessage accepts the reply. An empty string is passed as the
		// fifth argument.
		mRequestSocialLoginId = mDataEngineContext.requestSocialUserLogin(
				loginType,
				platformDb.getUserId(),
				platformDb.getToken(),
				platformDb.getUserIcon(),
				"",
				platformDb.getUserName());
	}

	private void doLogin() {
		String email = mEdtEmail.getText().toString();
		String password = mEdtPassword.getText().toString();

		// Empty fields are checked first and the email format second, so only input that passes
		// both checks reaches requestLogin.
		if (TextUtils.isEmpty(email) || TextUtils.isEmpty(password)) {
			showToast("邮箱和密码不能为空");
		} else if (!CommonUtils.validateEmail(email)) {
			showToast("邮箱格式不正确");
		} else {
			requestLogin();
		}
	}

	private void showToast(final String msg) {		
		// new Handler() binds to the Looper of the calling thread, so this method must be called
		// from a thread that has one. The toast appears on a later pass of that loop.
		new Handler().post(new Runnable() {
			@Override
			public void run() {
				Toast.makeText(LoginActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	@Override
	public void onClick(View view) {
		// The keyboard is hidden before the activity finishes.
		if (leftButton.getId() == view.getId()) {
			CommonUtils.toggleKeyboard(LoginActivity.this, null, false);
			finish();
		} else {
			switch (view.getId()) {
				case R.id.reg:
					// The outcome of registration is handled in onActivityResult under
					// REQUEST_REGISTER.
					startActivityForResult(
							new Intent(this, RegisterActivity.class),
							REQUEST_REGISTER);
					break;
				case R.id.login:
					doLogin();
					break;
				case R.id.weibo:
					thirdPartyLogin(SinaWeibo.NAME);
					break;
				case R.id.qq:
					thirdPartyLogin(QZone.NAME);
					break;
				default:
					break;
			}
		}
	}

	@Override
	public void onMessage(Message msg) {
		// 106 and 107 are handled alike. A reply counts only when arg1 is SUCCESS, obj is non-null and
		// its id matches one of the two pending requests, and arg2 of 1 means success. Replies
		// with other ids are ignored, but the progress dialog is still hidden.
		switch (msg.what) {
			case 106:
			case 107:
				if (msg.arg1 == ErrorCode.SUCCESS && msg.obj != null) {
					if (msg.getData().getInt("id") == mRequestLoginId || msg.getData().getInt("id") == mRequestSocialLoginId) {
						if (msg.arg2 == 1) {
							setResult(RESULT_OK);
							showToast("登录成功");
							CommonUtils.toggleKeyboard(LoginActivity.this, null, false);
							
							// Records a "login" event whose value is the current time in
							// milliseconds as a string.
							EventLog.getInstance().saveEvent("login", String.valueOf(System.currentTimeMillis()));
							finish();
						} else {
							if (msg.obj != null) {
								// In this branch obj holds the failure text that the server sent,
								// and it is shown to the user.
								showToast((String) msg.obj);
							} else {
								showToast("登录失败");
							}
						}
					}
				} else {
					// This generic failure toast is shown whenever arg1 is not SUCCESS or obj is
					// null, whatever the reply's id.
					showToast("登录失败");
				}

				hideProgressDialog();
				break;
			default:
				break;
		}
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		switch (requestCode) {
			case REQUEST_REGISTER:
				if (resultCode == RESULT_OK) {
					// A successful registration counts as a login, so RESULT_OK goes on to whoever
					// started this activity.
					setResult(RESULT_OK);
					finish();
				}
				break;
			default:
				break;
		}
		super.onActivityResult(requestCode, resultCode, data);
	}

	private void requestLogin() {
		// Cancels an earlier email login before the new one is sent. The new id then replaces the
		// old one, so only the reply to the latest request matches.
		if (mRequestLoginId != 0) {
			mDataEngineContext.cancelRequest(mRequestLoginId);
		}
		mRequestLoginId = mDataEngineContext.requestUserLogin(
				mEdtEmail.getText().toString(),
				mEdtPassword.getText().toString());
	}
}
