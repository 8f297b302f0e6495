/*
 * A Gallery for the ad banner that turns each fling into a one-picture move, routed through its
 * own arrow-key handling.
 */
package com.nortetec.worldscreen.phone.widget;

import android.content.Context;
import android.util.AttributeSet;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.widget.Gallery;

/**
 * 广告轮播Gallery：一次滑动只移动一张。
 * The move goes through onKeyDown, the same way the auto-advance moves it (with a null event).
 */
public class ADGuideGallery extends Gallery {

	public ADGuideGallery(Context context, AttributeSet attrs) {
		super(context, attrs);
	}

	@Override
	public boolean onFling(MotionEvent e1, MotionEvent e2, float velocityX, float velocityY) {
		// A fling to the right shows the previous picture, to the left the next.
		onKeyDown(velocityX > 0 ? KeyEvent.KEYCODE_DPAD_LEFT : KeyEvent.KEYCODE_DPAD_RIGHT, null);
		// Returning true stops Gallery's own fling scroll, so swipe speed never moves it further.
		// A zero velocityX counts as a move to the next picture.
		return true;
	}

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// A full-width banner lays out no neighbour for Gallery's own key move to scroll to, so
		// the selection moves one picture instead (event is null from the auto-advance).
		if (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT || keyCode == KeyEvent.KEYCODE_DPAD_LEFT) {
			// Position 2, for example, becomes 3 on the right key and 1 on the left.
			setSelection(getSelectedItemPosition() + (keyCode == KeyEvent.KEYCODE_DPAD_RIGHT ? 1 : -1));
			return true;
		}
		return super.onKeyDown(keyCode, event);
	}
}
