/*
 * Base screen for the phone app. It inflates a fixed header-plus-content frame, lets subclasses
 * fill it through the Header and Content methods, and keeps itself in the application's activity
 * list from create to destroy. It also offers a progress dialog that is created on first use.
 * Articles are shared through ShareSDK, and the results come back through one shared listener and
 * are shown on the main thread.
 */
package com.nortetec.worldscreen.phone;

import android.app.Activity;
import android.app.ProgressDialog;
import android.content.Context;
import android.os.Bundle;
import android.os.Handler;
import android.os.Looper;
import android.text.Html;
import android.text.TextUtils;
import android.util.TypedValue;
import android.view.Gravity;
import android.view.View;
import android.view.ViewGroup;
import android.widget.FrameLayout;
import android.widget.TextView;
import android.widget.Toast;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.sina.weibo.SinaWeibo;
import cn.sharesdk.tencent.qq.QQ;
import cn.sharesdk.tencent.qzone.QZone;
import cn.sharesdk.tencent.weibo.TencentWeibo;
import cn.sharesdk.wechat.friends.Wechat;
import cn.sharesdk.wechat.moments.WechatMoments;

import com.nordavex.mixobserver.MixPlayerApplication;
import com.nortetec.worldscreen.phone.common.Configs;
import com.nortetec.worldscreen.phone.engine.DataEngineContext;
import com.nortetec.worldscreen.phone.engine.RequestManager;
import com.nortetec.worldscreen.phone.engine.database.ArticleDbWarpper;
import com.nortetec.worldscreen.phone.util.CommonUtils;
import com.nortetec.worldscreen.phone.widget.attr.Content;
import com.nortetec.worldscreen.phone.widget.attr.Header;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.HashMap;

/**
 * 所有页面的基类：上方header（左右按钮和中间标题），下方内容区。
 * onCreate sets up the frame and the shared engine/image fields, then calls initView() and
 * initData() in that order. Header views of a screen that implements View.OnClickListener send
 * their taps to that screen's onClick, where the two header buttons are told apart by id.
 */
public abstract class BaseActivity extends Activity implements Header, Content {

	/**
	 * Set in onCreate before initView runs, so subclasses may use these three fields from initView
	 * onward.
	 */
	protected DataEngineContext mDataEngineContext;
	protected ImageLoader mImageLoader;
	protected DisplayImageOptions mOptions;
	/** Handler of the main thread, for work posted from other threads. */
	protected Handler mUIHandler = new Handler(Looper.getMainLooper());

	/**
	 * Views of base_activity, found once in onCreate. The header and content setters below depend
	 * on them being set.
	 */
	private View mHeader;
	private FrameLayout mHeaderLeft;
	private FrameLayout mHeaderRight;
	private TextView mHeaderTitle;
	private FrameLayout mContent;
	/**
	 * Created on first use and reused by every later show.
	 */
	private ProgressDialog mProgressDialog;

	/** Reports share results; a completed share earns points for a logged-in user. */
	private PlatformActionListener mShareListener = new PlatformActionListener() {
		@Override
		public void onComplete(Platform platform, int action, HashMap<String, Object> res) {
			// Other actions are ignored, so only share results produce a toast.
			if (action == Platform.ACTION_SHARE) {
				showShareResult("分享成功");
				if (!TextUtils.isEmpty(Configs.getToken(BaseActivity.this))) {
					mDataEngineContext.postPointsAdd(RequestManager.TYPE_POINTS_SHARE);
				}
			}
		}

		@Override
		public void onError(Platform platform, int action, Throwable t) {
			if (action == Platform.ACTION_SHARE) {
				showShareResult("分享失败");
			}
		}

		@Override
		public void onCancel(Platform platform, int action) {
			if (action == Platform.ACTION_SHARE) {
				showShareResult("分享取消");
			}
		}
	};

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Added here and removed in onDestroy, so a screen stays in the list from creation until
		// destruction.
		MixPlayerApplication.getInstance().listActivities.add(this);

		// Subclass views enter this layout only through setContent and the header setters.
		setContentView(R.layout.base_activity);
		mHeader = findViewById(R.id.base_header);
		mHeaderLeft = (FrameLayout) findViewById(R.id.base_header_left);
		mHeaderRight = (FrameLayout) findViewById(R.id.base_header_right);
		mHeaderTitle = (TextView) findViewById(R.id.base_header_title);
		mContent = (FrameLayout) findViewById(R.id.base_content);

