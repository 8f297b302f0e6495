/*
 * Lists the favorite articles stored for the current user id and lets them be removed one at a
 * time. The list is read synchronously from the data engine context in initData and again on every
 * onResume, so it matches the store each time the screen is shown. The header's right button
 * switches mCurrentMode between normal and delete. The inner adapter reads that mode in each
 * getView call to show either a delete icon or a more icon and to choose what a tap does. The
 * adapter holds the same list object as mList, so rows it removes are also gone from the
 * activity's list.
 */
package com.nortetec.worldscreen.phone;

import android.content.Context;
import android.content.Intent;
import android.os.Message;
import android.util.TypedValue;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nortetec.worldscreen.phone.common.Configs;
import com.nortetec.worldscreen.phone.engine.DataEngineContext;
import com.nortetec.worldscreen.phone.engine.database.ArticleDbWarpper;
import com.nortetec.worldscreen.phone.util.CommonUtils;
import com.nortetec.worldscreen.phone.widget.HeaderButton;

import java.util.ArrayList;

public class MyFavoriteActivity extends BaseActivity implements View.OnClickListener,
		DataEngineContext.OnMessageListener {

	private HeaderButton leftButton;
	private HeaderButton mRightButton;

	private static final int MODE_NORMAL = 0;
	private static final int MODE_DELETE = 1;// 删除
	/**
	 * Starts at MODE_NORMAL, because 0 is the int default. A change only shows on screen after
	 * notifyDataSetChanged rebinds the rows.
	 */
	private int mCurrentMode;

	private ListView mListView;
	private ArrayList<ArticleDbWarpper> mList;
	private MyFavoriteArticleAdapter mListAdapter;
	private PullToRefreshListView mPullToRefreshListView;

	@Override
	public void initView() {
		setHeaderBackgroundResource(R.drawable.header_gray_bg);
		setHeaderCenterViewText(getString(R.string.user_center_my_favorite));

		leftButton = new HeaderButton(this, R.drawable.header_back_blue_selector);
		setHeaderLeftView(leftButton);

		mRightButton = new HeaderButton(this, getString(R.string.edit));
		mRightButton.setTextSize(TypedValue.COMPLEX_UNIT_PX,
				getResources().getDimensionPixelSize(R.dimen.text_size_header_right));
		setHeaderRightView(mRightButton);

		LinearLayout content = (LinearLayout) LinearLayout.inflate(this, R.layout.activity_my_favorite, null);
		mPullToRefreshListView = (PullToRefreshListView) content.findViewById(R.id.my_favorite_list);
		mListView = mPullToRefreshListView.getRefreshableView();
		// The adapter starts with a null list, which getCount treats as zero rows until
		// getDataAndRefreshUI supplies data.
		mListAdapter = new MyFavoriteArticleAdapter(this, null);
		mListView.setAdapter(mListAdapter);
		setContent(content);
	}

	@Override
	public void initData() {
		getDataAndRefreshUI();
	}

	@Override
	protected void onResume() {
		super.onResume();
		getDataAndRefreshUI();
	}

	public void setCurrentMode(int mode) {
		this.mCurrentMode = mode;
	}

	/**
	 * 获取数据并刷新列表
	 */
	private void getDataAndRefreshUI() {
		mList = mDataEngineContext.getAllFavoriteArticle(this, Configs.getUserId(this));
		mListAdapter.setData(mList);
		mListAdapter.notifyDataSetChanged();

		if (mList == null || mList.isEmpty()) {
			// While the list has no items, the list view shows the image built from no_favorite as
			// its empty view.
			mPullToRefreshListView.setEmptyView(CommonUtils.setNullImageView(R.drawable.no_favorite));
		}
	}

	@Override
	public void onClick(View v) {
		if (leftButton.getId() == v.getId()) {// 返回
			finish();
		} else if (mRightButton.getId() == v.getId()) {// 编辑
			// Leaving delete mode always works. Entering it is refused while there is nothing to
			// delete, and that early return also skips the rebind below.
			if (mCurrentMode == MODE_DELETE) {
				mRightButton.setText(getString(R.string.edit));
				setCurrentMode(MODE_NORMAL);
			} else if (mCurrentMode == MODE_NORMAL) {
				if (mList == null || mList.size() <= 0) {
					return;
				}
				mRightButton.setText(getString(R.string.complete));
				setCurrentMode(MODE_DELETE);
			}
			// Rebinds the visible rows so that getView swaps the delete and more icons for the new
			// mode.
			mListAdapter.notifyDataSetChanged();
		}
	}

	@Override
	public void onMessage(Message msg) {

	}

	private class MyFavoriteArticleAdapter extends BaseAdapter {

		private Context mContext;

		private ArrayList<ArticleDbWarpper> mDatas = new ArrayList<ArticleDbWarpper>();

		public MyFavoriteArticleAdapter(Context context, ArrayList<ArticleDbWarpper> datas) {
			this.mContext = context;
			this.mDatas = datas;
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
		public View getView(final int position, View convertView, ViewGroup parent) {
			ViewHolder holder;

			// A recycled row is reused only if it carries a ViewHolder tag. Otherwise a new row is
			// inflated and its child views are looked up once and kept in the tag.
			if (convertView != null && convertView.getTag() != null) {
				holder = (ViewHolder) convertView.getTag();
			} else {
				convertView = LayoutInflater.from(mContext).inflate(R.layout.adapter_my_favorite, null);
				holder = new ViewHolder();
				holder.title = (TextView) convertView.findViewById(R.id.my_favorite_title);
				holder.date = (TextView) convertView.findViewById(R.id.my_favorite_date);
				holder.delete = (ImageView) convertView.findViewById(R.id.my_favorite_delete);
				holder.more = (ImageView) convertView.findViewById(R.id.my_favorite_more);
				convertView.setTag(holder);
			}

			final ArticleDbWarpper articleDbWarpper = mDatas.get(position);
			holder.title.setText(articleDbWarpper.Title);
			holder.date.setText(CommonUtils.changeServerStringToGMTDate(articleDbWarpper.PublishDate, "yyyy-MM-dd"));

			if (mCurrentMode == MODE_DELETE) {
				holder.more.setVisibility(View.GONE);
				holder.delete.setVisibility(View.VISIBLE);
				holder.delete.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						// The row leaves the list only after the store reports a successful
						// delete. The position used is the one captured when the row was bound,
						// and the rebind that follows recaptures positions: deleting row 1 of 3
						// moves the old row 2 to position 1. Removing the last favorite resets the
						// header text and leaves delete mode.
						boolean deleted = mDataEngineContext.deleteFavoriteArticle(mContext,
								Configs.getUserId(mContext), articleDbWarpper.ArticleId);

						if (deleted) {
							mDatas.remove(position);
							if (mDatas.size() == 0) {
								mRightButton.setText(getString(R.string.edit));
								setCurrentMode(MODE_NORMAL);
							}
							notifyDataSetChanged();
						}
					}

				});
			} else if (mCurrentMode == MODE_NORMAL) {
				holder.more.setVisibility(View.VISIBLE);
				holder.delete.setVisibility(View.GONE);
				// This listener stays on a recycled row after the switch to delete mode, because
				// the delete branch never replaces it. The handler therefore checks mCurrentMode
				// again and ignores taps outside normal mode.
				convertView.setOnClickListener(new View.OnClickListener() {

					@Override
					public void onClick(View v) {
						if (mCurrentMode == MODE_NORMAL) {
							Intent intent = new Intent();
							// ModelType 1 opens the picture-set screen and any other value opens
							// the article screen; both receive the ArticleId under the extra key
							// data_articleId.
							if (articleDbWarpper.ModelType == 1) {
								intent.setClass(mContext, PictureSetActivity.class);
							} else {
								intent.setClass(mContext, ArticleActivity.class);
							}
							intent.putExtra("data_articleId", articleDbWarpper.ArticleId);
							startActivity(intent);
						}
					}
				});
			}

			return convertView;
		}

		private class ViewHolder {
			private TextView title;
			private TextView date;
			private ImageView delete;
			private ImageView more;
		}
	}
}
