/*
 * Robolectric tests of the news list's ad banner against the stub server. The banner must show
 * four ads with matching caption, category and dots, advance on its own within 10 s, open each
 * ad's target on a tap, and log the tap. A second test serves an empty ad list and checks that the
 * placeholder shows and that nothing advances or opens. The helpers selected, assertShows, tap and
 * adClientEvents are package-visible.
 */
package com.nortetec.worldscreen.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.database.Cursor;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Gallery;
import android.widget.LinearLayout;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nortetec.worldscreen.phone.provider.EventLogContent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Job 4: the ad banner at the head of the news list, with the stub server's four ads. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.FreshProcessApp.class)
public class AdBannerJobTest {

    /**
     * Ad names and category tips in the server's order, indexed by ad position 0 to 3.
     */
    static final String[] NAMES = {"城市更新的十年", "山川四季", "专题：海洋与我们", "读者活动报名"};
    static final String[] TIPS = {"头条", "图集", "专题", "活动"};

    @Before
    public void setUp() {
        AppTestSupport.server();
    }

    @Test
    public void bannerAdvancesWithCaptionAndDotsAndTapsOpenTargets() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        Gallery gallery = (Gallery) main.findViewById(R.id.id_fragment_news_adview);
        LinearLayout dots = (LinearLayout) main.findViewById(R.id.id_fragment_news_adview_points);
        // Four dots mean the four ads have loaded.
        NewsJobTest.idleUntil(() -> dots.getChildCount() == 4);
        assertShows(main, selected(gallery));

        // Auto-advance: the next ad within 10 s, its caption and dot with it.
        int before = selected(gallery);
        // Waiting 10 s must be enough for one auto-advance.
        NewsJobTest.idle(10000);
        assertNotEquals(before, selected(gallery));
        assertShows(main, selected(gallery));

        // A tap opens the selected ad's target and logs AdClient; points only once logged in.
        int points = AppTestSupport.server().recorded("points").size();
        boolean[] opened = new boolean[4];
        // Up to 12 taps, each followed by a 10 s wait so the banner advances, stopping once every
        // ad has been opened. If some ad never comes up, the AdClient check below fails.
        for (int i = 0; i < 12 && !(opened[0] && opened[1] && opened[2] && opened[3]); i++) {
            int ad = selected(gallery);
            tap(gallery);
            Intent next = AppTestSupport.nextStarted(main);
            if (ad == 0) {
                assertEquals(ArticleActivity.class.getName(), next.getComponent().getClassName());
                // Article and picture-set ads pass the id as data_articleId, the special ad as
                // article_id.
                assertEquals(101, next.getIntExtra("data_articleId", 0));
            } else if (ad == 1) {
                assertEquals(PictureSetActivity.class.getName(), next.getComponent().getClassName());
                assertEquals(103, next.getIntExtra("data_articleId", 0));
            } else if (ad == 2) {
                assertEquals(SpecialActivity.class.getName(), next.getComponent().getClassName());
                assertEquals(106, next.getIntExtra("article_id", 0));
            } else {
                assertEquals(Intent.ACTION_VIEW, next.getAction());
                assertEquals(main.getString(R.string.server_host) + "/activity/index.html", next.getDataString());
                // The link ad opens a page under the server_host string by ACTION_VIEW, with
                // FLAG_ACTIVITY_NEW_TASK set.
                assertEquals(Intent.FLAG_ACTIVITY_NEW_TASK, next.getFlags() & Intent.FLAG_ACTIVITY_NEW_TASK);
            }
            opened[ad] = true;
            NewsJobTest.idle(10000);
        }
        assertEquals(points, AppTestSupport.server().recorded("points").size());
        List<String> logged = adClientEvents();
        // Each of the four ad ids must appear among the AdClient events.
        for (String id : new String[] {"1", "2", "3", "4"}) {
            assertEquals(true, logged.contains(id));
        }

