/*
 * Shows the group articles of one article whose id comes from the intent's "article_id" extra,
 * under a header with that article's icon, summary, comment count and tips. initData reads the
 * stored article for that id and shows it, or sets an empty adapter. onResume registers for engine
 * messages and, when nothing usable is stored, starts a pull-down refresh in code; the refresh
 * listener calls requestArticle and keeps the request id. onMessage accepts only the reply
 * carrying that id, then saves and shows it, or shows the empty view when the reply has no object.
 */
package com.nortetec.worldscreen.phone;

import android.content.Intent;
import android.os.Bundle;
import android.os.Message;
import android.text.Html;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nortetec.worldscreen.phone.adapter.SpecialAdapter;
import com.nortetec.worldscreen.phone.engine.DataEngineContext;
import com.nortetec.worldscreen.phone.engine.database.ArticleDbWarpper;
import com.nortetec.worldscreen.phone.util.CommonUtils;
import com.nortetec.worldscreen.phone.widget.HeaderButton;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

/**
 * 
 * 环球银幕页面
 */
public class SpecialActivity extends BaseActivity implements View.OnClickListener,
		DataEngineContext.OnMessageListener {
	private ListView mListView;
	// 文章实体
	private ArticleDbWarpper mArticleDbWarpper;
	/**
	 * JSON of the stored article, read in initData and used as the fallback when saving a reply
	 * that has no JSON of its own.
	 */
	private String mJson;
	private SpecialAdapter mAdapter;
	private ImageLoader mImageLoader;
	private DisplayImageOptions mOptions;

	private int mArticleId;
	/**
	 * Id of the pending article request, set by the pull-down listener and compared against each
	 * reply's "id"; onMessage sets it to -1 once the reply arrives.
	 */
	private int mRequestArticleId;
	private PullToRefreshListView mPullToRefreshListView;

	private HeaderButton leftButton;

	/**
	 * Kept so showSpecialArticle can remove the header it added last time before adding a new one.
	 */
	private View mHeader;
	
	/**
	 * Image view from CommonUtils that is set as the list's empty view when a reply has no object;
	 * a pull-down clears it again.
	 */
	private View mNullView;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void initView() {
		setHeaderBackgroundResource(R.drawable.header_gray_bg);
		setHeaderCenterViewText("环球银幕");
		leftButton = new HeaderButton(this, R.drawable.header_back_blue_selector);
		setHeaderLeftView(leftButton);

		LinearLayout content = (LinearLayout) LinearLayout.inflate(
				SpecialActivity.this, R.layout.activity_special, null);
		mPullToRefreshListView = (PullToRefreshListView) content
				.findViewById(R.id.fragment_special_list);
		mListView = mPullToRefreshListView.getRefreshableView();
		mNullView = CommonUtils.setNullImageView(R.drawable.pulldown_reloading);
		setContent(content);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		setIntent(intent);
		// Rebuilds the views and reloads from the new intent, so a different article id brings up
		// that article's content.
		initView();
		initData();
	}

	@Override
	public void onResume() {
		super.onResume();
		// While registered, this activity receives the engine's replies in onMessage.
		if (mDataEngineContext != null)
			mDataEngineContext.registerReceiver(this, this);
		// 如果缓存没有，则手动刷新
		if (mArticleDbWarpper == null
				|| mArticleDbWarpper.GroupArticles == null
				|| mArticleDbWarpper.GroupArticles.isEmpty()) {
			// Posted so it runs on the list's own message queue; an already running refresh is
			// completed first, so that setRefreshing starts a new pull-down whose listener sends
			// the request.
			mPullToRefreshListView.post(new Runnable() {

				@Override
				public void run() {
					if (mPullToRefreshListView.isRefreshing()) {
						mPullToRefreshListView.onRefreshComplete();
					}
					mPullToRefreshListView.setRefreshing();
				}
			});

		}

	}

	@Override
	public void initData() {
		mPullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// Removes the empty image so it does not show while loading.
						mPullToRefreshListView.setEmptyView(null);
						String label = DateUtils.formatDateTime(
								getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(
								label);

						// Only the id returned here is accepted in onMessage; replies to any other
						// request are ignored.
						mRequestArticleId = mDataEngineContext.requestArticle(mArticleId);
					}

					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {

					}

				});

		// A request still pending from an earlier initData, for example before onNewIntent, is
		// cancelled so its reply does not arrive alongside the new one.
		if (mRequestArticleId != 0) {
			mDataEngineContext.cancelRequest(mRequestArticleId);
		}
		// 初始化ImageLoader
		mImageLoader = ImageLoader.getInstance();
		mOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).resetViewBeforeLoading(true).build();

		// 获取传入的文章id
		mArticleId = getIntent().getIntExtra("article_id",
				-1);
		// A missing "article_id" extra leaves mArticleId at -1 for this cache lookup; the cached
		// JSON is kept in mJson for a refresh whose reply has none.
		mArticleDbWarpper = mDataEngineContext.getArticleById(mArticleId);
		if (mArticleDbWarpper != null)
			mJson = mArticleDbWarpper.jsonString;

		// 如果存在缓存，显示缓存
		if (mArticleDbWarpper != null
				&& mArticleDbWarpper.GroupArticles != null
				&& !mArticleDbWarpper.GroupArticles.isEmpty()) {
			showSpecialArticle();
		} else {
			// 没有缓存，取网络数据
			mAdapter = new SpecialAdapter(null, this);
			mListView.setAdapter(mAdapter);
		}
	}

	@Override
	public void onClick(View v) {
		if (leftButton.getId() == v.getId()) {
			finish();
		}
	}

	@Override
	public void onMessage(Message msg) {
		switch (msg.what) {
		case 5:
			// 判断请求是否是新闻详情的请求
			if (msg.getData().getInt("id") == mRequestArticleId) {
				// Marks the request as answered, so a second message with the old id is not
				// matched.
				mRequestArticleId = -1;
				if (msg.obj != null) {
					mArticleDbWarpper = (ArticleDbWarpper) msg.obj;
					if (mArticleDbWarpper != null && mArticleDbWarpper.GroupArticles != null && !mArticleDbWarpper.GroupArticles.isEmpty()) {
						// Saved with the JSON of this reply, so the cache holds the fresh data;
						// the JSON read from cache in initData only when the reply has none.
						mArticleDbWarpper
								.saveGroupArticles(
										this,
										TextUtils.isEmpty(mArticleDbWarpper.jsonString) ? mJson
												: mArticleDbWarpper.jsonString);
						showSpecialArticle();
					}
				} else {
						// A reply with no object shows the empty image in place of the list.
						mPullToRefreshListView.setEmptyView(mNullView);
				}
				// Runs for every matched reply, including one whose article has no group articles,
				// so the refresh indicator always stops.
				mPullToRefreshListView.onRefreshComplete();
			}
			break;

		default:
			break;
		}
	}

	// 加载头部文章详情
	private void addHeader() {
		mHeader = LayoutInflater.from(this).inflate(R.layout.special_header,
				null);
		// 文章图片
		ImageView icon = (ImageView) mHeader.findViewById(R.id.icon);
		LinearLayout.LayoutParams iconLp = (LinearLayout.LayoutParams) icon.getLayoutParams();
		// The icon is a fifth of the screen width tall, e.g. 1080 px wide gives a 216 px tall
		// icon.
		iconLp.height = CommonUtils.getScreenWidth(this)/5;
		icon.setLayoutParams(iconLp);

		mImageLoader.displayImage(mArticleDbWarpper.Ico, icon, mOptions);
		// 文章内容
		TextView summary = (TextView) mHeader.findViewById(R.id.summary);
		// Summary is HTML, so tags become styled text rather than showing literally.
		summary.setText(Html.fromHtml(mArticleDbWarpper.Summary));
		// 评论和tips
		LinearLayout commentTipsLl = (LinearLayout) mHeader
				.findViewById(R.id.comment_tips_ll);
		// The comment and tips row is hidden outright only when there is no comment and no tip;
		// otherwise each of the two views is shown or hidden on its own.
		if (mArticleDbWarpper.CommentCount > 0
				|| !TextUtils.isEmpty(mArticleDbWarpper.Tips)) {
			TextView comment = (TextView) mHeader.findViewById(R.id.comment);
			if (mArticleDbWarpper.CommentCount > 0) {
				comment.setVisibility(View.VISIBLE);
				comment.setText(String.format(
						getString(R.string.newsfragment_comment_num),
						mArticleDbWarpper.CommentCount));
			} else {
				comment.setVisibility(View.GONE);
			}

			TextView tips = (TextView) mHeader.findViewById(R.id.tips);
			if (!TextUtils.isEmpty(mArticleDbWarpper.Tips)) {
				tips.setVisibility(View.VISIBLE);
				tips.setText(mArticleDbWarpper.Tips);
			} else {
				tips.setVisibility(View.GONE);
			}
		} else {
			commentTipsLl.setVisibility(View.GONE);
		}
		mListView.addHeaderView(mHeader);
	}

	// 显示二级页面
	private void showSpecialArticle() {
		// Removes the header added by an earlier call, so showing stored data and then refreshed
		// data leaves one header, not two.
		mListView.removeHeaderView(mHeader);
		addHeader();
		mAdapter = new SpecialAdapter(mArticleDbWarpper.GroupArticles, this);
		mListView.setAdapter(mAdapter);
		mPullToRefreshListView.onRefreshComplete();
		// Only pull from the top is allowed; the pull-up listener does nothing.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
	}
}
