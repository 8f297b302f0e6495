/*
 * Shows a pull-to-refresh list of comment records fetched through the shared data engine context.
 * Pulling down asks for the first page, and pulling up asks for the page after the last loaded
 * comment. Each pull cancels the pending request and stores the new request id in one field.
 * Replies arrive in onMessage, which accepts only the reply matching that id, ends the refresh
 * animation and either replaces or extends the held list before passing it to the adapter.
 */
package com.nortetec.worldscreen.phone;

import android.os.Message;
import android.text.format.DateUtils;
import android.view.View;
import android.widget.LinearLayout;
import android.widget.ListView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nortetec.worldscreen.phone.adapter.MyCommentAdapter;
import com.nortetec.worldscreen.phone.engine.DataEngineContext;
import com.nortetec.worldscreen.phone.engine.database.CommentDbWarpper;
import com.nortetec.worldscreen.phone.widget.HeaderButton;

import java.util.List;

/**
 * 我的评论
 */
public class MyCommentActivity extends BaseActivity implements View.OnClickListener,
		DataEngineContext.OnMessageListener {

	private HeaderButton leftButton;

	private PullToRefreshListView mPullToRefreshListView;// 评论列表

	private MyCommentAdapter mMyCommentAdapter;// 我的评论adapter

	private ListView mListView;

	private List<CommentDbWarpper> mCommentDbWarppers;// 我的评论数据

	/**
	 * Id of the request whose reply is awaited. It is 0 when no request was started, and onMessage
	 * sets it to -1 once the reply arrives, so a second reply carrying the same id is ignored.
	 */
	private int mRequestMyCommentListId = 0;// 我的评论列表请求数据ID

	@Override
	public void initView() {
		setHeaderBackgroundResource(R.drawable.header_gray_bg);
		setHeaderCenterViewText(getString(R.string.user_center_my_comment));

		leftButton = new HeaderButton(this, R.drawable.header_back_blue_selector);
		setHeaderLeftView(leftButton);

		LinearLayout content = (LinearLayout) LinearLayout.inflate(this, R.layout.activity_my_comment, null);
		mPullToRefreshListView = (PullToRefreshListView) content.findViewById(R.id.activity_my_comment_list);
		mListView = mPullToRefreshListView.getRefreshableView();
		setContent(content);
	}

	@Override
	public void initData() {

		// The adapter is built with whatever list is held at this point; onMessage later gives it
		// each loaded list through setData.
		mMyCommentAdapter = new MyCommentAdapter(this, mCommentDbWarppers);
		mListView.setAdapter(mMyCommentAdapter);

		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				// Only one list request is kept in flight: a pending one is cancelled and the
				// stored id dropped before a new request is issued.
				if (mRequestMyCommentListId != 0) {
					mDataEngineContext.cancelRequest(mRequestMyCommentListId);
					mRequestMyCommentListId = 0;
				}

				// Pull-down passes 0 as the second argument where pull-up passes the last loaded
				// CommentId, and its reply replaces the whole list.
				mRequestMyCommentListId = mDataEngineContext.requestMyCommentList(0L, 0L, 1000);
			}

			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(),
						DateUtils.FORMAT_SHOW_TIME | DateUtils.FORMAT_SHOW_DATE | DateUtils.FORMAT_ABBREV_ALL);

				// Update the LastUpdatedLabel
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);

				if (mRequestMyCommentListId != 0) {
					mDataEngineContext.cancelRequest(mRequestMyCommentListId);
					mRequestMyCommentListId = 0;
				}

				// The CommentId of the last loaded comment (0 while none is loaded) goes with the
				// request, and its reply is appended to the current list.
				long lastCommentId = 0L;
				if (mCommentDbWarppers != null && mCommentDbWarppers.size() > 0) {
					lastCommentId = mCommentDbWarppers.get(mCommentDbWarppers.size() - 1).CommentId;
				}
				mRequestMyCommentListId = mDataEngineContext.requestMyCommentList(0L, lastCommentId, 1000);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();

		// Registering on every resume lets onMessage receive the engine's replies while this
		// screen is shown.
		if (mDataEngineContext != null) {
			mDataEngineContext.registerReceiver(this, this);
		}

		// 启动自动刷新
		if (mCommentDbWarppers == null || mCommentDbWarppers.size() <= 0) {
			// With nothing loaded, a refresh from the top is started after 200 ms. Any refresh
			// still running is completed first so that setRefreshing begins a new one, which in
			// this pull-to-refresh library also calls onPullDownToRefresh and sends the first
			// request.
			mPullToRefreshListView.postDelayed(new Runnable() {
				@Override
				public void run() {
					if (mPullToRefreshListView.isRefreshing()) {
						mPullToRefreshListView.onRefreshComplete();
					}
					mPullToRefreshListView.setRefreshing();
				}
			}, 200L);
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
		case 8:
			if (msg.getData().getInt("id") == mRequestMyCommentListId) {
				mPullToRefreshListView.onRefreshComplete();
				mRequestMyCommentListId = -1;

				if (msg.obj != null) {
					List<CommentDbWarpper> list = (List<CommentDbWarpper>) msg.obj;
					// The mode of the pull that started the request picks the merge. A pull from
					// the start replaces the list, and a pull from the end appends to it, for
					// example 20 held rows plus a reply of 10 gives 30.
					if (mPullToRefreshListView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_START) {
						mCommentDbWarppers = list;
					} else if (mPullToRefreshListView.getCurrentMode() == PullToRefreshBase.Mode.PULL_FROM_END) {
						if (mCommentDbWarppers != null) {
							mCommentDbWarppers.addAll(list);
						} else {
							mCommentDbWarppers = list;
						}
					}
					mMyCommentAdapter.setData(mCommentDbWarppers);
					mMyCommentAdapter.notifyDataSetChanged();
				}
			}
			break;
		default:
			break;
		}
	}
}
