package com.nortetec.worldscreen.phone;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Message;
import android.text.TextUtils;
import android.util.Log;
import android.view.GestureDetector;
import android.view.GestureDetector.SimpleOnGestureListener;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.AnimationUtils;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.nortetec.worldscreen.phone.common.Configs;
import com.nortetec.worldscreen.phone.engine.DataEngineContext;
import com.nortetec.worldscreen.phone.engine.EventLog;
import com.nortetec.worldscreen.phone.engine.database.ArticleDbWarpper;
import com.nortetec.worldscreen.phone.engine.database.FavoriteDbWarpper;
import com.nortetec.worldscreen.phone.util.CommonUtils;
import com.nortetec.worldscreen.phone.widget.HeaderButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;
import com.tencent.smtt.sdk.CookieSyncManager;
import com.tencent.smtt.sdk.WebChromeClient;
import com.tencent.smtt.sdk.WebSettings;
import com.tencent.smtt.sdk.WebSettings.LayoutAlgorithm;
import com.tencent.smtt.sdk.WebSettings.PluginState;
import com.tencent.smtt.sdk.WebSettings.RenderPriority;
import com.tencent.smtt.sdk.WebView;
import com.tencent.smtt.sdk.WebViewClient;

import java.io.File;
import java.util.ArrayList;

import org.json.JSONException;
import org.json.JSONObject;

