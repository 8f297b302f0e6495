/*
 * Shows a swipeable intro of three full-screen images with a row of dots that marks the current
 * page. The ViewPager gets its pages from GuideAdapter, and its page-change listener calls
 * changePoint to move the highlighted dot. A touch listener watches for a leftward drag while the
 * last page is showing. That drag records the guide as done through Configs.doneGuide, starts
 * MainActivity and finishes this activity.
 */
package com.nortetec.worldscreen.phone;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.support.v4.view.PagerAdapter;
import android.support.v4.view.ViewPager;
import android.support.v4.view.ViewPager.OnPageChangeListener;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnTouchListener;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ImageView.ScaleType;
import android.widget.LinearLayout;
import android.widget.LinearLayout.LayoutParams;

import com.nortetec.worldscreen.phone.common.Configs;

public class Guide extends Activity {
	/**
	 * The order of these images is the page order, and their count sets the number of pages, the
	 * number of dots and which page counts as last.
	 */
	private static final int[] GUIDE_IDS = {
			R.drawable.guide_1,
			R.drawable.guide_2,
			R.drawable.guide_3 };

	private ViewPager mViewPager;
	/**
	 * Holds one dot per page, and each dot's index equals its page position.
	 */
	private ImageView[] mPoints;

	/**
	 * Holds the x of the last touch event that did not open MainActivity, so the next move event
	 * can be compared with it.
	 */
	private float mX;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_guide);

		mViewPager = (ViewPager) findViewById(R.id.viewpager);

		// initPoints must fill mPoints before the page listener below can call changePoint on it.
		initPoints();

		mViewPager.setAdapter(new GuideAdapter(this));
		mViewPager.setOnPageChangeListener(new OnPageChangeListener() {

			@Override
			public void onPageSelected(int position) {
				changePoint(position);
			}

			@Override
			public void onPageScrolled(int position, float offset, int offsetPixels) {
			}

			@Override
			public void onPageScrollStateChanged(int state) {
			}
		});

		mViewPager.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				boolean ret = false;
				// The rest of the drag that opened MainActivity must not open it again.
				if (isFinishing()) {
					return true;
				}

				// The drag triggers only on a move event, on the last page (index 2 with three
				// images), with the finger moving left. For example, a previous x of 300 and a
				// current x of 250 give 300 - 250 = 50 > 0.
				if (event.getAction() == MotionEvent.ACTION_MOVE
						&& mViewPager.getCurrentItem() == GUIDE_IDS.length - 1
						&& mX - event.getX() > 0) {
					Configs.doneGuide(Guide.this);
					
					Intent intent = new Intent(Guide.this, MainActivity.class);
					startActivity(intent);
					finish();
					
					ret = true;
				} else {
					// Each event that does not trigger, including ACTION_DOWN, updates mX.
					// Returning false leaves the event to the ViewPager for normal paging.
					mX = event.getX();
				}

				return ret;
			}
		});
	}

	private void initPoints() {
		LinearLayout group = (LinearLayout) findViewById(R.id.points);
		mPoints = new ImageView[GUIDE_IDS.length];

		for (int i = 0; i < GUIDE_IDS.length; i++) {
			mPoints[i] = new ImageView(this);
			mPoints[i].setScaleType(ScaleType.CENTER_INSIDE);

			// The first dot starts selected because the ViewPager starts on page 0.
			if (i == 0) {
				mPoints[i].setImageResource(R.drawable.dot_selected);
			} else {
				mPoints[i].setImageResource(R.drawable.dot_unselected);
			}

			LayoutParams lp = new LayoutParams(LayoutParams.WRAP_CONTENT, LayoutParams.WRAP_CONTENT);
			lp.rightMargin = 10;
			mPoints[i].setLayoutParams(lp);

			group.addView(mPoints[i]);
		}
	}

	private void changePoint(int pos) {
		// Every dot is reset on each call, so only the dot at pos stays selected.
		for (int i = 0; i < GUIDE_IDS.length; i++) {
			if (i == pos) {
				mPoints[i].setImageResource(R.drawable.dot_selected);
			} else {
				mPoints[i].setImageResource(R.drawable.dot_unselected);
			}
		}
	}

	private class GuideAdapter extends PagerAdapter {
		private Context mContext;

		public GuideAdapter(Context context) {
			mContext = context;
		}

		@Override
		public int getCount() {
			return GUIDE_IDS.length;
		}

		@Override
		public Object instantiateItem(ViewGroup container, int position) {
			// The inflated layout is added to the container and also returned, so isViewFromObject
			// can match the two by identity.
			LinearLayout ll = (LinearLayout) LayoutInflater.from(mContext).inflate(R.layout.adapter_guide, null);
			ImageView guideView = (ImageView) ll.findViewById(R.id.guide);
			guideView.setImageResource(GUIDE_IDS[position]);
			container.addView(ll);
			
			return ll;
		}

		@Override
		public void destroyItem(ViewGroup container, int position, Object object) {
			// Removes the same layout object that instantiateItem added and returned.
			container.removeView((View) object);
		}

		@Override
		public boolean isViewFromObject(View view, Object object) {
			return view == object;
		}
	}
}
