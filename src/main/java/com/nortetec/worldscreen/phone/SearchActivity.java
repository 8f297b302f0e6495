/*
 * Runs a keyword search over articles and shows the results in a pull-to-refresh list, ten per
 * page. A search from the button or the keyboard's search action goes through doSearch, which asks
 * DataEngineContext for a page and stores the request id. onMessage accepts only the reply
 * carrying that id, then replaces or extends the result list and decides whether pull-up paging
 * stays on. Loading more uses the publish date of the last shown article as the start of the next
 * page. The activity and its adapter share one result list, so changes to it show after
 * notifyDataSetChanged.
 */
package com.nortetec.worldscreen.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.KeyEvent;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.view.inputmethod.EditorInfo;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nortetec.worldscreen.phone.engine.DataEngineContext;
import com.nortetec.worldscreen.phone.engine.database.ArticleDbWarpper;
import com.nortetec.worldscreen.phone.util.CommonUtils;
import com.nortetec.worldscreen.phone.widget.HeaderButton;

import java.util.ArrayList;

/**
 * Function 搜索.
 */
public class SearchActivity extends BaseActivity implements View.OnClickListener,
		DataEngineContext.OnMessageListener {

	private HeaderButton mLeftButton;
	private PullToRefreshListView mPullToRefreshListView;
	private ListView mListView;
	private EditText mEditText;
	private Button btnSearch;
	/** 搜索关键字 */
	private String mKeywords;
	/** 搜索结果 */
	private ArrayList<ArticleDbWarpper> mArticleDbWarppers;
	/** 请求id */
	private int mRequestSearchArticlesId;

	/**
	 * True only when a pull-up page request was actually sent; tells onMessage to append the reply
	 * instead of replacing the list, and is cleared after each matching reply.
	 */
	private boolean isRefresh = false;
	private ArticleAdapter mListAdapter;

	/**
	 * Set in initData and null before that, which is why onResume and onDestroy check it before
	 * use.
	 */
	protected DataEngineContext mDataEngineContext;

	@Override
	public void initView() {
		setHeaderBackgroundResource(R.drawable.header_gray_bg);
		setHeaderCenterViewText(getString(R.string.search));
		mLeftButton = new HeaderButton(this, R.drawable.header_back_blue_selector);
		setHeaderLeftView(mLeftButton);

		LinearLayout content = (LinearLayout) LinearLayout.inflate(this,
				R.layout.activity_search, null);
		mPullToRefreshListView = (PullToRefreshListView) content
				.findViewById(R.id.search_news_list);
		// The adapter goes on the inner ListView that the pull-to-refresh wrapper holds, not on
		// the wrapper itself.
		mListView = mPullToRefreshListView.getRefreshableView();
		btnSearch = (Button) content.findViewById(R.id.search);
		mEditText = (EditText) content.findViewById(R.id.search_input);
		// Starts with no data; getCount treats the null list as zero rows.
		mListAdapter = new ArticleAdapter(SearchActivity.this, null);

		mListView.setAdapter(mListAdapter);

		// Paging stays off until a first reply delivers a full page of ten.
		mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
		mPullToRefreshListView
				.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {

					// 下拉刷新。
					@Override
					public void onPullDownToRefresh(
							PullToRefreshBase<ListView> refreshView) {
					}

					// 上拉加载更多。
					@Override
					public void onPullUpToRefresh(
							PullToRefreshBase<ListView> refreshView) {
						// 更新刷新的时间
						String label = DateUtils.formatDateTime(
								getApplicationContext(),
								System.currentTimeMillis(),
								DateUtils.FORMAT_SHOW_TIME
										| DateUtils.FORMAT_SHOW_DATE
										| DateUtils.FORMAT_ABBREV_ALL);
						// 显示出来时间
						refreshView.getLoadingLayoutProxy()
								.setLastUpdatedLabel(label);
						// Without any shown result there is no date to page from, so the pull
						// sends nothing.
						if (mArticleDbWarppers != null
								&& mArticleDbWarppers.size() > 0) {
							// 拿最后一条的发布日期作为下一页的起点
							long maxDate = CommonUtils
									.changeServerStringToLong(mArticleDbWarppers
											.get(mArticleDbWarppers.size() - 1).PublishDate);
							// isRefresh takes doSearch's result, which is false while another
							// request is pending, so only a sent request marks its reply as one to
							// append.
							isRefresh = doSearch(mKeywords, false, maxDate);
						}
					}
				});
		setContent(content);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mDataEngineContext != null) {
			// Registering is what routes replies from the data engine to onMessage; unregistering
			// happens only in onDestroy, so replies still arrive while paused.
			mDataEngineContext.registerReceiver(this, this);
		}
	}

	@Override
	protected void onDestroy() {
		super.onDestroy();
		if (mDataEngineContext != null) {
			mDataEngineContext.unregisterReceiver(this);
		}
	}

	@Override
	public void initData() {
		mLeftButton.setOnClickListener(this);
		btnSearch.setOnClickListener(this);

		mEditText.setOnEditorActionListener(new TextView.OnEditorActionListener() {

			@Override
			public boolean onEditorAction(TextView v, int actionId,
					KeyEvent event) {
				boolean handled = false;
				// The keyboard search action, like the search button, starts a fresh search that
				// cancels any pending one and starts from maxDate 0.
				if (actionId == EditorInfo.IME_ACTION_SEARCH) {

					String key = mEditText.getText().toString();
					doSearch(key, true, 0);
					handled = true;
				}
				// Returning false for other actions leaves them to the default handling.
				return handled;
			}

		});

		mDataEngineContext = DataEngineContext.getInstance(this);
	}

	@Override
	public void onClick(View v) {
		// The back button hides the keyboard before closing the screen.
		if (mLeftButton.getId() == v.getId()) {
			CommonUtils.toggleKeyboard(this, null, false);
			finish();
		} else {
			switch (v.getId()) {
			case R.id.search:
				String searchStr = mEditText.getText().toString();
				doSearch(searchStr, true, 0);
				break;
			}
		}
	}

	/**
	 * @param keywords
	 *            关键字
	 * @param isCancelLastRequest
	 *            是否取消上次未完成的请求
	 * @param maxDate
	 *            最大值
	 * @return 是否发出了请求
	 */
	private boolean doSearch(String keywords, boolean isCancelLastRequest,
			long maxDate) {
		boolean flag = false;
		// Trimming makes input of only spaces count as empty and show the prompt; the trimmed text
		// is what gets stored and sent.
		String tempStr = keywords.trim();
		if (TextUtils.isEmpty(tempStr)) {
			CommonUtils.showToast(this, "请输入关键字");
		} else {
			if (mRequestSearchArticlesId != 0) {

				// A load-more call never cancels a pending request; it returns false and sends
				// nothing.
				if (!isCancelLastRequest) {
					return flag;
				}

				// A new search replaces the pending one. The old results are cleared so they are
				// not mixed with the new ones. The adapter holds this same list, so it empties
				// too, and is told so.
				mDataEngineContext.cancelRequest(mRequestSearchArticlesId);
				if (mArticleDbWarppers != null) {
					mArticleDbWarppers.clear();
					mListAdapter.notifyDataSetChanged();
				}
			}
			mKeywords = tempStr;
			// 隐藏键盘
			CommonUtils.toggleKeyboard(this, mEditText, false);
			// 刷新列表
			mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
			mPullToRefreshListView.post(new Runnable() {

				@Override
				public void run() {
					// Any refresh still running, such as a pull-up, is ended first so
					// setRefreshing starts from a finished state.
					if (mPullToRefreshListView.isRefreshing()) {
						mPullToRefreshListView.onRefreshComplete();
					}
					mPullToRefreshListView.setRefreshing();
				}
			});
			// 请求文章 (after the refresh is posted, so a quick answer cannot run before it and
			// leave the indicator turning)
			mRequestSearchArticlesId = mDataEngineContext.requestSearchArticles(
					10, tempStr, maxDate);
			flag = true;
		}
		return flag;
	}

	@Override
	public void onMessage(Message msg) {
		switch (msg.what) {
		// 搜索
		case 100:
			int requestId = msg.getData().getInt("id");
			// Replies with another id belong to cancelled or older requests and are dropped, so a
			// slow answer to an old search cannot overwrite the new one.
			if (requestId == mRequestSearchArticlesId) {
				// Zero marks that nothing is pending, which lets the load-more path of doSearch
				// send again.
				mRequestSearchArticlesId = 0;
				if (msg.obj != null) {
					@SuppressWarnings("unchecked")
					ArrayList<ArticleDbWarpper> data = (ArrayList<ArticleDbWarpper>) msg.obj;
					// A fresh search replaces the list; a pull-up page is appended to the same
					// list object the adapter already holds.
					if (!isRefresh) {
						mArticleDbWarppers = data;
					} else {
						if (mArticleDbWarppers == null) {
							mArticleDbWarppers = data;
						} else {
							mArticleDbWarppers.addAll(data);
						}
					}
					// 如果读取到文章不满10条，就不允许上拉刷新了，不然会一直刷新
					if (data.size() == 10) {
						// Only the size of this page counts, not the total: 10 new items appended
						// to 20 give 30 rows with paging on, while 7 new items turn paging off.
						mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_END);
					} else {
						mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
					}
					mListAdapter.setData(mArticleDbWarppers);
					mListAdapter.notifyDataSetChanged();
				}
				// A page that brought nothing ends too, so the next search replaces the list.
				isRefresh = false;

				// Checked after a null reply as well, so a search with no results shows the
				// no-result image and keeps paging off.
				if (mArticleDbWarppers == null || mArticleDbWarppers.isEmpty()) {
					mPullToRefreshListView.setEmptyView(CommonUtils
							.setNullImageView(R.drawable.no_search));
					mPullToRefreshListView.setMode(PullToRefreshBase.Mode.DISABLED);
				}

				// Runs for every matching reply, stopping the indicator started in doSearch or by
				// the pull.
				mPullToRefreshListView.onRefreshComplete();

			}
			break;
		}

	}

	/**
	 * Binds the shared result list to rows of title and date and opens each tapped article by its
	 * kind.
	 */
	private class ArticleAdapter extends BaseAdapter {
		private static final int SPECIAL_TOPIC = 0;
		private static final int ARTICLE = 1;
		private static final int PIC_SET = 2;

		/**
		 * This initial list is replaced by the constructor argument, which the activity passes as
		 * null.
		 */
		private ArrayList<ArticleDbWarpper> mDatas = new ArrayList<ArticleDbWarpper>();

		private Context mContext;

		public ArticleAdapter(Context context, ArrayList<ArticleDbWarpper> datas) {
			mContext = context;
			mDatas = datas;
		}

		public void setData(ArrayList<ArticleDbWarpper> mArticleDbWarppers) {
			this.mDatas = mArticleDbWarppers;
			notifyDataSetChanged();
		}

		@Override
		public int getCount() {
			return mDatas == null ? 0 : mDatas.size();
		}

		@Override
		public Object getItem(int position) {
			return null;
		}

		@Override
		public long getItemId(int position) {
			return 0;
		}

		@Override
		public View getView(final int position, View convertView,
				ViewGroup parent) {
			ViewHolder holder;
			// Rows are reused through the ViewHolder kept in the tag; a view without a tag is
			// inflated fresh.
			if (convertView != null && convertView.getTag() != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(mContext).inflate(
						R.layout.adapter_search, null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView
						.findViewById(R.id.adapter_search_title);
				holder.date = (TextView) convertView
						.findViewById(R.id.adapter_search_date);
				convertView.setTag(holder);
			}

			holder.title.setText(mDatas.get(position).Title);
			// PublishDate comes as the server's string and is shown as a year-month-day date.
			holder.date.setText(CommonUtils.changeServerStringToGMTDate(
					mDatas.get(position).PublishDate, "yyyy-MM-dd"));
			// The listener is set again on each bind because a reused row must open the article at
			// its new position.
			convertView.setOnClickListener(new View.OnClickListener() {
				@Override
				public void onClick(View v) {
					openArticle(getArticleType(mDatas.get(position)),
							mDatas.get(position));
				}
			});

			return convertView;

		}

		private class ViewHolder {
			TextView title;
			TextView date;

		}

		/**
		 * Type 1 maps to SPECIAL_TOPIC and Type 0 with ModelType 1 to PIC_SET; every other
		 * combination, and null, falls back to ARTICLE.
		 */
		private int getArticleType(ArticleDbWarpper articleDbWarpper) {

			int type = ARTICLE;
			if (articleDbWarpper != null) {
				// Type 1: 专题, Type 0: 文章
				if (articleDbWarpper.Type == 1) {
					type = SPECIAL_TOPIC;
				} else if (articleDbWarpper.Type == 0) {
					// ModelType 0: 普通, 1: 图集, 2: 广告
					if (articleDbWarpper.ModelType == 0) {
						type = ARTICLE;
					} else if (articleDbWarpper.ModelType == 1) {
						type = PIC_SET;
					} else if (articleDbWarpper.ModelType == 2) {
					}
				}
			}
			return type;
		}

		/**
		 * Special topics get only the id; articles get the whole object and its id; picture sets
		 * get the object, which putExtra accepts only as Serializable or Parcelable.
		 */
		private void openArticle(int type, ArticleDbWarpper articleDbWarpper) {
			switch (type) {
			case SPECIAL_TOPIC:
				Intent specialIntent = new Intent(mContext, SpecialActivity.class);
				specialIntent.putExtra("article_id", articleDbWarpper.ArticleId);
				mContext.startActivity(specialIntent);
				break;
			case ARTICLE:
				Intent intent = new Intent(mContext, ArticleActivity.class);
				intent.putExtra("data_articleDbWarpper",
						articleDbWarpper);
				intent.putExtra("data_articleId",
						articleDbWarpper.ArticleId);
				mContext.startActivity(intent);
				break;
			case PIC_SET:
				Intent picSetIntent = new Intent(mContext, PictureSetActivity.class);
				picSetIntent.putExtra("data_articleDbWarpper",
						articleDbWarpper);
				mContext.startActivity(picSetIntent);
				break;
			}
		}
	}

}
