/*
 * Fills a list with the user's own comments, one row per CommentDbWarpper, showing avatar,
 * nickname, relative time, comment text and article title. Each row's inflated views are kept in a
 * ViewHolder stored as the view's tag, so a recycled row is only rebound, not looked up again.
 * Avatars load through the shared ImageLoader with the options built in the constructor, and a
 * failed load deletes the file named by the MD5 of its URI. Tapping the title area opens an
 * article or picture-set screen chosen by the row's ModelType. setData swaps the whole list and
 * asks the list to redraw.
 */
package com.nortetec.worldscreen.phone.adapter;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.PopupWindow;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.nortetec.worldscreen.phone.ArticleActivity;
import com.nortetec.worldscreen.phone.PictureSetActivity;
import com.nortetec.worldscreen.phone.R;
import com.nortetec.worldscreen.phone.engine.database.CommentDbWarpper;
import com.nortetec.worldscreen.phone.util.CommonUtils;
import com.nortetec.worldscreen.phone.util.FileUtils;
import com.nortetec.worldscreen.phone.widget.CircleImageView;
import com.nostra13.universalimageloader.cache.disc.naming.Md5FileNameGenerator;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.nostra13.universalimageloader.core.assist.FailReason;
import com.nostra13.universalimageloader.core.listener.ImageLoadingListener;

import java.util.List;

public class MyCommentAdapter extends BaseAdapter {

    private PopupWindow popupWindow;
	private Context mContext;
	/**
	 * Built once in the constructor: images are cached in memory and on disk, and the view is
	 * reset before each load so a reused avatar does not keep the previous row's picture while the
	 * new one arrives.
	 */
	private DisplayImageOptions mOptions;
	private ImageLoader mImageLoader;
	private List<CommentDbWarpper> mCommentDbWarppers;

	private long mCurrentParentId = 0;

	public MyCommentAdapter(Context context, List<CommentDbWarpper> cdws) {
		mContext = context;
		mImageLoader = ImageLoader.getInstance();
		mOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).resetViewBeforeLoading(true).build();
		// The caller's list is held by reference, so later changes made to it appear only after
		// notifyDataSetChanged runs.
		mCommentDbWarppers = cdws;
	}
	 
	/**
	 * set the data to the list item adapter
	 * 
	 * @param cdws
	 *            : contain the data
	 */
	public void setData(List<CommentDbWarpper> cdws) {
		mCommentDbWarppers = cdws;
		// Makes the ListView call getCount and getView again against the new list.
		notifyDataSetChanged();
	}
	
	@Override
	public int getCount() {
		// A null list counts as zero rows, so getView is never asked to read from it.
		return (mCommentDbWarppers == null) ? 0 : mCommentDbWarppers.size();
	}

	@Override
	public Object getItem(int position) {
		return null;
	}

	@Override
	public long getItemId(int position) {
		return 0;
	}

	public long getCurrentParentId() {
		return mCurrentParentId;
	}

	public void setCurrentParentId(long currentParentId) {
		this.mCurrentParentId = currentParentId;
	}

	private class ViewHolder {
		CircleImageView avatar;
		TextView nickName;
		TextView time;
		TextView comment;
		RelativeLayout titleRl;
		TextView title;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder viewHolder = null;
		// A view without a ViewHolder tag is inflated afresh rather than cast, which would fail on
		// a missing tag.
		if (convertView == null || convertView.getTag() == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.adapter_my_comment, null);
			viewHolder = new ViewHolder();
			viewHolder.avatar = (CircleImageView) convertView
					.findViewById(R.id.adapter_my_comment_user_avator);
			viewHolder.nickName = (TextView) convertView
					.findViewById(R.id.adapter_my_comment_user_name);
			viewHolder.time = (TextView) convertView
					.findViewById(R.id.adapter_my_comment_time);
			viewHolder.comment = (TextView) convertView
					.findViewById(R.id.adapter_my_comment_content);
			viewHolder.titleRl = (RelativeLayout) convertView
					.findViewById(R.id.adapter_my_comment_article_title_rl);
			viewHolder.title = (TextView) convertView
					.findViewById(R.id.adapter_my_comment_article_title);
			convertView.setTag(viewHolder);
		} else {
			viewHolder = (ViewHolder) convertView.getTag();
		}

		// The position lies in 0 to getCount() minus one, so the list here is non-null.
		final CommentDbWarpper commentDbWarpper = mCommentDbWarppers.get(position);

		// The else branch matters for recycled rows: without it, a row with no avatar would keep
		// the picture of the row that used the view before.
		if (!TextUtils.isEmpty(commentDbWarpper.Avatar)) {
			String url = CommonUtils.getValidImageUrl(mContext, commentDbWarpper.Avatar);
			mImageLoader.displayImage(url, viewHolder.avatar, mOptions,
					new ImageLoadingListener() {

						@Override
						public void onLoadingStarted(String imageUri, View view) {
						}

						@Override
						public void onLoadingFailed(String imageUri, View view,
								FailReason failReason) {
							// drop the cached file of an avatar that failed to load
							if (!TextUtils.isEmpty(imageUri)) {
								String fileName = new Md5FileNameGenerator()
										.generate(imageUri);
								if (!TextUtils.isEmpty(fileName)) {
									FileUtils.deleteFiles(fileName);
								}
							}
						}

						@Override
						public void onLoadingComplete(String imageUri,
								View view, Bitmap loadedImage) {
						}

						@Override
						public void onLoadingCancelled(String imageUri,
								View view) {
						}
					});
		} else {
			viewHolder.avatar.setImageResource(R.drawable.account_no_avatar);
		}
		
		String userName = commentDbWarpper.NickName;
		// Every text field is set, even to "", so a reused row never shows the old row's text.
		viewHolder.nickName.setText(TextUtils.isEmpty(userName) ? ""
				: userName);

		String createDate = commentDbWarpper.CreateDate;
		// The server date string is turned into GMT milliseconds and then into relative text; an
		// empty or null date leaves the field blank.
		viewHolder.time
				.setText(TextUtils.isEmpty(createDate) ? ""
						: CommonUtils
								.getRelativeDate(
										mContext,
										CommonUtils
												.changeServerStringToGMTLong(createDate)));

		String comment = commentDbWarpper.Content;
		viewHolder.comment.setText(TextUtils.isEmpty(comment) ? "" : comment);

		String title = commentDbWarpper.Title;
		viewHolder.title.setText(TextUtils.isEmpty(title) ? "" : title);
		// The listener is replaced on every bind and captures this row's data, so a recycled title
		// area opens the right item.
		viewHolder.titleRl.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// ModelType 0 and 2 open ArticleActivity and 1 opens PictureSetActivity; both pass
				// ArticleId under the same extra key.
				switch (commentDbWarpper.ModelType) {
				case 0:
				case 2:
					intent.setClass(mContext, ArticleActivity.class);
					intent.putExtra("data_articleId", commentDbWarpper.ArticleId);
					break;
				case 1:
					intent.setClass(mContext, PictureSetActivity.class);
					intent.putExtra("data_articleId", commentDbWarpper.ArticleId);
					break;

				default:
					// Any other type has no screen to open.
					return;
				}
				mContext.startActivity(intent);
			}
		});
		
		return convertView;
	}
	
}
