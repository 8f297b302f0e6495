/*
 * Shows the settings screen and applies each change immediately: reading text size, push messages,
 * Wi-Fi-only downloads, the version check and a link to feedback. initView builds the views and
 * initData fills them from Configs and PushUtils, so initView must run first. A version check
 * sends a request through DataEngineContext and shows a progress dialog. onMessage accepts only
 * the reply whose id matches mRequestAppVersionId. A good reply is passed, two seconds later,
 * through mDismissProgressHandler to checkAppVersion, which offers an optional or forced upgrade.
 * mRequestAppVersionId and mProgressDialog are the state these steps share.
 */
package com.nortetec.worldscreen.phone;

import android.app.Activity;
import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.TypedValue;
import android.view.KeyEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.nordavex.mixobserver.GlobalSettingParameter;
import com.nordavex.mixobserver.MixPlayerApplication;
import com.nordavex.mixobserver.util.AppUpgradeService;
import com.nortetec.worldscreen.phone.common.Common;
import com.nortetec.worldscreen.phone.common.Configs;
import com.nortetec.worldscreen.phone.engine.DataEngineContext;
import com.nortetec.worldscreen.phone.engine.ErrorCode;
import com.nortetec.worldscreen.phone.engine.res.GetAppVersionResBody;
import com.nortetec.worldscreen.phone.engine.utils.GsonUtils;
import com.nortetec.worldscreen.phone.util.CommonUtils;
import com.nortetec.worldscreen.phone.util.FileUtils;
import com.nortetec.worldscreen.phone.util.PushUtils;
import com.nortetec.worldscreen.phone.widget.CustomHoloLightDialog;
import com.nortetec.worldscreen.phone.widget.HeaderButton;