public class ArticleActivity extends BaseActivity implements OnClickListener,
		DataEngineContext.OnMessageListener {

	private final static String LOCAL_URL = "file:///android_asset/player/article.html";
	private final static String TAG = "ArticleActivity";
	private HeaderButton leftButton;
	private HeaderButton rightButton;
	private ArticleDbWarpper mArticleDbWarpper;
	/**
	 * Read from the launching intent's data_articleId extra, -1 when absent; used for the cache
	 * lookup, the server request, favorites and event logging.
	 */
	private int mArticleId;
	private LinearLayout mArticleShareRL;
	private WebView mWebView;
	private RelativeLayout mLoadingLayout;
	private RelativeLayout mReloadingLayout;
	private ImageLoader mImageLoader;
	private DisplayImageOptions mOptions;
	/**
	 * Tracks whether the article is in the user's favorites; set in initData and flipped in
	 * onClick only when an add or delete call reports success.
	 */
	private boolean mIsFavorited;
	private RelativeLayout mContentLayout;
	private RelativeLayout mBottom;
	/** 请求id，标记相关文章接口返回的消息 */
	private int mRequestArticleId;
	/** 请求id，标记投票接口返回的消息 */
	private int mRequestVoteId;

	/**
	 * Builds the header buttons, inflates the article layout and keeps every view that the other
	 * methods toggle. It then configures the WebView: JavaScript must be on because the page is
	 * driven entirely through javascript: URLs, and file access lets it load the asset page and
	 * the disc-cached image files passed by replaceImage. Cache, database and geolocation storage
	 * go into private app directories from getDir. onNewIntent calls this again, so every view
	 * field is replaced with a fresh inflation.
	 */
	@SuppressLint("SetJavaScriptEnabled")
	@Override
	public void initView() {
		setHeaderBackgroundResource(R.drawable.article_header_bg);
		leftButton = new HeaderButton(this, R.drawable.article_back_selector);
		setHeaderLeftView(leftButton);
		rightButton = new HeaderButton(this, R.drawable.article_fav_selector);
		setHeaderRightView(rightButton);

		RelativeLayout content = (RelativeLayout) RelativeLayout.inflate(this,
				R.layout.activity_article, null);

		mLoadingLayout = (RelativeLayout) content.findViewById(R.id.rl_loading);
		mContentLayout = (RelativeLayout) content.findViewById(R.id.rl_content);
		mArticleShareRL = (LinearLayout) content
				.findViewById(R.id.article_share_area);
		mReloadingLayout = (RelativeLayout) content
				.findViewById(R.id.rl_reloading);
		mBottom = (RelativeLayout) content.findViewById(R.id.article_bottom);
		mWebView = (WebView) content.findViewById(R.id.webview);
		mWebView.setVerticalScrollBarEnabled(false);// 设置WebView不显示滚动条
		mWebView.setScrollBarStyle(WebView.SCROLLBARS_INSIDE_OVERLAY);
		mWebView.setFocusable(false);

		WebSettings webSetting = mWebView.getSettings();
		webSetting.setJavaScriptEnabled(true);// 设置WebView支持JavaScript使用
		webSetting.setAllowFileAccess(true);// 设置WebView支持访问本地资源
		webSetting
				.setLayoutAlgorithm(LayoutAlgorithm.NARROW_COLUMNS);// 用于使显示页面适应屏幕大小
		// 不支持多窗口
		webSetting.setSupportMultipleWindows(false);
		// 以概览模式加载页面，适应屏幕宽度
		webSetting.setLoadWithOverviewMode(true);
		// 设置WebView支持缓存
		webSetting.setAppCacheEnabled(true);

		// 是否开启数据库存储缓存
		webSetting.setDatabaseEnabled(true);

		// 是否允许脚本支持存储内容，默认false。这样就可以存储一些内容了，例如HTML5中的LocalStorage
		webSetting.setDomStorageEnabled(true);

		// 允许WebView支持定位(用于支持HTML5中的geolocation参数)(默认值 false)
		webSetting.setGeolocationEnabled(true);

		// 设置缓存Cache容量(单位：字节)
		webSetting.setAppCacheMaxSize(Long.MAX_VALUE);
		// 设置HTML5中appcache的存储路径
		webSetting.setAppCachePath(this.getDir("appcache", Context.MODE_PRIVATE)
				.getPath());
		// 设置数据库执行路径
		webSetting.setDatabasePath(this
				.getDir("databases", Context.MODE_PRIVATE).getPath());

		// 设置定位路径
		webSetting.setGeolocationDatabasePath(this.getDir("geolocation",
				Context.MODE_PRIVATE).getPath());
		webSetting.setPluginState(PluginState.ON_DEMAND);
		webSetting.setRenderPriority(RenderPriority.HIGH);
		setContent(content);
	}
	/**
	 * A relaunch with a new article replaces the stored intent first, because initData reads the
	 * article id from getIntent; the whole view tree is then rebuilt and reloaded.
	 */
	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		initView();
		initData();
	}
	@Override
	public void onResume() {
		super.onResume();
		// The WebView gets its own resume call alongside the activity's. Registering here lets
		// onMessage receive engine replies; this step is skipped while mDataEngineContext is null.
		mWebView.onResume();
		if (mDataEngineContext != null) {
			mDataEngineContext.registerReceiver(this, this);
		}
	}

	@Override
	protected void onPause() {
		super.onPause();
		mWebView.onPause();
	}

	/**
	 * Wires the click listeners, the gesture detector and the WebView client, then resolves the
	 * article: cached content loads the asset page right away, otherwise a server request is sent
	 * and the reply arrives in onMessage. In both cases the loading layout stays up until docready
	 * or a failed reply changes it. The reload layout's click also calls this, so a retry
	 * re-registers everything and sends a fresh request when nothing is cached.
	 */
	@Override
	public void initData() {
		findViewById(R.id.share_area).setOnClickListener(this);
		findViewById(R.id.comment_area).setOnClickListener(this);
		findViewById(R.id.hide_area).setOnClickListener(this);
		findViewById(R.id.share_weibo).setOnClickListener(this);
		findViewById(R.id.share_qq).setOnClickListener(this);
		findViewById(R.id.share_wx).setOnClickListener(this);
		findViewById(R.id.share_tx_weibo).setOnClickListener(this);
		findViewById(R.id.share_qq_zone).setOnClickListener(this);
		findViewById(R.id.share_wx_moments).setOnClickListener(this);
		mContentLayout.setOnClickListener(this);
		mImageLoader = ImageLoader.getInstance();
		// Both memory and disc caching are on because replaceImage reads the disc cache to hand
		// local file paths to the page.
		mOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).resetViewBeforeLoading(true).build();
		// Every touch on the WebView is passed to the detector, which calls GestureListener to
		// show or hide the bottom bar.
		mWebView.setOnTouchListener(new OnTouchListener() {
			GestureDetector gestureDetector = new GestureDetector(
					new GestureListener());

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				return gestureDetector.onTouchEvent(event);
			}
		});
		mWebView.setWebViewClient(new WebViewClient() {
			@Override
			public boolean shouldOverrideUrlLoading(WebView view, String url) {
				boolean handled = true;

				if (url.startsWith("mci://docready")) {
					// Sent once the page reports its document is ready. jsonString is spliced in
					// raw as a JavaScript object literal, so it must be valid JSON; the second
					// argument is whatever Configs.isSavedVoteId returns for this article's
					// VoteId. The content layout is shown at the same time.
					String script = "javascript:article.render("
							+ mArticleDbWarpper.jsonString
							+ ","
							+ Configs.isSavedVoteId(ArticleActivity.this,
									mArticleDbWarpper.VoteId) + ");";
					mWebView.loadUrl(script);
					showContent();
				} else if (url.startsWith("mci://contentready")) {
					// On the second signal, the stored font setting is converted by
					// CommonUtils.returnRealContentTextSize and applied, and only after that are
					// the article images pointed at local files.
					String script = "javascript:article.setFontSize("
							+ CommonUtils
									.returnRealContentTextSize(
											ArticleActivity.this,
											Configs.getSettingContentTextSize(ArticleActivity.this))
							+ ");";
					mWebView.loadUrl(script);

					replaceImage();
				} else if (url.startsWith("mci://related")) {
					// Each handler below parses its own query parameters and catches every
					// exception, so a malformed URL only produces a log line.
					openRelatedArticle(url);
				} else if (url.startsWith("mci://vote")) {
					vote(url);
				} else if (url.startsWith("mci://comment")) {
					openComment();
				} else if (url.startsWith("mci://ad")) {
					openAd(url);
				} else {
					handled = super.shouldOverrideUrlLoading(view, url);
				}
				return handled;
			}

		});
		mWebView.setWebChromeClient(new WebChromeClient());

		Intent intent = getIntent();
		if (intent != null) {
			// The same id, -1 when the extra is missing, is used for the lookup, the request and
			// the event log.
			mArticleId = intent.getIntExtra("data_articleId", -1);
			mArticleDbWarpper = mDataEngineContext
					.getArticleById(mArticleId);
			// A row without Content counts as uncached. For example, id 12 found with empty
			// Content calls requestArticle(12) and stores the returned request id, so onMessage
			// applies only the reply that matches it.
			if (mArticleDbWarpper == null
					|| TextUtils.isEmpty(mArticleDbWarpper.Content)) {
				// don't have cache, request data from server
				mRequestArticleId = mDataEngineContext
						.requestArticle(mArticleId);
			} else {
				mWebView.loadUrl(LOCAL_URL);
			}
			// Shown in both branches; showContent is called later from docready, or
			// showReloadingContent from a failed reply.
			showLoading();
			EventLog.getInstance().saveEvent("ArticleView", mArticleId + "");
		}

		// Sets the flag and the icon together so they agree from the start.
		FavoriteDbWarpper favoriteArticle = mDataEngineContext.getFavoriteArticle(this, Configs.getUserId(this), mArticleId);
		if (favoriteArticle != null){
			mIsFavorited = true;
			rightButton.setBackgroundResource(R.drawable.article_faved_selector);
		}else {
			mIsFavorited = false;
			rightButton.setBackgroundResource(R.drawable.article_fav_selector);
		}
		// createInstance has to come before getInstance; sync then flushes the cookie store for
		// the WebView.
		CookieSyncManager.createInstance(this);
		CookieSyncManager.getInstance().sync();
	}

	/**
	 * bind data
	 * 
	 * @param updateWebContent
	 *            update the web page content, only for real data changed
	 */
	private void bindData(final boolean updateWebContent) {
		if (mArticleDbWarpper != null) {
			// Posting through runOnUiThread keeps the view work on the UI thread whichever thread
			// calls this. true reloads the asset page so docready renders the new data; false only
			// reveals the current content. Nothing happens while mArticleDbWarpper is null.
			runOnUiThread(new Runnable() {
				@Override
				public void run() {
					if (updateWebContent) {
						mWebView.loadUrl(LOCAL_URL);
					} else {
						showContent();
					}

				}
			});

		}
	}
	

	/**
	 * open related article activity, dest model is one of the below values
	 * <p>
	 * <ul>
	 * <li> 0, 2 文章</li>
	 * <li> 1 图集</li>
	 * </ul>
	 * </p>
	 * @param url
	 */
	private void openRelatedArticle(String url) {
		try {
			Uri uri = Uri.parse(url);
			int articleId = Integer.parseInt(uri.getQueryParameter("articleId"));
			int modelID = Integer.parseInt(uri.getQueryParameter("ModelType"));
			Intent intent = new Intent();
			intent.putExtra("data_articleId",articleId);
			switch (modelID) {
			case 0:
			case 2:
				intent.setClass(this, ArticleActivity.class);
				startActivity(intent);
				break;
			case 1:
				intent.setClass(this, PictureSetActivity.class);
				startActivity(intent);
				this.finish();
				break;
			default:
				break;
			}
		} catch (Exception e) {
			Log.e(TAG, "openRelatedArticle exception:" + e);
		}
	}
	
	private void vote(String url){
		try{
			Uri uri = Uri.parse(url);
			int voteId = Integer.parseInt(uri.getQueryParameter("voteId"));
			int voteDetail = Integer.parseInt(uri.getQueryParameter("voteDetail"));
			mRequestVoteId = mDataEngineContext.requestVote(voteId, voteDetail);
		}catch (Exception e){
			Log.e(TAG, "vote exception:" + e);
		}
	}

	private void openComment() {
		// Passes the whole article object as an extra, the same way the comment_area button does
		// in onClick.
		try {
			Intent intent = new Intent(this, CommentActivity.class);
			intent.putExtra("data_articleDbWarpper", mArticleDbWarpper);
			startActivity(intent);
		} catch (Exception e) {
			Log.e(TAG, "openComment exception:" + e);
		}
	}
	private void openAd(String url) {
		// The two parameters are handled independently, so a URL carrying both starts an internal
		// article and an external viewer. A non-numeric articleId throws before the url branch, so
		// neither opens then. FLAG_ACTIVITY_NEW_TASK is added only to the external ACTION_VIEW
		// intent.
		try {
			Uri uri = Uri.parse(url);
			String adArticleId = uri.getQueryParameter("articleId");
			String adUrl = uri.getQueryParameter("url");
			if (!TextUtils.isEmpty(adArticleId)){
				Intent intent = new Intent();
				intent.putExtra("data_articleId",Integer.parseInt(adArticleId));
				intent.setClass(this, ArticleActivity.class);
				startActivity(intent);
			}
			if (!TextUtils.isEmpty(adUrl)){
				Uri adUri = Uri.parse(adUrl);
				Intent intent = new Intent(Intent.ACTION_VIEW,adUri);
				intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				startActivity(intent);
			}
		} catch (Exception e) {
			Log.e(TAG, "openAd exception:" + e);
		}
	}

	/**
	 * Reveals the header buttons and bottom bar and hides the other two layouts; it reads
	 * ChannelName for the title, so mArticleDbWarpper must be non-null when it runs.
	 */
	private void showContent() {
		leftButton.setVisibility(View.VISIBLE);
		rightButton.setVisibility(View.VISIBLE);
		mBottom.setVisibility(View.VISIBLE);
		mLoadingLayout.setVisibility(View.GONE);
		mContentLayout.setVisibility(View.VISIBLE);
		mReloadingLayout.setVisibility(View.GONE);
		setHeaderCenterViewText(mArticleDbWarpper.ChannelName,getResources().getColor(R.color.font_title_blue));
	}

	/**
	 * After a failed fetch the favorite button and bottom bar are hidden, and tapping the reload
	 * layout reruns initData to request the article again.
	 */
	private void showReloadingContent() {
		leftButton.setVisibility(View.VISIBLE);
		rightButton.setVisibility(View.GONE);
		mBottom.setVisibility(View.GONE);
		mLoadingLayout.setVisibility(View.GONE);
		mContentLayout.setVisibility(View.GONE);
		mReloadingLayout.setVisibility(View.VISIBLE);
		mReloadingLayout.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				initData();
			}
		});
	}

	/**
	 * Used while the article is fetched or the page renders; only the back button stays visible.
	 */
	private void showLoading() {
		leftButton.setVisibility(View.VISIBLE);
		rightButton.setVisibility(View.GONE);
		mBottom.setVisibility(View.GONE);
		mContentLayout.setVisibility(View.GONE);
		mLoadingLayout.setVisibility(View.VISIBLE);
		mReloadingLayout.setVisibility(View.GONE);
	}

	private void replaceImage() {
		// Each image goes to the page as a pair: a URL and a local file path. A file already in
		// the disc cache is sent at once; otherwise the image is downloaded and, on completion,
		// its cache file is looked up and sent the same way. Failed or cancelled loads send
		// nothing to the page.
		if (mArticleDbWarpper != null){
			ArrayList<String> images = mArticleDbWarpper.ContentPics;
			if (images != null && !images.isEmpty()) {
				for (String imageUrl : images) {
					// The converted URL is both the disc-cache key and the download address, while
					// the unconverted imageUrl is what the page receives as its first argument in
					// this branch.
					String validUrl = CommonUtils.getValidImageUrl(this, imageUrl);
					File file = mImageLoader.getDiscCache().get(validUrl);
					if (file.exists() && file.isFile()) {
						// JSONObject.quote wraps each value in double quotes and escapes it,
						// giving a valid JavaScript string literal.
						mWebView.loadUrl("javascript:article.setImgUrl("
								+ JSONObject.quote(imageUrl) + ","
								+ JSONObject.quote(file.getPath()) + ")");
					} else {
						mImageLoader.loadImage(validUrl, mOptions,
								new ImageLoadingListener() {

									@Override
									public void onLoadingStarted(
											String imageUri, View view) {

									}

									@Override
									public void onLoadingFailed(
											String imageUri, View view,
											FailReason failReason) {

									}

									@Override
									public void onLoadingComplete(
											String imageUri, View view,
											Bitmap loadedImage) {
										// imageUri here is the validUrl given to loadImage, so the
										// same cache key is used as in the check above.
										File file = mImageLoader
												.getDiscCache()
												.get(imageUri);
										if (file.exists() && file.isFile()) {
											mWebView.loadUrl("javascript:article.setImgUrl("
													+ JSONObject.quote(imageUri)
													+ ","
													+ JSONObject.quote(file.getPath()) + ")");
										}
									}

									@Override
									public void onLoadingCancelled(
											String imageUri, View view) {
									}
								});
					}
				}
			}
			
		}
	}

	@Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Every request code, including 0 from the LoginActivity launch in onClick, goes to the
		// default handling.
		switch (requestCode) {
		default:
			super.onActivityResult(requestCode, resultCode, data);
			break;
		}
	}

	/**
	 * Back closes the screen. The favorite button sends a logged-out user to LoginActivity;
	 * otherwise it deletes or adds the favorite and, when the call fails, sets the icon back to
	 * the state that matches the unchanged mIsFavorited. Every click then also runs through the id
	 * switch: tapping the content toggles the bottom bar, the share area fades in the share panel,
	 * and each share target receives the current article before the panel is hidden.
	 */
	@Override
	public void onClick(View v) {
		if (leftButton.getId() == v.getId()) {
			finish();
			return;
		} else if (rightButton.getId() == v.getId()) {
			if (mDataEngineContext.getUserInfo() == null){
				Intent intent = new Intent(ArticleActivity.this,LoginActivity.class);
				startActivityForResult(intent, 0);
				return;
			}
			if (mIsFavorited) {
				boolean deleteFavorite = mDataEngineContext.deleteFavoriteArticle(
						this, Configs.getUserId(this), mArticleId);
				if (deleteFavorite) {
					mIsFavorited = false;
					rightButton.setBackgroundResource(R.drawable.article_fav_selector);
					EventLog.getInstance().saveEvent("ArticleFavoriteCancel", mArticleId + "");
				} else {
					rightButton.setBackgroundResource(R.drawable.article_faved_selector);
				}
			} else {
				boolean addFavoriteArticle = mDataEngineContext.addFavoriteArticle(
						this, Configs.getUserId(this), mArticleId);
				if (addFavoriteArticle){
					mIsFavorited = true;
					rightButton.setBackgroundResource(R.drawable.article_faved_selector);
					EventLog.getInstance().saveEvent("ArticleFavorite", mArticleId + "");
				}else {
					rightButton.setBackgroundResource(R.drawable.article_fav_selector);
				}
			}
		}
		int id = v.getId();
		switch (id) {
		case R.id.rl_content:
			showOrHideBottomContent(mBottom.getVisibility() == View.GONE);
			break;
		case R.id.share_area:
			mArticleShareRL.setVisibility(View.VISIBLE);
			Animation fadeIn = AnimationUtils.loadAnimation(this, R.anim.fade_in);
			mArticleShareRL.startAnimation(fadeIn);
			break;
		case R.id.comment_area:
			Intent intent = new Intent(this, CommentActivity.class);
			intent.putExtra("data_articleDbWarpper", mArticleDbWarpper);
			startActivity(intent);
			break;
		case R.id.hide_area:
			mArticleShareRL.setVisibility(View.GONE);
			break;
		case R.id.share_weibo:
			shareToSinaWeibo(mArticleDbWarpper);
			mArticleShareRL.setVisibility(View.GONE);
			break;
		case R.id.share_qq:
			shareToQQ(mArticleDbWarpper);
			mArticleShareRL.setVisibility(View.GONE);
			break;
		case R.id.share_wx:
			shareToWeixin(mArticleDbWarpper);
			mArticleShareRL.setVisibility(View.GONE);
			break;
		case R.id.share_tx_weibo:
			shareToTencentWeibo(mArticleDbWarpper);
			mArticleShareRL.setVisibility(View.GONE);
			break;
		case R.id.share_qq_zone:
			shareToQZone(mArticleDbWarpper);
			mArticleShareRL.setVisibility(View.GONE);
			break;
		case R.id.share_wx_moments:
			shareToWechatMoments(mArticleDbWarpper);
			mArticleShareRL.setVisibility(View.GONE);
			break;
		}
	}

	private void showOrHideBottomContent(boolean isShow) {
		if (isShow) {
			mBottom.setVisibility(View.VISIBLE);
		} else {
			mBottom.setVisibility(View.GONE);
		}
	}

	/**
	 * Example: dragging a finger upward gives a positive distanceY (previous minus current
	 * position), so scrolling further into the article hides the bottom bar and dragging down
	 * shows it; a single tap toggles it.
	 */
	private final class GestureListener extends SimpleOnGestureListener {
		@Override
		public boolean onSingleTapUp(MotionEvent e) {
			showOrHideBottomContent(mBottom.getVisibility() == View.GONE);
			return super.onSingleTapUp(e);
		}

		@Override
		public boolean onScroll(MotionEvent e1, MotionEvent e2,
				float distanceX, float distanceY) {
			if (distanceY > 0) {
				showOrHideBottomContent(false);
			} else {
				showOrHideBottomContent(true);
			}
			return super.onScroll(e1, e2, distanceX, distanceY);
		}

	}

	/**
	 * A reply is applied only when its id equals the stored request id, which is then reset to -1
	 * so a repeated reply is ignored. For what 5, a non-null obj becomes the article, is saved and
	 * reloads the page through bindData(true); a null obj shows the reload layout. For what 104,
	 * obj is read as JSON: isSuc true saves result.Id through Configs.saveVoteId and passes the
	 * whole JSON to setVotedDom, while isSuc false, a null obj or a parse error all call
	 * setVoteFailed.
	 */
	@Override
	public void onMessage(Message msg) {
		switch (msg.what) {
		case 5:
			int id = msg.getData().getInt("id");
			if (id == mRequestArticleId) {
				mRequestArticleId = -1;
				if (msg.obj != null) {
					mArticleDbWarpper = (ArticleDbWarpper) msg.obj;
					mArticleDbWarpper.save(this);
					bindData(true);
				} else {
					showReloadingContent();
				}
			}
			break;
		case 104:
			int requestId = msg.getData().getInt("id");
			if (requestId == mRequestVoteId){
				mRequestVoteId = -1;
				if (msg.obj != null){
					try{
						String json = msg.obj.toString();
						JSONObject j = new JSONObject(json);
						if (j.getBoolean("isSuc")){
							Configs.saveVoteId(this, j.getJSONObject("result").getInt("Id"));
							mWebView.loadUrl("javascript:article.setVotedDom("+json+");");
						}else {
							mWebView.loadUrl("javascript:article.setVoteFailed();");
						}
					}catch (JSONException e){
						Log.e(TAG,"onMessage post vote exception:" + e);
						mWebView.loadUrl("javascript:article.setVoteFailed();");
					}
				}else {
					mWebView.loadUrl("javascript:article.setVoteFailed();");
				}
			}
		}
	}

}
