/*
 * Stand-in for the SlidingMenu library's side-menu view (com.jeremyfeinstein.slidingmenu.lib, an
 * Android library project no registry serves). Written from the app's calls: the menu view lies
 * behind the content view; opening it slides the content to the right, leaving the behind offset
 * of the content visible. The content can be dragged open (touch mode above) and a tap or drag
 * on the visible content closes the menu. Only the left menu is supported.
 */
package com.jeremyfeinstein.slidingmenu.lib;

import android.content.Context;
import android.graphics.Canvas;
import android.graphics.drawable.Drawable;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewConfiguration;
import android.view.ViewGroup;
import android.widget.FrameLayout;

import java.util.ArrayList;
import java.util.List;

public class SlidingMenu extends ViewGroup {

	public static final int TOUCHMODE_MARGIN = 0;
	public static final int TOUCHMODE_FULLSCREEN = 1;
	public static final int TOUCHMODE_NONE = 2;

	public static final int LEFT = 0;

	public interface OnClosedListener {
		public void onClosed();
	}

	private final FrameLayout mBehind;
	private final FrameLayout mAbove;
	private final List<View> mIgnoredViews = new ArrayList<View>();
	private final int mTouchSlop;
	/** Width of the strip at the left edge that starts a drag in TOUCHMODE_MARGIN. */
	private final int mTouchMargin;

	private int mMode = LEFT;
	private int mTouchModeAbove = TOUCHMODE_MARGIN;
	private int mBehindOffset;
	private int mShadowWidth;
	private Drawable mShadowDrawable;
	private boolean mMenuShowing;
	private OnClosedListener mOnClosedListener;

	private boolean mCanDrag;
	private boolean mDragging;
	private float mDownX;
	private float mDownY;
	private float mDownTranslation;

	public SlidingMenu(Context context) {
		super(context);
		mBehind = new FrameLayout(context);
		mAbove = new FrameLayout(context);
		mBehind.setVisibility(View.INVISIBLE);
		addView(mBehind);
		addView(mAbove);
		mTouchSlop = ViewConfiguration.get(context).getScaledTouchSlop();
		mTouchMargin = (int) (48 * context.getResources().getDisplayMetrics().density);
		setWillNotDraw(false);
	}

