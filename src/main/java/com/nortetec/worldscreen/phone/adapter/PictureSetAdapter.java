/*
 * Feeds a ViewPager with one full-size ImageView per picture in the list. Each page view is built
 * fresh in instantiateItem and removed in destroyItem, so no page view is ever reused. Pictures
 * load through the shared ImageLoader singleton with memory and disc caching, and
 * CommonUtils.getValidImageUrl makes their addresses absolute first. The list reference is shared
 * with the caller and can be swapped by setDataList. Because getItemPosition returns
 * POSITION_NONE, the next notifyDataSetChanged drops every page and builds them again from the new
 * list.
 */
package com.nortetec.worldscreen.phone.adapter;

import android.content.Context;
import android.support.v4.view.PagerAdapter;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;

import com.nortetec.worldscreen.phone.engine.database.ArticlePicturesDbWarpper;
import com.nortetec.worldscreen.phone.util.CommonUtils;
import com.nostra13.universalimageloader.core.DisplayImageOptions;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.util.ArrayList;

/**
 * Pages of a picture set, one ImageView per picture (PicPath). A tap on a page calls
 * onChangeView() so the screen can show or hide its header and caption.
 */
public class PictureSetAdapter extends PagerAdapter {

	/**
	 * Told when a page is tapped.
	 */
	public interface onChangeViewListener {
		public void onChangeView();
	}

	private Context mContext;
	private ArrayList<ArticlePicturesDbWarpper> mPics;
	private onChangeViewListener mListener;
	private ImageLoader mImageLoader;
	private DisplayImageOptions mOptions;

	/**
	 * The list may be null until setDataList is called.
	 */
	public PictureSetAdapter(Context context, ArrayList<ArticlePicturesDbWarpper> pics,
			onChangeViewListener listener) {
		mContext = context;
		mPics = pics;
		mListener = listener;
		mImageLoader = ImageLoader.getInstance();
		// Built once and reused for every page. Caching in memory and on disc means a picture
		// swiped back to is not fetched again.
		mOptions = new DisplayImageOptions.Builder().cacheInMemory(true)
				.cacheOnDisc(true).build();
	}

	/**
	 * Only the reference is replaced; the caller calls notifyDataSetChanged.
	 */
	public void setDataList(ArrayList<ArticlePicturesDbWarpper> pics) {
		mPics = pics;
	}

	@Override
	public int getCount() {
		// A null list counts as empty, so the pager shows no pages and never asks instantiateItem
		// for a position.
		return (mPics == null) ? 0 : mPics.size();
	}

	@Override
	public Object instantiateItem(ViewGroup container, int position) {
		ImageView imageView = new ImageView(mContext);
		imageView.setScaleType(ImageView.ScaleType.FIT_CENTER);
		imageView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				if (mListener != null) {
					mListener.onChangeView();
				}
			}
		});
		// position is always below getCount here, so mPics is non-null. The returned ImageView is
		// also the page's key object, which isViewFromObject matches by identity.
		mImageLoader.displayImage(
				CommonUtils.getValidImageUrl(mContext, mPics.get(position).PicPath),
				imageView, mOptions);
		container.addView(imageView, ViewGroup.LayoutParams.MATCH_PARENT,
				ViewGroup.LayoutParams.MATCH_PARENT);
		return imageView;
	}

	@Override
	public void destroyItem(ViewGroup container, int position, Object object) {
		container.removeView((View) object);
	}

	@Override
	public boolean isViewFromObject(View view, Object object) {
		return view == object;
	}

	/**
	 * Pages are rebuilt after setDataList and notifyDataSetChanged, so none shows an old picture.
	 */
	@Override
	public int getItemPosition(Object object) {
		return POSITION_NONE;
	}
}
