/*
 * Shows a pull-to-refresh list of articles under a header carousel of ads, and asks for the latest
 * app version until Common.isShowAppVersionDialog is set. Requests go out through
 * mDataEngineContext, each tracked by an id field, and results come back to onMessage, which drops
 * answers whose id no longer matches and then updates mADList or mArticleList and their adapters.
 * onResume fills empty lists from the engine, registers this fragment as the message receiver, and
 * starts a refresh if either list is still empty. The carousel advances through autoGalleryHandler
 * messages scheduled after each selection, while dots in mPointLinear mark the current ad. A
 * version answer is handed to mHandler, which shows the update dialog.
 */
package com.nortetec.worldscreen.phone;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nordavex.mixobserver.GlobalSettingParameter;
import com.nordavex.mixobserver.MixPlayerApplication;
import com.nordavex.mixobserver.util.AppUpgradeService;
import com.nortetec.worldscreen.phone.adapter.ADImageAdapter;
import com.nortetec.worldscreen.phone.adapter.NewsArticleAdapter;
import com.nortetec.worldscreen.phone.common.Common;
import com.nortetec.worldscreen.phone.common.Configs;
import com.nortetec.worldscreen.phone.engine.DataEngineContext;
import com.nortetec.worldscreen.phone.engine.ErrorCode;
import com.nortetec.worldscreen.phone.engine.EventLog;
import com.nortetec.worldscreen.phone.engine.RequestManager;
import com.nortetec.worldscreen.phone.engine.database.AdInfoDbWarpper;
import com.nortetec.worldscreen.phone.engine.database.ArticleDbWarpper;
import com.nortetec.worldscreen.phone.engine.res.GetAdsRes;
import com.nortetec.worldscreen.phone.engine.res.GetAppVersionResBody;
import com.nortetec.worldscreen.phone.engine.utils.GsonUtils;
import com.nortetec.worldscreen.phone.util.CommonUtils;
import com.nortetec.worldscreen.phone.util.FileUtils;
import com.nortetec.worldscreen.phone.widget.ADGuideGallery;
import com.nortetec.worldscreen.phone.widget.CustomHoloLightDialog;

import java.util.ArrayList;
import java.util.List;

/**
 * Implements OnMessageListener so that, once onResume registers it, onMessage receives the answers
 * to the version, ad and article requests made here.
 */
public class NewsFragment extends BaseFragment implements DataEngineContext.OnMessageListener {

	private PullToRefreshListView mPullToRefreshListView;
	private ListView mListView;
	private RelativeLayout mAdViewRelativeLayout = null;
	private ADGuideGallery mAdViewGallery = null;
	private View mBgBanner = null;
	/**
	 * The ad adapter is built with this list object, and onMessage clears and refills it in place;
	 * onResume may swap in a new list from the engine, which refreshAdView then passes to the
	 * adapter.
	 */
	private List<AdInfoDbWarpper> mADList = new ArrayList<AdInfoDbWarpper>();
	public TextView mAdTitle;
	public TextView mAdComment;
	public TextView mAdTips;
	private LinearLayout mContentFrameLL;
	private ADImageAdapter mAdImageAdapter;
	private NewsArticleAdapter mNewsArticleAdapter;
	/**
	 * Starts as null, so the article adapter is built with null and gets real data only in
	 * onResume or onMessage.
	 */
	private List<ArticleDbWarpper> mArticleList;
	private LinearLayout mPointLinear;
	/**
	 * Index of the dot now drawn as selected; changePointView moves the highlight from here to the
	 * new index.
	 */
	private int mPointPosition = 0;
	/**
	 * What code of the message that carries a version answer from onMessage to mHandler.
	 */
	private final int CHECK_VERSION = 100;
	/**
	 * Gallery position the next automatic advance refers to: the current selection plus one.
	 */
	int galleryPosition = 0;

