/*
 * Base activity for screens with a sliding menu. It places a MenuFragment in a frame behind the
 * content and sizes the menu's offset and shadow from dimension resources. Like BaseActivity, it
 * keeps itself in the application's activity list and marks the app foreground on resume.
 */
package com.nortetec.worldscreen.phone;

import android.os.Bundle;
import android.widget.FrameLayout;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.jeremyfeinstein.slidingmenu.lib.app.SlidingFragmentActivity;
import com.nordavex.mixobserver.MixPlayerApplication;

/**
 * 带侧滑菜单的页面基类：菜单（MenuFragment）放在内容后面。
 * Subclasses set their own content view after super.onCreate.
 */
public class BaseSlidingActivity extends SlidingFragmentActivity {

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		MixPlayerApplication.getInstance().listActivities.add(this);

		FrameLayout menuFrame = new FrameLayout(this);
		// The frame needs this id before the transaction can replace a fragment into it.
		menuFrame.setId(R.id.base_menu_frame);
		setBehindContentView(menuFrame);
		getSupportFragmentManager().beginTransaction()
				.replace(R.id.base_menu_frame, new MenuFragment()).commit();

		SlidingMenu sm = getSlidingMenu();
		// The behind offset is how much of the content stays visible while the menu is open.
		sm.setBehindOffset(getResources().getDimensionPixelSize(R.dimen.base_menu_behind_offset));
		sm.setShadowWidth(getResources().getDimensionPixelSize(R.dimen.base_menu_shadow_width));
	}

	@Override
	protected void onResume() {
		super.onResume();
		MixPlayerApplication.setForeground(true);
	}

	@Override
	protected void onDestroy() {
		MixPlayerApplication.getInstance().listActivities.remove(this);
		super.onDestroy();
	}
}
