/*
 * Drives MainActivity's shell in a fresh process with the test server running. It covers switching
 * between the news and magazine tabs, opening the side menu, starting search, and the two-press
 * back exit. The active tab is read from the fragment in content_frame and from the resource
 * behind the tab bar's background. The back presses rely on the main looper's clock, moved forward
 * with idleFor, to land outside or inside the 3 s window. The exit is confirmed by counting
 * OnlineTime rows in the event log provider.
 */
package com.nortetec.worldscreen.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.Looper;
import android.support.v4.app.FragmentManager;
import android.view.View;
import android.widget.TextView;

import com.jeremyfeinstein.slidingmenu.lib.SlidingMenu;
import com.nortetec.worldscreen.phone.provider.EventLogContent;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Job 2, home shell: tabs, side menu, search, back twice to leave (network-state broadcasts: MenuJobTest). */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.FreshProcessApp.class)
public class HomeShellJobTest {

    private Application mApp;

    @Before
    public void setUp() {
        AppTestSupport.server();
        mApp = RuntimeEnvironment.getApplication();
    }

    @Test
    public void tabsMenuSearchAndBackTwiceToLeave() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class, new Intent()).setup().get();
        FragmentManager fm = main.getSupportFragmentManager();
        View tabs = main.findViewById(R.id.main_ll);
        assertTrue(fm.findFragmentById(R.id.content_frame) instanceof NewsFragment);

        main.findViewById(R.id.btn_main_magazine).performClick(); // at once, before the news list's delayed refresh
        // Moving the clock 1 s forward runs the fragment transaction and any posted work before
        // the content fragment is checked.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
        assertTrue(fm.findFragmentById(R.id.content_frame) instanceof MagazineFragment);
        assertEquals(R.drawable.bg_main_magazine, shadowOf(tabs.getBackground()).getCreatedFromResId());
        main.findViewById(R.id.btn_main_news).performClick();
        // idle() runs only tasks already due, without moving the clock.
        shadowOf(Looper.getMainLooper()).idle();
        assertTrue(fm.findFragmentById(R.id.content_frame) instanceof NewsFragment);
        assertEquals(R.drawable.bg_main_news, shadowOf(tabs.getBackground()).getCreatedFromResId());

        // The side menu (MenuFragment behind the content) opens from the menu button with the user header.
        SlidingMenu menu = main.getSlidingMenu();
        assertFalse(menu.isMenuShowing());
        main.findViewById(R.id.btn_menu).performClick();
        assertTrue(menu.isMenuShowing());
        View menuView = fm.findFragmentById(R.id.base_menu_frame).getView();
        assertTrue(menuView.isShown());
        // With no user logged in, the menu header shows the login text instead of a user name.
        assertEquals(main.getString(R.string.menufragment_login), ((TextView) menuView.findViewById(R.id.user_name)).getText());
        // The menu is closed before search, so the search click goes to the content view.
        menu.showContent();

        main.findViewById(R.id.btn_search).performClick();
        assertEquals(SearchActivity.class.getName(), AppTestSupport.nextStarted(main).getComponent().getClassName());

        // Back: the first press only warns; a second press within 3 s leaves and logs the time online.
        main.onBackPressed();
        assertEquals(main.getString(R.string.exit_app), ShadowToast.getTextOfLatestToast());
        assertFalse(main.isFinishing());
        // After 3 s the first press no longer counts, so the next press only warns again.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        main.onBackPressed();
        assertFalse("the second press came too late", main.isFinishing());
        // This press comes right after the warning, inside the window, so the screen finishes.
        main.onBackPressed();
        assertTrue(main.isFinishing());
        // Exactly one OnlineTime row is expected, written on exit.
        assertEquals(1, onlineTimeEvents());
    }

    private int onlineTimeEvents() {
        // The selection matches app_name to OnlineTime, and the null projection returns all
        // columns; only the row count is used.
        Cursor c = mApp.getContentResolver().query(EventLogContent.EventLogInfo.CONTENT_URI, null, "app_name = ?",
                new String[] {"OnlineTime"}, null);
        try {
            return c.getCount();
        } finally {
            // The cursor is closed in finally, even if getCount throws.
            c.close();
        }
    }
}