		mDataEngineContext = DataEngineContext.getInstance(this);
		mImageLoader = ImageLoader.getInstance();
		mOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).build();

		// Order matters: initData may use views that initView created and the engine fields set
		// just above.
		initView();
		initData();
	}

	@Override
	protected void onResume() {
		super.onResume();
		// Every resume of a screen based on this class marks the application as foreground.
		MixPlayerApplication.setForeground(true);
	}

	@Override
	protected void onDestroy() {
		// Dismissed before the window goes away, so a dialog that is still showing does not
		// outlive its activity.
		hideProgressDialog();
		// A finished screen must no longer receive engine messages.
		mDataEngineContext.unregisterReceiver(this);
		MixPlayerApplication.getInstance().listActivities.remove(this);
		super.onDestroy();
	}

	/** 创建界面元素，在initData之前调用 */
	public abstract void initView();

	/** 填充数据、设置监听 */
	public abstract void initData();

	@Override
	public void setContent(View view) {
		// Each call replaces the earlier content instead of stacking views.
		mContent.removeAllViews();
		mContent.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT));
	}

	@Override
	public void setHeaderLeftView(View view) {
		// Fixed ids let a subclass's onClick tell the two header buttons apart, whatever view it
		// passes in.
		setHeaderView(mHeaderLeft, view, R.id.base_header_left_button);
	}

	@Override
	public void setHeaderRightView(View view) {
		setHeaderView(mHeaderRight, view, R.id.base_header_right_button);
	}

	private void setHeaderView(FrameLayout area, View view, int id) {
		view.setId(id);
		// Screens that do not implement View.OnClickListener get no click handler on their header
		// views.
		if (this instanceof View.OnClickListener) {
			view.setOnClickListener((View.OnClickListener) this);
		}
		// The area holds one view at a time, so a later call replaces the earlier one.
		area.removeAllViews();
		area.addView(view, new FrameLayout.LayoutParams(ViewGroup.LayoutParams.WRAP_CONTENT,
				ViewGroup.LayoutParams.WRAP_CONTENT, Gravity.CENTER_VERTICAL));
	}

	@Override
	public void setHeaderCenterViewText(String text) {
		mHeaderTitle.setText(text);
	}

	@Override
	public void setHeaderCenterViewText(String text, int color) {
		// Each overload builds on the one before, so the three-argument form sets the text, the
		// colour and the size.
		setHeaderCenterViewText(text);
		mHeaderTitle.setTextColor(color);
	}

	@Override
	public void setHeaderCenterViewText(String text, int color, float textSize) {
		setHeaderCenterViewText(text, color);
		// Size is in scaled pixels: e.g. 18 gives 18sp, which follows the user's font scale.
		mHeaderTitle.setTextSize(TypedValue.COMPLEX_UNIT_SP, textSize);
	}

	@Override
	public void setHeaderBackgroundResource(int resId) {
		mHeader.setBackgroundResource(resId);
	}

	@Override
	public void setHeaderBackgroundColor(int color) {
		mHeader.setBackgroundColor(color);
	}

	@Override
	public void hideHeaderView() {
		mHeader.setVisibility(View.GONE);
	}

	public void showToast(Context context, String msg) {
		Toast.makeText(context, msg, Toast.LENGTH_SHORT).show();
	}

	public void showProgressDialog(String msg) {
		// Example: two calls in a row reuse one dialog, and only the second message remains.
		if (mProgressDialog == null) {
			mProgressDialog = new ProgressDialog(this);
			// Touches outside the dialog don't close it; the back key keeps the dialog's default
			// behaviour.
			mProgressDialog.setCanceledOnTouchOutside(false);
		}
		mProgressDialog.setMessage(msg);
		mProgressDialog.show();
	}

	public void hideProgressDialog() {
		// Does nothing when no dialog was made or it is already closed, so onDestroy and
		// showShareResult may call it at any time.
		if (mProgressDialog != null && mProgressDialog.isShowing()) {
			mProgressDialog.dismiss();
		}
	}

	/**
	 * Shows the result of a sign-in or share. ShareSDK may call back on another thread, so this
	 * posts to the main thread; it also closes the progress dialog a sign-in opened.
	 */
	public void showShareResult(final String msg) {
		mUIHandler.post(new Runnable() {
			@Override
			public void run() {
				hideProgressDialog();
				Toast.makeText(BaseActivity.this, msg, Toast.LENGTH_SHORT).show();
			}
		});
	}

	/**
	 * Each share method differs only in the platform name it passes to shareArticle.
	 */
	public void shareToSinaWeibo(ArticleDbWarpper article) {
		shareArticle(SinaWeibo.NAME, article);
	}

	public void shareToTencentWeibo(ArticleDbWarpper article) {
		shareArticle(TencentWeibo.NAME, article);
	}

	public void shareToQQ(ArticleDbWarpper article) {
		shareArticle(QQ.NAME, article);
	}

	public void shareToQZone(ArticleDbWarpper article) {
		shareArticle(QZone.NAME, article);
	}

	public void shareToWeixin(ArticleDbWarpper article) {
		shareArticle(Wechat.NAME, article);
	}

	public void shareToWechatMoments(ArticleDbWarpper article) {
		shareArticle(WechatMoments.NAME, article);
	}

	/** Shares the article's title and the plain text of its summary, with its Ico as the picture. */
	private void shareArticle(String platformName, ArticleDbWarpper article) {
		// Nothing to share before the article has loaded.
		if (article == null) {
			return;
		}
		// ShareSDK is initialised before getPlatform is asked for the named platform.
		ShareSDK.initSDK(this);
		Platform.ShareParams params = new Platform.ShareParams();
		params.setTitle(article.Title);
		// the summary is HTML: share its plain text, as the news list shows it
		params.setText(Html.fromHtml(article.Summary).toString().trim());
		if (!TextUtils.isEmpty(article.Ico)) {
			// With no Ico, the share carries text only.
			params.setImageUrl(CommonUtils.getValidImageUrl(this, article.Ico));
		}
		Platform platform = ShareSDK.getPlatform(this, platformName);
		// The listener is attached before share is called, so every outcome reaches
		// mShareListener's toasts.
		platform.setPlatformActionListener(mShareListener);
		platform.share(params);
	}
}
