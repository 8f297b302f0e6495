/*
 * Lists groups of articles for one special topic, one row per GroupArticlesDbWarpper. Each row
 * shows the group's name, hidden when empty, then a divider and one ArticleView per article in
 * that group, all added to the row's LinearLayout root.
 */
package com.nortetec.worldscreen.phone.adapter;

import android.content.Context;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.nortetec.worldscreen.phone.R;
import com.nortetec.worldscreen.phone.engine.database.ArticleDbWarpper;
import com.nortetec.worldscreen.phone.engine.database.GroupArticlesDbWarpper;
import com.nortetec.worldscreen.phone.ui.ArticleView;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.List;

public class SpecialAdapter extends BaseAdapter
{
	protected ImageLoader mImageLoader;
	protected DisplayImageOptions mOptions;
	private Context mContext;

	private List<GroupArticlesDbWarpper> mGroups;

	public SpecialAdapter(List<GroupArticlesDbWarpper> groupArticlesDbWarppers, Context context)
	{
		mGroups = groupArticlesDbWarppers;
		mContext = context;

		mImageLoader = ImageLoader.getInstance();
		mOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).resetViewBeforeLoading(true).build();
	}

	@Override
	public int getCount()
	{
		return mGroups == null ? 0 : mGroups.size();
	}

	@Override
	public Object getItem(int position)
	{
		// Returns the position rather than the group, so callers get an Integer from getItem.
		return position;
	}

	@Override
	public long getItemId(int position)
	{
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent)
	{
		// Inflates a new row on every call and ignores convertView, so the ArticleViews appended
		// below never pile up on a reused row. The casts to LinearLayout require adapter_special's
		// root to be a LinearLayout.
		View view = LayoutInflater.from(mContext).inflate(R.layout.adapter_special, null);

		GroupArticlesDbWarpper groupArticlesDbWarpper = mGroups.get(position);
		TextView groupNameTv = (TextView) view.findViewById(R.id.special_title);
		if (TextUtils.isEmpty(groupArticlesDbWarpper.GroupName))
		{
			groupNameTv.setVisibility(View.GONE);
		} else
		{
			groupNameTv.setVisibility(View.VISIBLE);
			groupNameTv.setText(groupArticlesDbWarpper.GroupName);
		}
		List<ArticleDbWarpper> articleDbWarppers = groupArticlesDbWarpper.ArticleList;
		// A group with no articles gets neither a divider nor any article views, only its name.
		if (articleDbWarppers == null || articleDbWarppers.size() <= 0)
		{
			return view;
		} else
		{
			addDivider(view);
			for (ArticleDbWarpper articleDbWarpper : articleDbWarppers)
			{
				ArticleView articleView = new ArticleView(mContext);
				articleView.setData(articleDbWarpper);
				((LinearLayout) view).addView(articleView);
			}
		}
		return view;
	}

	/**
	 * Adds a full-width strip, with its height and colour taken from resources, to the end of the
	 * row; it is called once, before the articles.
	 */
	private void addDivider(View view)
	{
		View v = new View(mContext);
		v.setBackgroundColor(mContext.getResources().getColor(R.color.color_bon_jour));
		LinearLayout.LayoutParams layoutParams = new LinearLayout.LayoutParams(
				LinearLayout.LayoutParams.MATCH_PARENT,
				(int) mContext.getResources().getDimension(
						R.dimen.newsfragment_listview_divider_height));
		v.setLayoutParams(layoutParams);
		((LinearLayout) view).addView(v);
	}
}