	/**
	 * Message 1 moves the carousel one step on by sending a right-key event to the gallery, then
	 * shows the caption of the ad at that position.
	 */
	final Handler autoGalleryHandler = new Handler() {

		@Override
		public void handleMessage(Message msg) {
			super.handleMessage(msg);

			switch (msg.what) {
			case 1:
				// When the fragment is hidden the tick is dropped, and no further tick is queued
				// from here.
				if (!isVisible()) {
					break;
				}

				if (msg.getData() != null && mAdViewGallery != null) {
					int pos = msg.getData().getInt("pos");
					mAdViewGallery.onKeyDown(KeyEvent.KEYCODE_DPAD_RIGHT, null);
					// The modulo maps the huge gallery position to a list index; with 3 ads, pos
					// 1073741826 gives 1073741826 % 3 = 0, the first ad.
					AdInfoDbWarpper adInfoDbWarpper = mADList.get(pos % mADList.size());
					changeAdViewShowInfo(adInfoDbWarpper);
				}

				break;
			default:
				break;
			}
		}
	};

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.fragment_news, container, false);
		// initView must run before initData and onResume, since both use the adapters and views it
		// creates.
		initView(rootView);
		initData();
		return rootView;
	}

	public void initView(View rootView) {
		mContentFrameLL = (LinearLayout) rootView.findViewById(R.id.content_frame);
		mPullToRefreshListView = (PullToRefreshListView) rootView.findViewById(R.id.fragment_news_list);
		// The inner ListView receives the adapter and the ad header; the wrapper only handles the
		// pull gestures.
		mListView = mPullToRefreshListView.getRefreshableView();
		mListView.setDividerHeight((int) (getResources().getDimension(R.dimen.newsfragment_listview_divider_height)));

		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Removes the placeholder that onMessage sets when both lists are empty, so it
				// does not show during the reload.
				mPullToRefreshListView.setEmptyView(null);
				String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// A pull-down cancels any pending ad request and sends a new one, but it does not
				// cancel a pending article request: with an article request already in flight, no
				// first-page request is sent.
				requestAdinfo(true);
				requestArticleList(false, true);

			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {

				String label = DateUtils.formatDateTime(getActivity(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// A pull-up asks for the next, older page, keyed by the publish date of the last
				// article held.
				requestArticleList(false, false);

			}
		});

		// Must come before setAdapter below, because older ListView versions refuse addHeaderView
		// once an adapter is set.
		initAdView();

		mNewsArticleAdapter = new NewsArticleAdapter(mArticleList, getActivity());
		mListView.setAdapter(mNewsArticleAdapter);
	}

	public void initAdView() {
		DisplayMetrics dm = this.getResources().getDisplayMetrics();
		// The banner spans the screen minus the list's side padding, at a 3:2 ratio; for 1080 px
		// of screen and 30 px of padding per side, it is 1020 by 680.
		int width = dm.widthPixels - (int) (getResources().getDimension(R.dimen.newsfragment_listview_padding_left))
				- (int) (getResources().getDimension(R.dimen.newsfragment_listview_padding_right));
		int height = (width * 2) / 3;

		mAdViewRelativeLayout = (RelativeLayout) RelativeLayout.inflate(getActivity(), R.layout.fragment_news_ad, null);
		mBgBanner = mAdViewRelativeLayout.findViewById(R.id.id_fragment_news_bg_banner);

		mBgBanner.setLayoutParams(new FrameLayout.LayoutParams(width, height));

		mAdViewGallery = (ADGuideGallery) mAdViewRelativeLayout.findViewById(R.id.id_fragment_news_adview);
		mAdTitle = (TextView) mAdViewRelativeLayout.findViewById(R.id.id_fragment_news_adview_title);
		mAdComment = (TextView) mAdViewRelativeLayout.findViewById(R.id.id_fragment_news_adview_comment);
		mAdTips = (TextView) mAdViewRelativeLayout.findViewById(R.id.id_fragment_news_adview_category);
		mPointLinear = (LinearLayout) mAdViewRelativeLayout.findViewById(R.id.id_fragment_news_adview_points);

		mAdViewGallery.setOnItemSelectedListener(new AdapterView.OnItemSelectedListener() {

			@Override
			public void onItemSelected(AdapterView<?> parent, View view, int position, long id) {
				// 1073741823 is Integer.MAX_VALUE / 2. Selecting position 0 jumps to the first
				// multiple of the list size past that middle, which maps back to index 0; with 4
				// ads, 1073741823 % 4 = 3, count = 1, and the target 1073741824 % 4 = 0. Position
				// 2*size-1 jumps to the middle region by the second formula.
				int count;
				if (position == 0) {
					int middlePos = 1073741823;
					count = mADList.size() - middlePos % mADList.size();
					mAdViewGallery.setSelection(1073741823 + count);
				} else if (mADList.size() * 2 - 1 == position) {
					int middlePos = 1073741823;
					count = mADList.size() - (middlePos % mADList.size() - 1);
					mAdViewGallery.setSelection(1073741823 + count);
				}

				// With a single ad there are no dots and the caption is the one refreshAdView set,
				// so nothing changes here.
				if (mADList.size() > 1) {
					changePointView(position % mADList.size());
					AdInfoDbWarpper adInfoDbWarpper = mADList.get(position % mADList.size());
					changeAdViewShowInfo(adInfoDbWarpper);
				}

				try {
					// Clearing message 1 before queueing keeps a single pending advance, so each
					// new selection restarts the 10 second wait.
					galleryPosition = mAdViewGallery.getSelectedItemPosition() + 1;

					Message msg = new Message();
					Bundle data = new Bundle();
					data.putInt("pos", galleryPosition);
					msg.setData(data);
					msg.what = 1;
					autoGalleryHandler.removeMessages(1);
					autoGalleryHandler.sendMessageDelayed(msg, 10000);

				} catch (Exception e) {
					e.printStackTrace();
				}

			}

			@Override
			public void onNothingSelected(AdapterView<?> parent) {

			}

		});

		mAdImageAdapter = new ADImageAdapter(mADList, getActivity(), width, height);
		// Once the ad images finish downloading, the first advance is queued after 5 seconds;
		// pending advances are not cleared here.
		mAdImageAdapter.setImageDownLoadComplete(new ADImageAdapter.onImageDownLoadComplete() {

			@Override
			public void onComplete() {
				try {
					galleryPosition = mAdViewGallery.getSelectedItemPosition() + 1;

					Message msg = new Message();
					Bundle data = new Bundle();
					data.putInt("pos", galleryPosition);
					msg.setData(data);
					msg.what = 1;
					autoGalleryHandler.sendMessageDelayed(msg, 5000);
				} catch (Exception e) {
					e.printStackTrace();
				}
			}
		});

		// Detects taps by hand. A down is recorded only on the first touch or more than 500 ms
		// after the last recorded one. An up within 10 px on each axis and under 300 ms opens the
		// ad; a down at (100,50) with an up at (105,52) 200 ms later counts as a tap.
		mAdViewGallery.setOnTouchListener(new View.OnTouchListener() {
			long downTime = 0;
			float downX;
			float downY;

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean isAction = true;
				if (event.getAction() == MotionEvent.ACTION_DOWN) {
					if (downTime == 0 || (event.getEventTime() - downTime) > 500) {
						downX = event.getX();
						downY = event.getY();
						downTime = event.getDownTime();
					}
				} else if (event.getAction() == MotionEvent.ACTION_UP || event.getAction() == MotionEvent.ACTION_CANCEL) {
					if (event.getAction() == MotionEvent.ACTION_UP && Math.abs(event.getX() - downX) < 10 && Math.abs(event.getY() - downY) < 10
							&& event.getEventTime() - downTime < 300) {
						onADClick();
						// Returning false lets the gallery's own touch handling see the up.
						return false;
					}
				}
				// Returning true below stops the gallery's own handling, so it moves only through
				// this call, and only with more than one ad; a single ad cannot be swiped.
				if (mAdViewGallery != null && mADList != null && mADList.size() > 1) {
					mAdViewGallery.onTouchEvent(event);
				}
				return isAction;
			}
		});

		mAdViewGallery.setAdapter(mAdImageAdapter);
		mListView.addHeaderView(mAdViewRelativeLayout);

	}

	public void initData() {
		if (!Common.isShowAppVersionDialog) {
			// Cancels any earlier version request so only the newest id can match in onMessage.
			if (mRequestAppVersionId != 0) {
				mDataEngineContext.cancelRequest(mRequestAppVersionId);
				mRequestAppVersionId = 0;
			}
			mRequestAppVersionId = mDataEngineContext.requestAppVersion();
		}
	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		// The engine's list replaces the field only when there is nothing to show yet, keeping ads
		// that were already loaded.
		if (mADList == null || mADList.isEmpty()) {
			mADList = mDataEngineContext.getAllAdinfoList();
		}

		if (mADList != null && !mADList.isEmpty()) {
			refreshAdView();
		}

		if (mArticleList == null || mArticleList.isEmpty()) {
			mArticleList = mDataEngineContext.getArticlesByLimitedCount(10);
		}

		// With anything to show, the header appears and both pull directions are enabled.
		if (mADList != null && !mADList.isEmpty() || mArticleList != null && !mArticleList.isEmpty()) {
			mAdViewRelativeLayout.setVisibility(View.VISIBLE);
			mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
			mContentFrameLL.setBackgroundColor(getResources().getColor(R.color.magazine_list_background));
		}

		mNewsArticleAdapter.setDataList(mArticleList);
		mNewsArticleAdapter.notifyDataSetChanged();
		// If either list is empty, a refresh starts 200 ms later; any refresh still running is
		// completed first so that setRefreshing starts a new one.
		if (mADList == null || mADList.size() <= 0 || mArticleList == null || mArticleList.size() <= 0) {
			mPullToRefreshListView.postDelayed(new Runnable() {
				@Override
				public void run() {
					// The tab may have been switched away within the 200 ms; a removed fragment has no activity.
					if (!isAdded()) {
						return;
					}
					if (mPullToRefreshListView.isRefreshing()) {
						mPullToRefreshListView.onRefreshComplete();
					}
					mPullToRefreshListView.setRefreshing();
				}
			}, 200);
		}

		((MainActivity) getActivity()).getSlidingMenu().addIgnoredView(mAdViewRelativeLayout);

		// Registers again on each resume, so results keep arriving in onMessage.
		if (mDataEngineContext != null) {
			mDataEngineContext.registerReceiver(this, this);
		}
	}

	@Override
	public void onPause() {
		// Pairs with onResume: the sliding menu ignores the ad header only while the fragment is
		// resumed, so swiping the carousel does not drag the menu.
		super.onPause();

		((MainActivity) getActivity()).getSlidingMenu().removeIgnoredView(mAdViewRelativeLayout);
	}

	@Override
	public void onMessage(Message msg) {
		// 0 is the version answer, 2 is ads and 4 is articles. arg1 == SUCCESS marks success. A result
		// whose id is not the current request id was cancelled or replaced, and it is dropped.
		switch (msg.what) {
		case 0:
			// Success is checked before the id, so a failed version answer leaves
			// mRequestAppVersionId set.
			if (msg.arg1 == ErrorCode.SUCCESS) {
				int requestId = msg.getData().getInt("id");
				if (requestId == mRequestAppVersionId) {
					mRequestAppVersionId = 0;
					if (msg.obj != null && msg.obj instanceof GetAppVersionResBody) {
						GetAppVersionResBody versionResBody = (GetAppVersionResBody) msg.obj;
						if (versionResBody != null) {
							GlobalSettingParameter.DOWNLOAD_APP_ADDRESS = versionResBody.getUrl();
							mHandler.sendMessage(mHandler.obtainMessage(CHECK_VERSION, versionResBody));
						}
					}
				}
			}
			break;
		case 2:
			int requestId = msg.getData().getInt("id");
			// The ad id is cleared whenever it matches, even on failure, so the next requestAdinfo
			// can send again; a failed answer changes nothing else.
			if (requestId == mRequestAdsId) {
				mRequestAdsId = 0;
				if (msg.arg1 == ErrorCode.SUCCESS) {
					GetAdsRes res = (GetAdsRes) msg.obj;
					if (res != null) {
						ArrayList<AdInfoDbWarpper> list = (ArrayList<AdInfoDbWarpper>) res.getResult();
						if (list != null && list.size() >= 1) {
							if (mADList == null) {
								mADList = new ArrayList<AdInfoDbWarpper>();
							}
							// Refilling in place keeps the list object the adapter holds; the
							// placeholder banner hides once real ads exist.
							mADList.clear();
							mADList.addAll(list);
							mBgBanner.setVisibility(View.GONE);
							refreshAdView();
						} else {
							if (mADList == null) {
								mADList = new ArrayList<AdInfoDbWarpper>();
							}
							// An empty answer stops automatic advancing, shows the placeholder
							// banner and removes all dots.
							mADList.clear();
							autoGalleryHandler.removeMessages(1);
							mBgBanner.setVisibility(View.VISIBLE);
							mAdImageAdapter.setDataList(mADList);
							mAdImageAdapter.notifyDataSetChanged();
							mPointLinear.removeAllViews();
						}
					}
				}
			}
			break;
		case 4:
			requestId = msg.getData().getInt("id");
			if (requestId == mRequestArticleListId) {
				mRequestArticleListId = 0;
				if (msg.arg1 == ErrorCode.SUCCESS) {
					if (msg.obj != null) {
						List<ArticleDbWarpper> data = (List<ArticleDbWarpper>) msg.obj;
						// 下拉刷新时候替换
						if (mPullToRefreshListView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
							if (data != null) {
								mArticleList = data;
								mNewsArticleAdapter.setDataList(mArticleList);
								mNewsArticleAdapter.notifyDataSetChanged();
							}
						} else if (mPullToRefreshListView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
							// Pull-up appends the older page to the list held now, creating one if
							// none exists.
							if (data != null) {
								if (mArticleList == null) {
									mArticleList = new ArrayList<ArticleDbWarpper>();
								}
								mArticleList.addAll(data);
								mNewsArticleAdapter.setDataList(mArticleList);
								mNewsArticleAdapter.notifyDataSetChanged();
							}
						}
					}
				}
				// Runs for any matching answer, failed or not: with nothing to show, only
				// pull-down stays enabled and the empty placeholder appears.
				if (mADList != null && !mADList.isEmpty() || mArticleList != null && !mArticleList.isEmpty()) {
					mAdViewRelativeLayout.setVisibility(View.VISIBLE);
					mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
					mContentFrameLL.setBackgroundColor(getResources().getColor(R.color.magazine_list_background));
				} else {
					mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
					mPullToRefreshListView.setEmptyView(CommonUtils.setNullImageView(R.drawable.pulldown_reloading));
					mContentFrameLL.setBackgroundColor(getResources().getColor(R.color.color_gallery));
				}
				// Ends the spinner only for the request this fragment is waiting on.
				mPullToRefreshListView.onRefreshComplete();
			}

			break;
		default:
			break;
		}
	}

	public void changeAdViewShowInfo(AdInfoDbWarpper adInfoDbWarpper) {
		mAdTitle.setText(adInfoDbWarpper.Name);
		// The category label and comment count show only when they have content, and the count is
		// formatted into the string resource.
		if (!TextUtils.isEmpty(adInfoDbWarpper.Tips)) {
			mAdTips.setVisibility(View.VISIBLE);
			mAdTips.setText(adInfoDbWarpper.Tips);
		} else {
			mAdTips.setVisibility(View.GONE);
		}
		if (adInfoDbWarpper.ArticleCommentCount > 0) {
			mAdComment.setVisibility(View.VISIBLE);
			mAdComment.setText(String.format(getString(R.string.newsfragment_comment_num), adInfoDbWarpper.ArticleCommentCount));
		} else {
			mAdComment.setVisibility(View.GONE);
		}
	}

	public void refreshAdView() {
		mAdImageAdapter.setDataList(mADList);
		mAdImageAdapter.notifyDataSetChanged();
		// Starts the gallery at the first multiple of the list size past Integer.MAX_VALUE / 2, so
		// the carousel can run far in both directions; with 3 ads the target is 1073741826, index
		// 0.
		if (mADList.size() > 0) {
			int count;
			int middlePos = 1073741823;
			count = mADList.size() - middlePos % mADList.size();
			mAdViewGallery.setSelection(1073741823 + count);
			mPointLinear.removeAllViews();
			AdInfoDbWarpper adInfoDbWarpper;
			if (mADList.size() <= 1) {
				mPointLinear.setVisibility(View.GONE);
			} else {
				mPointLinear.setVisibility(View.VISIBLE);
			}
			// Builds one dot per ad, the first drawn selected, but adds them only when there are
			// two or more ads.
			for (int i = 0; i < mADList.size(); i++) {
				adInfoDbWarpper = mADList.get(0);
				ImageView pointView = new ImageView(getActivity());
				LinearLayout.LayoutParams params = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.WRAP_CONTENT,
						LinearLayout.LayoutParams.WRAP_CONTENT);
				params.setMargins(0, 0, 10, 0);
				pointView.setLayoutParams(params);
				if (i == 0) {
					pointView.setBackgroundResource(R.drawable.dot_selected);
				} else {
					pointView.setBackgroundResource(R.drawable.dot_unselected);
				}
				if (mADList.size() > 1) {
					mPointLinear.addView(pointView);
				}

				// Each pass selects position 0 and shows the first ad's caption; position 0 is the
				// case the selection listener redirects to the middle.
				mAdViewGallery.setSelection(0);
				changeAdViewShowInfo(adInfoDbWarpper);
			}
		}
	}

	public void changePointView(int cur) {
		// If either index has no dot, for example when mPointPosition points past a shorter list,
		// nothing changes and mPointPosition keeps its old value.
		View view = mPointLinear.getChildAt(mPointPosition);
		View curView = mPointLinear.getChildAt(cur);

		if (view != null && curView != null) {
			ImageView pointView = (ImageView) view;
			ImageView curPointView = (ImageView) curView;
			pointView.setBackgroundResource(R.drawable.dot_unselected);
			curPointView.setBackgroundResource(R.drawable.dot_selected);
			mPointPosition = cur;
		}

	}

	/******************************************* AD Action ********************************************/

	private void onADClick() {
		// With no ads a tap does nothing.
		if (mADList == null || mADList.size() == 0)
			return;

		// The selected gallery position modulo the list size gives the ad under the finger.
		AdInfoDbWarpper adlistitem = mADList.get(mAdViewGallery.getSelectedItemPosition() % mADList.size());
		if (adlistitem != null) {
			if (!TextUtils.isEmpty(Configs.getToken(getActivity()))) {
				mDataEngineContext.postPointsAdd(RequestManager.TYPE_POINTS_AD_CLICK); // 用户浏览广告10分
			}

			// The click is logged with the ad's RecommendId whether or not the user is logged in.
			EventLog.getInstance().saveEvent("AdClient", String.valueOf(adlistitem.RecommendId));

			// Type 2 opens the URL with an ACTION_VIEW intent in a new task; type 4 opens an
			// article, picture set or special page by ArticleType 0, 1 or 2; any other type is
			// only logged.
			switch (adlistitem.Type) {
			case 2: {// 网址
				if (!TextUtils.isEmpty(adlistitem.URL)) {
					Uri content_url = Uri.parse(adlistitem.URL);
					Intent intent = new Intent(android.content.Intent.ACTION_VIEW, content_url);
					intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
					getActivity().startActivity(intent);
				}
			}
				break;
			case 4: {// 文章
				if (adlistitem.ArticleType == 0) {
					Intent intent = new Intent(getActivity(), ArticleActivity.class);
					intent.putExtra("data_articleId", adlistitem.ArticleId);
					getActivity().startActivity(intent);
				} else if (adlistitem.ArticleType == 1) {
					Intent intent = new Intent(getActivity(), PictureSetActivity.class);
					intent.putExtra("data_articleId", adlistitem.ArticleId);
					getActivity().startActivity(intent);
				} else if (adlistitem.ArticleType == 2) {
					Intent intent = new Intent(getActivity(), SpecialActivity.class);
					// The special page reads its id from "article_id", not "data_articleId".
					intent.putExtra("article_id", adlistitem.ArticleId);
					getActivity().startActivity(intent);
				}
			}
				break;
			default:
				break;
			}
		}
	}

	/**
	 * Each request id is 0 when no request of that kind is pending; otherwise it holds the id the
	 * engine returned, matched against answers in onMessage.
	 */
	private int mRequestAppVersionId = 0;
	private int mRequestAdsId = 0;
	private int mRequestArticleListId = 0;

	/**
	 * This always returns false. Any exception is printed and no dialog is shown; a missing message
	 * shows as empty text. The dialog appears only when compareVersion returns true.
	 */
	private boolean checkAppVersion(final GetAppVersionResBody resBody) {
		try {
			final String updateVersion = resBody.getVersion();
			String curVersion = CommonUtils.getVersionName(getActivity());
			boolean islower = Common.compareVersion(curVersion, updateVersion);
			if (islower) {
				String message = getString(R.string.str_update_version_message_info, updateVersion,
						resBody.getMessage() == null ? "" : resBody.getMessage());
				// A forced update shows a single OK button: it starts the upgrade service, writes
				// the response as JSON to a file named after the new version, records that
				// version, and finishes every tracked activity.
				if (resBody.getForce() == 1) {
					CustomHoloLightDialog.Builder builder = new CustomHoloLightDialog.Builder(getActivity());
					builder.setTitle(R.string.app_upgrade_title);
					builder.setMessage(message);
					builder.setPositiveButton(getResources().getString(R.string.alert_dialog_ok),
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									Intent intent = new Intent(getActivity(), AppUpgradeService.class);
									intent.putExtra("version_name", updateVersion);
									intent.putExtra("force_update", resBody.getForce() == 1 ? true : false);
									getActivity().startService(intent); // 开始下载

									String json = GsonUtils.createGson().toJson(resBody);
									CommonUtils.createNeedCommonFolder();
									FileUtils.writeStrToFile(json, updateVersion);
									Configs.setDownloadAppVersion(getActivity(), updateVersion);
									for (Activity activity : MixPlayerApplication.getInstance().listActivities) {
										activity.finish();
									}
								}
							});
					builder.setCancelable(false);
					Dialog dialog = builder.create();
					dialog.setCanceledOnTouchOutside(false);
					dialog.show();

				} else {
					CustomHoloLightDialog.Builder builder = new CustomHoloLightDialog.Builder(getActivity());
					builder.setTitle(R.string.app_upgrade_title);
					builder.setMessage(message);
					builder.setPositiveButton(getResources().getString(R.string.app_upgrade_confirm),
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									Intent intent = new Intent(getActivity(), AppUpgradeService.class);
									intent.putExtra("version_name", updateVersion);
									intent.putExtra("force_update", resBody.getForce() == 1 ? true : false);
									getActivity().startService(intent); // 开始下载

									String json = GsonUtils.createGson().toJson(resBody);
									CommonUtils.createNeedCommonFolder();
									FileUtils.writeStrToFile(json, updateVersion);
									Configs.setDownloadAppVersion(getActivity(), updateVersion);
								}
							});
					builder.setNegativeButton(getResources().getString(R.string.app_upgrade_cancel),
							new android.content.DialogInterface.OnClickListener() {

								@Override
								public void onClick(DialogInterface dialog, int which) {
									dialog.dismiss();
									if (resBody.getForce() == 1) {
										for (Activity activity : MixPlayerApplication.getInstance().listActivities) {
											activity.finish();

										}
									}
								}
							});
					builder.setCancelable(false);
					Dialog dialog = builder.create();
					dialog.setCanceledOnTouchOutside(false);
					// The back key still closes this dialog even though it is not cancelable,
					// while returning false lets the key pass on.
					dialog.setOnKeyListener(new DialogInterface.OnKeyListener() {
						@Override
						public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
							if (keyCode == KeyEvent.KEYCODE_BACK && event.getRepeatCount() == 0) {
								dialog.dismiss();
							}
							return false;
						}
					});
					dialog.show();
				}
			}
		} catch (Exception e) {
			e.printStackTrace();
		}

		return false;
	}

	/**
	 * Page size for every article request.
	 */
	private final int REQUEST_ARTICLES_LIST_LIMIT = 10;

	private void requestAdinfo(boolean isNeedCancel) {
		// With isNeedCancel the current id is cancelled even when it is 0; without it, a pending
		// request blocks a new one.
		if (isNeedCancel) {
			mDataEngineContext.cancelRequest(mRequestAdsId);
			mRequestAdsId = 0;
		}
		if (mRequestAdsId == 0) {
			mRequestAdsId = mDataEngineContext.requestNewsRecommendations();
		}
	}

	/**
	 * 
	 * @param needcancel
	 *            是否需要取消请求
	 * @param first
	 *            是否第一页
	 */

	private void requestArticleList(boolean needcancel, boolean first) {
		if (needcancel) {
			mDataEngineContext.cancelRequest(mRequestArticleListId);
			mRequestArticleListId = 0;
		}
		// A new request is sent only when none is pending; without needcancel a second pull
		// returns here with nothing sent.
		if (mRequestArticleListId == 0) {
			if (first) {
				// The first page passes 0L as the date.
				mRequestArticleListId = mDataEngineContext.requestArticlesList(REQUEST_ARTICLES_LIST_LIMIT, 0L);
			} else {
				// Later pages pass the last article's publish date, or the current time when the
				// list is empty or its last entry is null.
				long maxDate = System.currentTimeMillis();
				if (mArticleList != null && mArticleList.size() > 0) {
					if (mArticleList.get(mArticleList.size() - 1) != null) {
						maxDate = CommonUtils.changeServerStringToLong(mArticleList.get(mArticleList.size() - 1).PublishDate);
					}
				}
				mRequestArticleListId = mDataEngineContext.requestArticlesList(REQUEST_ARTICLES_LIST_LIMIT, maxDate);
			}
		}
	}

	/**
	 * Shows the update dialog on the main thread unless the activity is finishing, and sets the
	 * shared flag so initData stops asking for the version.
	 */
	Handler mHandler = new Handler() {
		@Override
		public void handleMessage(Message msg) {
			switch (msg.what) {
			case CHECK_VERSION:
				if (!getActivity().isFinishing()) {
					Common.isShowAppVersionDialog = true;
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