public class SettingActivity extends BaseActivity implements View.OnClickListener,
		DataEngineContext.OnMessageListener {
	/**
	 * Message "what" value that onMessage treats as a version-check reply.
	 */
	private static final int TYPE_APP_VERSION = 0;
	private Context mContext;

	private HeaderButton leftButton;
	/**
	 * Index into R.array.select_dialog_items, or -1 until initData loads the saved choice; the
	 * text size dialog also uses it to hold a pending choice.
	 */
	private int currentTextSizeItem = -1;

	private RelativeLayout mContentTextsizeRl;
	private TextView mContentTextsizeDisplayTv;
	private ImageButton mPushMessageSwitch;
	private ImageButton mWifiSwitch;
	private RelativeLayout mVersionRl;
	private TextView mVersionTv;
	private RelativeLayout mFeedbackRl;

	
	private AlertDialog mContentTextsizeAlertDialog;
	private DataEngineContext mDataEngineContext;
	/**
	 * Id of the pending version request, or 0 when none is pending; getAppVersion, the progress
	 * dialog's back handler and onMessage all read or reset it.
	 */
	private int mRequestAppVersionId = 0;

	private ProgressDialog mProgressDialog = null;

	/**
	 * Placeholder until initData and checkAppVersion replace it with the installed version name.
	 */
	private String versionName = "1.0";

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void initView() {
		// Kept as a field so the switch handlers and dialog callbacks can pass a Context without
		// qualifying the outer class.
		mContext = this;
		setHeaderBackgroundResource(R.drawable.header_gray_bg);
		setHeaderCenterViewText(getString(R.string.setting_activity_title));
		leftButton = new HeaderButton(this, R.drawable.header_back_blue_selector);
		setHeaderLeftView(leftButton);

		// The inflated layout is handed to setContent, so the views below are found in it rather
		// than through the activity.
		LinearLayout content = (LinearLayout) LinearLayout.inflate(this,
				R.layout.activity_setting, null);

		mContentTextsizeRl = (RelativeLayout) content
				.findViewById(R.id.setting_content_textsize_rl);
		mContentTextsizeDisplayTv = (TextView) content
				.findViewById(R.id.setting_content_textsize_display_tv);
		mPushMessageSwitch = (ImageButton) content
				.findViewById(R.id.setting_push_message_switch);
		mWifiSwitch = (ImageButton) content
				.findViewById(R.id.setting_wifi_download_switch);
		mVersionRl = (RelativeLayout) content
				.findViewById(R.id.setting_version_rl);
		mVersionTv = (TextView) content
				.findViewById(R.id.setting_version_value_tv);
		mFeedbackRl = (RelativeLayout) content
				.findViewById(R.id.setting_feedback_rl);

		// One listener serves all rows and switches; onClick tells them apart by view id.
		mContentTextsizeRl.setOnClickListener(this);
		mVersionRl.setOnClickListener(this);
		mFeedbackRl.setOnClickListener(this);
		mPushMessageSwitch.setOnClickListener(this);
		mWifiSwitch.setOnClickListener(this);
		setContent(content);
	}

	@Override
	public void initData() {
		// Until this runs, mDataEngineContext is null, which is why onResume checks it before
		// registering.
		mDataEngineContext = DataEngineContext.getInstance(this);
		currentTextSizeItem = Configs.getSettingContentTextSize(mContext);
		// The label's text and size both come from the same saved index, so the label previews the
		// chosen size.
		mContentTextsizeDisplayTv.setText(CommonUtils.returnRealContentText(
				mContext, currentTextSizeItem));
		mContentTextsizeDisplayTv.setTextSize(TypedValue.COMPLEX_UNIT_SP,
				CommonUtils.returnRealContentTextSize(mContext,
						currentTextSizeItem));

		// set switch button by stauts
		boolean pushFlag = PushUtils.getPushState(mContext);
		if (pushFlag) {
			mPushMessageSwitch.setImageResource(R.drawable.switch_on);
		} else {
			mPushMessageSwitch.setImageResource(R.drawable.switch_off);
		}

		boolean wifiFlag = Configs.getWifiDownloadStatus(mContext);
		if (wifiFlag) {
			mWifiSwitch.setImageResource(R.drawable.switch_on);
		} else {
			mWifiSwitch.setImageResource(R.drawable.switch_off);
		}

		// Filled into the version format string, so the row shows the installed version before any
		// check is made.
		versionName = CommonUtils.getVersionName(mContext);
		mVersionTv.setText(String.format(
				getString(R.string.setting_version_about_versioninfo),
				versionName));
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mDataEngineContext != null) {
			// Registers this activity for engine replies each time it resumes; onMessage depends
			// on this registration.
			mDataEngineContext.registerReceiver(this, this);
		}
	}

	@Override
	public void onMessage(Message msg) {
		switch (msg.what) {
		case TYPE_APP_VERSION:
			// Replies to cancelled or replaced requests carry another id and are ignored, so a
			// stale reply cannot close the dialog or prompt an upgrade.
			if (msg.getData().getInt("id") == mRequestAppVersionId) {
				if (msg.arg1 == ErrorCode.SUCCESS) {
					// The id is cleared only on success; after a failure it stays set, and the
					// next getAppVersion cancels it before sending again.
					mRequestAppVersionId = 0;
					GetAppVersionResBody versionResBody = (GetAppVersionResBody) msg.obj;
					// A reply without a download URL is treated as "already latest" rather than as
					// an error.
					if (versionResBody != null
							&& versionResBody.getUrl() != null
							&& versionResBody.getUrl().length() > 0) {
						// Stores the URL in a global that code outside this activity can read.
						GlobalSettingParameter.DOWNLOAD_APP_ADDRESS = versionResBody
								.getUrl();
						Message msgVersion = new Message();
						msgVersion.what = DISMISS_PROGRESS_CHECK_DIALOG;
						msgVersion.obj = versionResBody;
						// After a 2000 ms delay the handler closes the progress dialog and runs
						// checkAppVersion, so the dialog stays visible for a moment even after a
						// fast reply.
						mDismissProgressHandler.sendMessageDelayed(msgVersion, 2000);
					} else {
						if (mProgressDialog != null && mProgressDialog.isShowing()) {
							mProgressDialog.dismiss();
						}
						Toast.makeText(this,
								R.string.setting_version_latest_tip,
								Toast.LENGTH_SHORT).show();
					}
				} else if (msg.arg1 == ErrorCode.NETWORK_ERROR || msg.arg1 == ErrorCode.NETWORK_TIMEOUT) {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					Toast.makeText(this,
							R.string.setting_version_checking_fail,
							Toast.LENGTH_SHORT).show();
				} else {
					if (mProgressDialog != null && mProgressDialog.isShowing()) {
						mProgressDialog.dismiss();
					}
					Toast.makeText(this,
							R.string.setting_version_checking_fail,
							Toast.LENGTH_SHORT).show();
				}
			}
			break;
		default:
			break;
		}
	}

	private void getAppVersion() {
		// Only one check runs at a time: a request still pending is cancelled before a new one is
		// sent.
		if (mRequestAppVersionId != 0) {
			mDataEngineContext.cancelRequest(mRequestAppVersionId);
			mRequestAppVersionId = 0;
		}
		mRequestAppVersionId = mDataEngineContext.requestAppVersion();

		// The dialog is created once and reused on later checks; its settings and listener are
		// applied again on every call.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this) {
				@Override
				public void onBackPressed() {
					// Pressing back cancels the request and clears the stored id, so the id check
					// in onMessage rejects that request's late reply.
					if (mRequestAppVersionId != 0) {
						mDataEngineContext.cancelRequest(mRequestAppVersionId);
						mRequestAppVersionId = 0;
					}
					super.onBackPressed();
				}
			};
		}
		mProgressDialog.setMessage("检查版本中...");
		mProgressDialog.setIndeterminate(false);
		mProgressDialog.setCancelable(true);
		mProgressDialog.setCanceledOnTouchOutside(false);
		mProgressDialog.setOnShowListener(new DialogInterface.OnShowListener() {
			@Override
			public void onShow(DialogInterface dialog) {
				// A ProgressDialog is an AlertDialog, so this cast works; the message view may be
				// missing, hence the null check.
				TextView textView = (TextView) ((AlertDialog) dialog)
						.findViewById(android.R.id.message);
				if (textView != null)
					textView.setTextSize(getResources().getInteger(
							R.integer.custom_dialog_message_size_int));
			}
		});

		mProgressDialog.show();
	}

	/**
	 * Always returns false; any exception, for example from the version comparison or a null
	 * field, is printed and swallowed.
	 */
	private boolean checkAppVersion(final GetAppVersionResBody resBody) {
		try {
			versionName = CommonUtils.getVersionName(this);
			// The upgrade prompt appears only when compareVersion returns true for the installed
			// name against the server's version.
			if (Common.compareVersion(versionName, resBody.getVersion())) {
				// A null server message becomes an empty string so the formatted tip never
				// contains "null".
				String tips = getString(R.string.str_update_version_message_info,
						resBody.getVersion(), resBody.getMessage() == null ? ""
								: resBody.getMessage());
				String strYes = getResources().getString(
						R.string.app_upgrade_confirm);
				String strNo = getResources().getString(R.string.app_upgrade_cancel);
				// A force value of exactly 1 selects the mandatory dialog: one button and no
				// cancel path.
				if (resBody.getForce() == 1) {
					Dialog dialog = null;
					CustomHoloLightDialog.Builder builder = new CustomHoloLightDialog.Builder(this);
					builder.setTitle(R.string.app_upgrade_title);
					builder.setMessage(tips);
					builder.setPositiveButton(getResources().getString(
							R.string.alert_dialog_ok),
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									Intent intent = new Intent(
											SettingActivity.this,
											AppUpgradeService.class);
									intent.putExtra(
											"version_name",
											resBody.getVersion());
									intent.putExtra(
											"force_update",
											(resBody.getForce() == 1) ? true
													: false);
									// The service receives the version and the force flag, and the
									// whole response is saved as JSON in a file named by the
									// version, with that version recorded in Configs.
									SettingActivity.this.startService(intent);
									// write file
									String str = GsonUtils.createGson().toJson(
											resBody);
									CommonUtils.createNeedCommonFolder();
									FileUtils.writeStrToFile(str,
											resBody.getVersion());
									Configs.setDownloadAppVersion(
											SettingActivity.this,
											resBody.getVersion());
									// A forced upgrade closes every activity in the application's
									// list, including this one, so the old version cannot go on
									// running.
									for (Activity a : MixPlayerApplication
											.getInstance().listActivities) {
										a.finish();
									}
								}
							});
					// Non-cancelable with outside touches ignored, so the OK button is the only
					// way out of the forced dialog.
					builder.setCancelable(false);
					dialog = builder.create();
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();
				} else {
					Dialog dialog = null;
					CustomHoloLightDialog.Builder builder = new CustomHoloLightDialog.Builder(this);
					builder.setTitle(R.string.app_upgrade_title);
					builder.setMessage(tips);
					builder.setPositiveButton(strYes,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									// The optional path runs the same service start and file write
									// as the forced one, but leaves the app's activities open.
									dialog.dismiss();
									Intent intent = new Intent(
											SettingActivity.this,
											AppUpgradeService.class);
									intent.putExtra(
											"version_name",
											resBody.getVersion());
									intent.putExtra(
											"force_update",
											(resBody.getForce() == 1) ? true
													: false);
									SettingActivity.this.startService(intent);
									// write file
									String str = GsonUtils.createGson().toJson(
											resBody);
									CommonUtils.createNeedCommonFolder();
									FileUtils.writeStrToFile(str,
											resBody.getVersion());
									Configs.setDownloadAppVersion(
											SettingActivity.this,
											resBody.getVersion());
								}
							});
					builder.setNegativeButton(strNo,
							new DialogInterface.OnClickListener() {
								public void onClick(DialogInterface dialog,
										int which) {
									dialog.dismiss();
									if (resBody.getForce() == 1) {
										for (Activity a : MixPlayerApplication
												.getInstance().listActivities) {
											a.finish();
										}
									}
								}
							});
					builder.setCancelable(false);
					dialog = builder.create();
					dialog.setCanceledOnTouchOutside(false);
					// The first back press (repeat count 0) dismisses the dialog; returning false
					// leaves the key unconsumed.
					dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode,
								KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK
									&& event.getRepeatCount() == 0) {
								dialog.dismiss();
							}
							return false;
						}
					});
					dialog.show();
				}
			} else {
				// The server answers its current version whatever the app's, so "not newer" is "latest".
				Toast.makeText(this, R.string.setting_version_latest_tip, Toast.LENGTH_SHORT).show();
			}
			return false;
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
	}

	@Override
	public void onClick(View v) {
		// The header back button is checked by id before the switch because its id is not one of
		// the layout constants below.
		if (leftButton.getId() == v.getId()) {
			finish();
		} else {
			switch (v.getId()) {
			case R.id.setting_content_textsize_rl:
				// The radio list opens on the current index; clicking a radio item only updates
				// the field, and nothing is saved until OK.
				mContentTextsizeAlertDialog = new AlertDialog.Builder(this)
						.setIconAttribute(android.R.attr.alertDialogIcon)
						.setTitle(R.string.setting_content_textsize)
						.setSingleChoiceItems(R.array.select_dialog_items,
								currentTextSizeItem,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										/* User clicked on a radio button: remember the choice */
										currentTextSizeItem = whichButton;
									}
								})
						.setPositiveButton(R.string.alert_dialog_ok,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Save Setting
										Configs.saveSettingContentTextSize(
												SettingActivity.this,
												currentTextSizeItem);
										mContentTextsizeDisplayTv
												.setText(CommonUtils
														.returnRealContentText(
																SettingActivity.this,
																currentTextSizeItem));
										mContentTextsizeDisplayTv
												.setTextSize(
														TypedValue.COMPLEX_UNIT_SP,
														CommonUtils
																.returnRealContentTextSize(
																		SettingActivity.this,
																		currentTextSizeItem));
										mContentTextsizeAlertDialog = null;
									}
								})
						.setNegativeButton(R.string.alert_dialog_cancel,
								new DialogInterface.OnClickListener() {

									@Override
									public void onClick(DialogInterface dialog,
											int whichButton) {
										// Cancel reloads the saved index, undoing any radio clicks
										// made in the dialog.
										currentTextSizeItem = Configs
												.getSettingContentTextSize(SettingActivity.this);
										mContentTextsizeAlertDialog = null;
									}
								}).create();
				mContentTextsizeAlertDialog.show();
				// Set after show, so only OK or Cancel can close the dialog and
				// currentTextSizeItem always ends up saved or restored.
				mContentTextsizeAlertDialog.setCancelable(false);
				break;
			case R.id.setting_push_message_switch:
				// Flips the stored push state and sets the icon to match.
				if (PushUtils.getPushState(this)) {
					PushUtils.setPushState(this, false);
					mPushMessageSwitch.setImageResource(R.drawable.switch_off);
				} else {
					PushUtils.setPushState(this, true);
					mPushMessageSwitch.setImageResource(R.drawable.switch_on);
				}

				// Called after either change, so push setup runs again with the new state.
				PushUtils.initPush(this);
				break;
			case R.id.setting_wifi_download_switch:
				// Turning Wi-Fi-only downloads off needs confirmation in showWifiConfirmDialog;
				// turning it on takes effect at once.
				if (Configs.getWifiDownloadStatus(mContext)) {
					showWifiConfirmDialog();
				} else {
					Configs.setWifiDownloadStatus(mContext, true);
					mWifiSwitch.setImageResource(R.drawable.switch_on);
				}
				break;
			case R.id.setting_version_rl:
				getAppVersion();
				break;
			case R.id.setting_feedback_rl:
				Intent intent = new Intent(this, FeedbackActivity.class);
				startActivity(intent);
				break;
			default:
				break;
			}
		}

	}

	/**
	 * Only the confirm button turns the setting off; cancel, or back dismissing the dialog, leaves
	 * the setting and icon on.
	 */
	private void showWifiConfirmDialog() {
		CustomHoloLightDialog.Builder builder = new CustomHoloLightDialog.Builder(this);
		builder.setTitle(R.string.setting_wifi_download_tip_title);

		builder.setMessage(R.string.setting_wifi_download_tip_content);
		builder.setPositiveButton(getResources().getString(R.string.confirm_close),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
						Configs.setWifiDownloadStatus(mContext, false);
						mWifiSwitch.setImageResource(R.drawable.switch_off);
					}
				});
		builder.setNegativeButton(
				getResources().getString(R.string.alert_dialog_cancel),
				new DialogInterface.OnClickListener() {
					public void onClick(DialogInterface dialog, int which) {
						dialog.dismiss();
					}
				});

		builder.setCancelable(false);
		Dialog dialog = builder.create();
		dialog.setCanceledOnTouchOutside(false);
		dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
			@Override
			public boolean onKey(DialogInterface dialog, int keyCode,
					KeyEvent event) {
				if (keyCode == KeyEvent.KEYCODE_BACK
						&& event.getRepeatCount() == 0) {
					dialog.dismiss();
				}
				return false;
			}
		});
		dialog.show();
	}
	
	
	private final int DISMISS_PROGRESS_DIALOG = 1;
	private final int DISMISS_PROGRESS_CHECK_DIALOG = 2;
	/**
	 * Created on the thread that builds the activity, so handleMessage runs there too and can
	 * touch dialogs and views.
	 */
	Handler mDismissProgressHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case DISMISS_PROGRESS_DIALOG:
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				break;
			case DISMISS_PROGRESS_CHECK_DIALOG:
				if (mProgressDialog != null && mProgressDialog.isShowing()) {
					mProgressDialog.dismiss();
				}
				// Skips the upgrade prompt if the activity is finishing, for example when the user
				// leaves during the 2000 ms delay.
				if (!isFinishing() && msg.obj != null) {
					GetAppVersionResBody version = (GetAppVersionResBody) msg.obj;
					checkAppVersion(version);
				}
				break;
			default:
				break;
			}
		}
	};
}