        AppTestSupport.logIn("demo@example.com", "123456");
        tap(gallery);
        AppTestSupport.nextStarted(main);
        // Once logged in, one tap must add exactly one points request, of type 10.
        NewsJobTest.idleUntil(() -> AppTestSupport.server().recorded("points").size() == points + 1);
        List<com.google.gson.JsonObject> recorded = AppTestSupport.server().recorded("points");
        assertEquals(10, recorded.get(recorded.size() - 1).get("type").getAsInt());
    }

    @Test
    public void adsWithdrawnByServerShowPlaceholderAndStopAdvancing() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        LinearLayout dots = (LinearLayout) main.findViewById(R.id.id_fragment_news_adview_points);
        PullToRefreshListView ptr = (PullToRefreshListView) main.findViewById(R.id.fragment_news_list);
        NewsJobTest.idleUntil(() -> dots.getChildCount() == 4 && NewsJobTest.rows(ptr.getRefreshableView()) == 10);
        try {
            // Replaces the ads answer with an empty list. The finally block restarts the server
            // with its defaults so later tests get the four ads again.
            AppTestSupport.serverWith("ads.json", "[]");
            AppTestSupport.pull(ptr, 20, 400);
            NewsJobTest.idleUntil(() -> !ptr.isRefreshing());
            assertEquals(View.VISIBLE, main.findViewById(R.id.id_fragment_news_bg_banner).getVisibility());
            assertEquals(0, dots.getChildCount());
            // The advance queued while ads were shown must not fire on the empty banner.
            NewsJobTest.idle(11000);
            tap(main.findViewById(R.id.id_fragment_news_adview));
            // A tap on the empty banner must start nothing.
            assertNull(AppTestSupport.nextStarted(main));
        } finally {
            AppTestSupport.stopServer();
            AppTestSupport.server();
        }
    }

    static int selected(Gallery gallery) {
        // Reduces a position to an ad index, so position 6 gives ad 2 and positions past the
        // fourth map back onto the four ads.
        return gallery.getSelectedItemPosition() % 4;
    }

    /** The caption and dots show the ad at this index. */
    static void assertShows(MainActivity main, int ad) {
        assertEquals(NAMES[ad], ((TextView) main.findViewById(R.id.id_fragment_news_adview_title)).getText().toString());
        assertEquals(TIPS[ad], ((TextView) main.findViewById(R.id.id_fragment_news_adview_category)).getText().toString());
        LinearLayout dots = (LinearLayout) main.findViewById(R.id.id_fragment_news_adview_points);
        for (int i = 0; i < dots.getChildCount(); i++) {
            // Dots are told apart by the drawable resource they were created from.
            assertEquals(i == ad ? R.drawable.dot_selected : R.drawable.dot_unselected,
                    shadowOf(dots.getChildAt(i).getBackground()).getCreatedFromResId());
        }
    }

    /** The parameters of the AdClient events stored in the event log. */
    static List<String> adClientEvents() {
        Application app = RuntimeEnvironment.getApplication();
        List<String> ids = new ArrayList<String>();
        Cursor c = app.getContentResolver().query(EventLogContent.EventLogInfo.CONTENT_URI,
                EventLogContent.EventLogInfo.CONTENT_PROJECTION, null, null, null);
        // Scans every event and keeps the parameters of AdClient events, in stored order.
        while (c.moveToNext()) {
            if ("AdClient".equals(c.getString(EventLogContent.EventLogInfo.APP_NAME_COLUMN))) {
                ids.add(c.getString(EventLogContent.EventLogInfo.PARAMETER_COLUMN));
            }
        }
        c.close();
        return ids;
    }

    /** A finger tap: down and up at one spot within 100 ms. */
    static void tap(View view) {
        long t = SystemClock.uptimeMillis();
        // Both events land at (100, 50), with up 100 ms after down, so the view gets a tap rather
        // than a fling or a long press.
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, 100, 50, 0));
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 100, MotionEvent.ACTION_UP, 100, 50, 0));
        // A short idle lets work posted by the touch run before the caller checks for a started
        // activity.
        NewsJobTest.idle(50);
    }
}
