/*
 * Shows replies in a ListView, one row per reply. It inflates adapter_sub_comment only when no
 * recycled row is offered, then fills the row's single TextView with the nickname and content.
 * getCount treats a null list as empty, while getItem and getView index the list directly.
 */
package com.nortetec.worldscreen.phone.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.nortetec.worldscreen.phone.R;
import com.nortetec.worldscreen.phone.engine.database.CommentDbWarpper;

import java.util.List;

/**
 * Reply rows under one comment, one "NickName： Content" line per reply ("匿名： " when the
 * nickname is empty). The list is the parent's ChildList as CommentAdapter hands it in.
 */
public class SubCommentAdapter extends BaseAdapter {

	private Context mContext;
	private List<CommentDbWarpper> mCommentDbWarppers;

	public SubCommentAdapter(Context context, List<CommentDbWarpper> cdws) {
		mContext = context;
		mCommentDbWarppers = cdws;
	}

	@Override
	public int getCount() {
		return (mCommentDbWarppers == null) ? 0 : mCommentDbWarppers.size();
	}

	@Override
	public Object getItem(int position) {
		return mCommentDbWarppers.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The row id is just the position, so ids are not stable when the list changes.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(mContext).inflate(
					R.layout.adapter_sub_comment, parent, false);
		}
		TextView content = (TextView) convertView.findViewById(R.id.sub_comment_content);
		CommentDbWarpper comment = mCommentDbWarppers.get(position);
		// Example: NickName "nick" with Content "ok" gives "nick： ok". An empty nickname with null
		// content gives "匿名： " alone.
		content.setText(new StringBuffer()
				.append(TextUtils.isEmpty(comment.NickName) ? "匿名： " : (comment.NickName + "： "))
				.append(TextUtils.isEmpty(comment.Content) ? "" : comment.Content).toString());
		return convertView;
	}
}