	public void setMenu(View menu) {
		mBehind.removeAllViews();
		mBehind.addView(menu, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	public void setContent(View content) {
		mAbove.removeAllViews();
		mAbove.addView(content, new FrameLayout.LayoutParams(LayoutParams.MATCH_PARENT, LayoutParams.MATCH_PARENT));
	}

	/**
	 * The mode is only stored and returned: layout and touch always treat the menu as on the left.
	 * The library also lays out RIGHT and LEFT_RIGHT menus and throws IllegalStateException for
	 * any other value.
	 */
	public void setMode(int mode) {
		mMode = mode;
	}

	public int getMode() {
		return mMode;
	}

	public void setTouchModeAbove(int touchMode) {
		mTouchModeAbove = touchMode;
	}

	/** Width in px of the content still visible at the right while the menu is open. */
	public void setBehindOffset(int offset) {
		mBehindOffset = offset;
		requestLayout();
	}

	public void setShadowWidth(int width) {
		mShadowWidth = width;
		invalidate();
	}

	public void setShadowDrawable(int resId) {
		mShadowDrawable = getContext().getResources().getDrawable(resId);
		invalidate();
	}

	public void setOnClosedListener(OnClosedListener listener) {
		mOnClosedListener = listener;
	}

	public void addIgnoredView(View v) {
		if (!mIgnoredViews.contains(v)) {
			mIgnoredViews.add(v);
		}
	}

	public void removeIgnoredView(View v) {
		mIgnoredViews.remove(v);
	}

	public boolean isMenuShowing() {
		return mMenuShowing;
	}

	/**
	 * Moves the content in one step; the library's showMenu slides it there with an animation.
	 */
	public void showMenu() {
		mMenuShowing = true;
		mBehind.setVisibility(View.VISIBLE);
		mAbove.setTranslationX(getMenuWidth());
		invalidate();
	}

	/**
	 * onClosed fires at once here, not at the end of a closing animation as in the library.
	 */
	public void showContent() {
		boolean wasShowing = mMenuShowing || mAbove.getTranslationX() > 0;
		mMenuShowing = false;
		mAbove.setTranslationX(0);
		mBehind.setVisibility(View.INVISIBLE);
		invalidate();
		if (wasShowing && mOnClosedListener != null) {
			mOnClosedListener.onClosed();
		}
	}

	public void toggle() {
		if (mMenuShowing) {
			showContent();
		} else {
			showMenu();
		}
	}

	private int getMenuWidth() {
		return Math.max(0, getWidth() - mBehindOffset);
	}

	@Override
	protected void onMeasure(int widthMeasureSpec, int heightMeasureSpec) {
		int width = getDefaultSize(0, widthMeasureSpec);
		int height = getDefaultSize(0, heightMeasureSpec);
		setMeasuredDimension(width, height);
		int heightSpec = MeasureSpec.makeMeasureSpec(height, MeasureSpec.EXACTLY);
		mBehind.measure(MeasureSpec.makeMeasureSpec(Math.max(0, width - mBehindOffset), MeasureSpec.EXACTLY), heightSpec);
		mAbove.measure(MeasureSpec.makeMeasureSpec(width, MeasureSpec.EXACTLY), heightSpec);
	}

	@Override
	protected void onLayout(boolean changed, int l, int t, int r, int b) {
		int width = r - l;
		int height = b - t;
		mBehind.layout(0, 0, Math.max(0, width - mBehindOffset), height);
		mAbove.layout(0, 0, width, height);
		if (mMenuShowing && !mDragging) {
			mAbove.setTranslationX(Math.max(0, width - mBehindOffset));
		}
	}

	@Override
	protected void dispatchDraw(Canvas canvas) {
		super.dispatchDraw(canvas);
		int left = (int) mAbove.getTranslationX();
		if (mShadowDrawable != null && mShadowWidth > 0 && left > 0) {
			mShadowDrawable.setBounds(left - mShadowWidth, 0, left, getHeight());
			mShadowDrawable.draw(canvas);
		}
	}

	private boolean isInIgnoredView(float x, float y) {
		int[] mine = new int[2];
		int[] other = new int[2];
		getLocationInWindow(mine);
		for (View v : mIgnoredViews) {
			if (!v.isShown()) {
				continue;
			}
			v.getLocationInWindow(other);
			float left = other[0] - mine[0];
			float top = other[1] - mine[1];
			if (x >= left && x < left + v.getWidth() && y >= top && y < top + v.getHeight()) {
				return true;
			}
		}
		return false;
	}

	/** Whether a touch starting at x,y may move the content: on the visible content while the menu is open, else per the touch mode. */
	private boolean canStartDrag(float x, float y) {
		if (mMenuShowing) {
			return x >= mAbove.getTranslationX();
		}
		if (mTouchModeAbove == TOUCHMODE_NONE || isInIgnoredView(x, y)) {
			return false;
		}
		return mTouchModeAbove == TOUCHMODE_FULLSCREEN || x <= mTouchMargin;
	}

	@Override
	public boolean onInterceptTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			// A touch on the content beside an open menu belongs to the menu: it closes or drags it.
			return startTouch(ev) && mMenuShowing;
		case MotionEvent.ACTION_MOVE:
			if (mCanDrag && startDragIfMoved(ev)) {
				return true;
			}
			break;
		default:
			break;
		}
		return mDragging;
	}

	/** A finger went down: remembers where, and whether a drag may start there. */
	private boolean startTouch(MotionEvent ev) {
		mDownX = ev.getX();
		mDownY = ev.getY();
		mDownTranslation = mAbove.getTranslationX();
		mDragging = false;
		mCanDrag = canStartDrag(mDownX, mDownY);
		return mCanDrag;
	}

	private boolean startDragIfMoved(MotionEvent ev) {
		float dx = ev.getX() - mDownX;
		float dy = ev.getY() - mDownY;
		if (!mDragging && Math.abs(dx) > mTouchSlop && Math.abs(dx) > Math.abs(dy)) {
			mDragging = true;
			mBehind.setVisibility(View.VISIBLE);
			getParent().requestDisallowInterceptTouchEvent(true);
		}
		return mDragging;
	}

	@Override
	public boolean onTouchEvent(MotionEvent ev) {
		switch (ev.getActionMasked()) {
		case MotionEvent.ACTION_DOWN:
			return startTouch(ev);
		case MotionEvent.ACTION_MOVE:
			if (mCanDrag && startDragIfMoved(ev)) {
				float t = mDownTranslation + ev.getX() - mDownX;
				mAbove.setTranslationX(Math.max(0, Math.min(getMenuWidth(), t)));
				invalidate();
			}
			return mCanDrag;
		case MotionEvent.ACTION_UP:
		case MotionEvent.ACTION_CANCEL:
			if (mDragging) {
				mDragging = false;
				if (mAbove.getTranslationX() > getMenuWidth() / 2f) {
					showMenu();
				} else {
					showContent();
				}
			} else if (mCanDrag && mMenuShowing && ev.getActionMasked() == MotionEvent.ACTION_UP) {
				showContent();
			}
			mCanDrag = false;
			return true;
		default:
			return mCanDrag;
		}
	}
}
