/*
 * Shows an article's comment page: a header with the article's title, author, date and comment
 * count, a hot-comment list inside that header, and a paged list of latest comments below it, plus
 * a box for posting. A pull-down refresh requests only the hot comments. Their reply resets paging
 * and requests the first page of latest comments, and pull-up fetches later pages using maxId.
 * Each kind of request keeps its own id field: a new request cancels the pending one of that kind,
 * and onMessage acts only on a reply whose id matches, then sets the field to -1. The adapters'
 * current parent id decides whether a send posts a reply or a top-level comment.
 */
package com.nortetec.worldscreen.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.TextUtils;
import android.text.format.DateUtils;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nortetec.worldscreen.phone.adapter.CommentAdapter;
import com.nortetec.worldscreen.phone.engine.DataEngineContext;
import com.nortetec.worldscreen.phone.engine.database.ArticleDbWarpper;
import com.nortetec.worldscreen.phone.engine.database.CommentDbWarpper;
import com.nortetec.worldscreen.phone.util.CommonUtils;
import com.nortetec.worldscreen.phone.widget.ChildListView;
import com.nortetec.worldscreen.phone.widget.HeaderButton;

import java.util.ArrayList;
import java.util.List;

/**
 * @comment 评论
 */
public class CommentActivity extends BaseActivity implements
        View.OnClickListener, DataEngineContext.OnMessageListener {

	private HeaderButton leftButton;
	private Button mBtnSend;
	private EditText mEditText;
	
	private PullToRefreshListView mPullToRefreshListView;
	private LinearLayout mHeaderView;
	private ListView mMoreListView;
	
	private TextView mArticleTitle;
	private TextView mArticleSource;
	private TextView mArticleDate;
	private TextView mCommentNum;
	private LinearLayout mHotCommentArea;
	private ChildListView mHotListView;
	private TextView mNewCommentTitle;
	
	private CommentAdapter mHotCommentAdapter;
	private CommentAdapter mMoreCommentAdapter;
	/**
	 * Latest comments gathered across pages. The list is cleared when a first page (maxId 0)
	 * arrives, and replies and child lists are attached to its elements in place.
	 */
	private ArrayList<CommentDbWarpper> mCommentDbWarppers = new ArrayList<CommentDbWarpper>();
	/**
	 * Hot comments. Each hot-comment reply replaces this whole list with a shallow copy of the
	 * reply.
	 */
	private ArrayList<CommentDbWarpper> mHotCommentDbWarppers = new ArrayList<CommentDbWarpper>();
	
	private ArticleDbWarpper mArticleDbWarpper;
	private int mArticleId;
	
	/**
	 * Paging cursor: the CommentId of the last comment in the most recent page, passed to the next
	 * page request. 0 means the first page.
	 */
	private long maxId = 0;
	
	/**
	 * For each request id field, 0 means never sent, -1 means the reply was handled, and any other
	 * value is the pending id used both to cancel and to match replies.
	 */
	private int mRequestSendCommentId;
	private int mRequestMoreCommentsId;
	private int mRequestMoreSubCommentsId;
	private int mRequestHotCommentsId;
	private int mRequestLikeId;
	private int mRequestReportId;
	
	private Handler mHandler = new Handler();
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
	}

	@Override
	public void onResume() {
		super.onResume();
		if (mDataEngineContext != null) {
			mDataEngineContext.registerReceiver(this, this);
		}
		// Posted so it runs after the list is laid out. Ending any refresh in progress first lets
		// setRefreshing start a fresh one, which reloads through the refresh listener set in
		// initData.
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
	
	@Override
	public void onBackPressed() {
		super.onBackPressed();
		// Clears the reply target on both adapters, so the next send would be a top-level comment.
		if (mMoreCommentAdapter != null){
			mMoreCommentAdapter.setCurrentParentId(0);
		}
		if (mHotCommentAdapter != null){
			mHotCommentAdapter.setCurrentParentId(0);
		}
	}

	@Override
	public void initView() {
		setHeaderBackgroundResource(R.drawable.article_header_bg);
		setHeaderCenterViewText("相关评论", getResources().getColor(R.color.font_title_blue));
		leftButton = new HeaderButton(this, R.drawable.article_back_selector);
		setHeaderLeftView(leftButton);
		
		// The header layout below is inflated separately and is not attached here. onMessage adds
		// it as a list header only once hot or latest comments are shown.
		RelativeLayout mainLayout = (RelativeLayout)RelativeLayout.inflate(this, R.layout.activity_comment, null);
		mBtnSend = (Button)mainLayout.findViewById(R.id.btn_comment);
		mEditText = (EditText)mainLayout.findViewById(R.id.edt_comment);
		mPullToRefreshListView = (PullToRefreshListView)mainLayout.findViewById(R.id.comment_list);
		
		mHeaderView = (LinearLayout)LinearLayout.inflate(this, R.layout.activity_comment_header, null);
		mArticleTitle = (TextView) mHeaderView.findViewById(R.id.article_title);
		mArticleSource = (TextView) mHeaderView.findViewById(R.id.article_source);
		mArticleDate = (TextView) mHeaderView.findViewById(R.id.article_data);
		mCommentNum = (TextView) mHeaderView.findViewById(R.id.comment_num);
		
		mHotCommentArea = (LinearLayout) mHeaderView.findViewById(R.id.hot_comment_area);
		mHotListView = (ChildListView) mHeaderView.findViewById(R.id.hot_comment_list);
		mNewCommentTitle = (TextView) mHeaderView.findViewById(R.id.new_comment_title);
		mMoreListView = mPullToRefreshListView.getRefreshableView();
		
		setContent(mainLayout);
	}

	@Override
	public void initData() {
		mBtnSend.setOnClickListener(this);
		
		//刷新
		mPullToRefreshListView.setOnTouchEventListener(new PullToRefreshBase.OnTouchEventListener<ListView>() {
			@Override
			public void onTouch() {
				mHotCommentAdapter.hidePopupWindow();
				mMoreCommentAdapter.hidePopupWindow();
			}
		});
		mPullToRefreshListView.setOnRefreshListener(new PullToRefreshBase.OnRefreshListener2<ListView>() {
			@Override
			public void onPullDownToRefresh(PullToRefreshBase<ListView> refreshView) {
				// Drops the no-comment image so it does not stay visible while data reloads.
				mPullToRefreshListView.setEmptyView(null);
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
						|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Only hot comments are requested here. Their reply (case 7) then requests the
				// first page of latest comments, so the two lists load in that order.
				getHotComments();
			}
			@Override
			public void onPullUpToRefresh(PullToRefreshBase<ListView> refreshView) {
				String label = DateUtils.formatDateTime(getApplicationContext(), System.currentTimeMillis(), DateUtils.FORMAT_SHOW_TIME
						|DateUtils.FORMAT_SHOW_DATE|DateUtils.FORMAT_ABBREV_ALL);
				refreshView.getLoadingLayoutProxy().setLastUpdatedLabel(label);
				// Continues from the last comment of the previous page.
				getMoreComments(maxId);
			}
		});
		
		mHotCommentAdapter = new CommentAdapter(this, null);
		mHotListView.setAdapter(mHotCommentAdapter);
		
		mMoreCommentAdapter = new CommentAdapter(this, null);
		mMoreListView.setAdapter(mMoreCommentAdapter);
		
		Intent intent = getIntent();
		if (intent != null) {
			// Every request method reads this object's ArticleId, so this extra must be supplied.
			mArticleDbWarpper = (ArticleDbWarpper)intent.getSerializableExtra("data_articleDbWarpper");
			
			if (mArticleDbWarpper != null){
				// Each header field is hidden when its value is empty instead of showing blank
				// text.
				if (TextUtils.isEmpty(mArticleDbWarpper.Title)){
					mArticleTitle.setVisibility(View.GONE);
				}else{
					mArticleTitle.setText(mArticleDbWarpper.Title);
				}
				
				if (TextUtils.isEmpty(mArticleDbWarpper.Author)){
					mArticleSource.setVisibility(View.GONE);
				}else{
					mArticleSource.setText("作者：" + mArticleDbWarpper.Author);
				}
				
				if (TextUtils.isEmpty(mArticleDbWarpper.PublishDate)){
					mArticleDate.setVisibility(View.GONE);
				}else{
					// PublishDate is a server string, converted to GMT milliseconds and then to
					// relative date text.
					mArticleDate.setText(CommonUtils.getRelativeDate(this, CommonUtils.changeServerStringToGMTLong(mArticleDbWarpper.PublishDate)));
				}
				
				// A count of 0 or less hides the field. A count of 12 shows "12" followed by the
				// suffix.
				if (mArticleDbWarpper.CommentCount > 0){
					mCommentNum.setText(mArticleDbWarpper.CommentCount + "评论");
				}else{
					mCommentNum.setVisibility(View.GONE);
				}
			}
		}
	}
	
	private void getHotComments(){
		// Cancels a pending hot-comment request so only the newest reply can match the id.
		if (mRequestHotCommentsId != 0){
			mDataEngineContext.cancelRequest(mRequestHotCommentsId);
		}
		mRequestHotCommentsId = mDataEngineContext.requestArticleHotCommentList(mArticleDbWarpper.ArticleId, 0, 0, 2);
	}
	
	public void sendComment(long parentId){
		// Also resets both adapters' parent ids; parentId has already been captured as the
		// argument.
		hideKeyboard();
		
		if (mRequestSendCommentId != 0){
		    mDataEngineContext.cancelRequest(mRequestSendCommentId);
		}
		// Empty text only shows a toast. Otherwise the box is cleared once the request is queued,
		// and the result arrives in onMessage case 102.
		if (TextUtils.isEmpty(mEditText.getEditableText().toString())){
			showToast(this, "请输入评论内容！");
		}else{
			mRequestSendCommentId = mDataEngineContext.requestComment(mArticleDbWarpper.ArticleId, parentId, mEditText.getEditableText().toString());
			mEditText.setText("");
		}
		
	}
	
	public void sendLike(long commentId, long actUserId){
		if (mRequestLikeId != 0){
		    mDataEngineContext.cancelRequest(mRequestLikeId);
		}
		// Like and report share one engine call and differ only in the first argument, 1 here and
		// 2 in sendReport.
		mRequestLikeId = mDataEngineContext.requestLikeOrReport(1, commentId, actUserId);
	}
	
	public void sendReport(long commentId, long actUserId){
		if (mRequestReportId != 0){
		    mDataEngineContext.cancelRequest(mRequestReportId);
		}
		mRequestReportId = mDataEngineContext.requestLikeOrReport(2, commentId, actUserId);
	}
	
	public void getMoreComments(long maxId){
		if (mRequestMoreCommentsId != 0){
		    mDataEngineContext.cancelRequest(mRequestMoreCommentsId);
		}
		// Top-level comments (parent 0) in pages of 10. onMessage compares against the same 10 to
		// detect the last page.
		mRequestMoreCommentsId = mDataEngineContext.requestArticleCommentList(mArticleDbWarpper.ArticleId, 0, maxId, 10);
	}
	
	public void getMoreSubComments(long parentId){
		if (mRequestMoreSubCommentsId != 0){
		    mDataEngineContext.cancelRequest(mRequestMoreSubCommentsId);
		}
		// Fetches all children of one parent in a single request of up to 1000, with no paging
		// cursor.
		mRequestMoreSubCommentsId = mDataEngineContext.requestArticleCommentList(mArticleDbWarpper.ArticleId, parentId, 0, 1000);
	}
	
	//隐藏软键盘
	private void hideKeyboard(){
		if (mMoreCommentAdapter != null){
			mMoreCommentAdapter.setCurrentParentId(0);
		}
		if (mHotCommentAdapter != null){
			mHotCommentAdapter.setCurrentParentId(0);
		}
		// Posted so it runs after the current click handling. If nothing has focus, the edit box's
		// window token is used instead.
		mHandler.post(new Runnable() {

			@Override
			public void run() {
				InputMethodManager imm = (InputMethodManager)getSystemService(Context.INPUT_METHOD_SERVICE);  
				if(getCurrentFocus() == null) {
					imm.hideSoftInputFromWindow(mEditText.getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				} else {
				    imm.hideSoftInputFromWindow(getCurrentFocus().getWindowToken(), InputMethodManager.HIDE_NOT_ALWAYS);
				}
			}
		});
	}
	
	//显示软键盘
	public void showKeyboard(){
		CommonUtils.toggleKeyboard(this, mEditText, true);
	}

	@Override
	public void onClick(View v) {
		if (leftButton.getId() == v.getId()) {
			finish();
		} else {
			switch (v.getId()) {
				case R.id.btn_comment:
    				// Users who are not logged in are sent to LoginActivity with request code 0.
    				// The network check applies only to logged-in users.
    				if (mDataEngineContext.getUserInfo() != null){
    					if (!CommonUtils.hasNetwork(this)) {
                            Toast.makeText(this, getString(R.string.check_network), Toast.LENGTH_LONG).show();
                            return;
                        }
    					// A positive parent id on the hot adapter wins. Otherwise the latest
    					// adapter's value is used, and 0 there means a top-level comment.
    					if (mHotCommentAdapter.getCurrentParentId() > 0){
    						sendComment(mHotCommentAdapter.getCurrentParentId());
    					}else{
    						sendComment(mMoreCommentAdapter.getCurrentParentId());
    					}
    				}else{
    					Intent loginIntent = new Intent(this, LoginActivity.class);
    					startActivityForResult(loginIntent, 0);
    				}
					break;
			}
		}

	}
	
    @Override
	public void onActivityResult(int requestCode, int resultCode, Intent data) {
    	// Every request code, including the login's 0, goes to the superclass, so nothing is
    	// re-sent after login.
    	switch(requestCode){
    		default:
    			super.onActivityResult(requestCode, resultCode, data);
    			break;
    	}
    }
    
	@Override
	public void onMessage(Message msg) {
		switch (msg.what) {
			case 6:
				// Code 6 carries both page replies and sub-comment replies; the matching id tells
				// them apart.
				if (msg.getData().getInt("id") == mRequestMoreCommentsId){
					// Ends the pull indicator whether or not the reply carries data.
					mPullToRefreshListView.onRefreshComplete();
					mRequestMoreCommentsId = -1;
					if (msg.obj != null){
						// A reply to a first-page request replaces the earlier pages instead of
						// appending to them.
						if (maxId == 0){
							mCommentDbWarppers.clear();
						}
			    		List<CommentDbWarpper> newCommentDbWarppers = (List<CommentDbWarpper>)((ArrayList<CommentDbWarpper>)msg.obj).clone();
						if (newCommentDbWarppers.size() > 0){
							// A page with ids 50 down to 41 sets maxId to 41 for the next pull-up.
							maxId = newCommentDbWarppers.get(newCommentDbWarppers.size() - 1).CommentId;
						}
                        mCommentDbWarppers.addAll(newCommentDbWarppers);
						mMoreCommentAdapter.setData(mCommentDbWarppers);
						//没有新数据
						if (newCommentDbWarppers.size() < 10){
							mPullToRefreshListView.setMode(PullToRefreshBase.Mode.PULL_FROM_START);
						}
						if (mCommentDbWarppers.size() > 0){
							mNewCommentTitle.setVisibility(View.VISIBLE);
						}
					}
					// When neither the hot area nor the latest title is visible, the no-comment
					// image is shown. Otherwise the header is added, only while the count is 1, so
					// it is attached once.
					if (mHotCommentArea.getVisibility() == View.GONE && mNewCommentTitle.getVisibility() == View.GONE){
						mPullToRefreshListView.setEmptyView(CommonUtils.setNullImageView(R.drawable.no_comment));
					}else{
						if (mPullToRefreshListView.getRefreshableView().getHeaderViewsCount() == 1){
							mPullToRefreshListView.getRefreshableView().addHeaderView(mHeaderView);
						}
					}
				}
				else if (msg.getData().getInt("id") == mRequestMoreSubCommentsId){
					mRequestMoreSubCommentsId = -1;
					if (msg.obj != null){
						// The parent is found through the first child's ParentId, and the same
						// children are copied into whichever list holds that parent.
						ArrayList<CommentDbWarpper> newCommentDbWarppers = (ArrayList<CommentDbWarpper>)msg.obj;
						if (newCommentDbWarppers != null && newCommentDbWarppers.size() > 0){
							//展开子评论的可能是热门评论或最新的评论
	                    	for (CommentDbWarpper commentDbWarpper:mHotCommentDbWarppers){
								if (commentDbWarpper.CommentId == newCommentDbWarppers.get(0).ParentId){
									commentDbWarpper.ChildList = (List<CommentDbWarpper>) newCommentDbWarppers.clone();
									break;
								}
							}
	                    	mHotCommentAdapter.setData(mHotCommentDbWarppers);
	                    	
	                    	for (CommentDbWarpper commentDbWarpper:mCommentDbWarppers){
								if (commentDbWarpper.CommentId == newCommentDbWarppers.get(0).ParentId){
									commentDbWarpper.ChildList = (List<CommentDbWarpper>) newCommentDbWarppers.clone();
									break;
								}
							}
	                    	mMoreCommentAdapter.setData(mCommentDbWarppers);
						}
					}
				}
				break;
			case 102:
				// A top-level comment (ParentId 0) goes to the head of the latest list. A reply is
				// prepended to its parent's ChildList, and ChildCount goes up by one.
				if (msg.getData().getInt("id") == mRequestSendCommentId){
					mRequestSendCommentId = -1;
			    	if (msg.obj != null){
			    		if (((CommentDbWarpper)msg.obj).ParentId == 0){
			    		    mCommentDbWarppers.add(0, (CommentDbWarpper)msg.obj);
			    		    mMoreCommentAdapter.setData(mCommentDbWarppers);
			    		}else{
			    			//回复的可能是热门评论或最新的评论
	                    	for (CommentDbWarpper commentDbWarpper:mHotCommentDbWarppers){
								if (commentDbWarpper.CommentId == ((CommentDbWarpper)msg.obj).ParentId){
									if (commentDbWarpper.ChildList == null){
										commentDbWarpper.ChildList = new ArrayList<CommentDbWarpper>();
									}
									commentDbWarpper.ChildList.add(0, (CommentDbWarpper)msg.obj);
									++commentDbWarpper.ChildCount;
									break;
								}
							}
	                    	mHotCommentAdapter.setData(mHotCommentDbWarppers);
							
	                    	for (CommentDbWarpper commentDbWarpper:mCommentDbWarppers){
								if (commentDbWarpper.CommentId == ((CommentDbWarpper)msg.obj).ParentId){
									if (commentDbWarpper.ChildList == null){
										commentDbWarpper.ChildList = new ArrayList<CommentDbWarpper>();
									}
									commentDbWarpper.ChildList.add(0, (CommentDbWarpper)msg.obj);
									++commentDbWarpper.ChildCount;
									break;
								}
							}
	                    	mMoreCommentAdapter.setData(mCommentDbWarppers);
			    		}
			    	}
				}
				break;
			case 103:
				// Like and report replies only clear their id, so each reply is matched once.
				if (msg.getData().getInt("id") == mRequestLikeId){
					mRequestLikeId = -1;
					if (msg.obj != null){
						boolean isAddSuccessful = (Boolean)msg.obj;
					}
				}
				else if (msg.getData().getInt("id") == mRequestReportId){
					mRequestReportId = -1;
					if (msg.obj != null){
						boolean isAddSuccessful = (Boolean)msg.obj;
					}
				}
				break;
			case 7:
				// Even without data, this reply resets the mode to BOTH and maxId to 0, then
				// requests the first latest page. That chain completes every pull-down refresh.
				if (msg.getData().getInt("id") == mRequestHotCommentsId){
					mRequestHotCommentsId = -1;
					if (msg.obj != null){
						mHotCommentDbWarppers = (ArrayList<CommentDbWarpper>)((ArrayList<CommentDbWarpper>)msg.obj).clone();
						mHotCommentAdapter.setData(mHotCommentDbWarppers);
						// The hot area and the header appear only when at least one hot comment
						// came back.
						if (mHotCommentDbWarppers.size() > 0){
							mHotCommentArea.setVisibility(View.VISIBLE);
							if (mPullToRefreshListView.getRefreshableView().getHeaderViewsCount() == 1){
								mPullToRefreshListView.getRefreshableView().addHeaderView(mHeaderView);
							}
						}
					}
					mPullToRefreshListView.setMode(PullToRefreshBase.Mode.BOTH);
					maxId = 0;
					getMoreComments(maxId);
				}
				break;
		}

	}
}
