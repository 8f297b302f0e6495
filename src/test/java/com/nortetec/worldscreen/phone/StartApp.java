/*
 * Runs the launch chain end to end. Each activity is built from the intent the one before it
 * started, read with AppTestSupport.nextStarted, so the test fails at the first screen that starts
 * something unexpected. The guide is dragged until it finishes, and the main screen's news list is
 * polled until rows appear. The test prints the header button labels and every row's titles, then
 * asserts only that rows exist and that none is blank.
 */
package com.nortetec.worldscreen.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/**
 * Starts the app as its users do: the launcher opens PreSplashActivity, the splash waits its 5 s, the guide is paged
 * past its last page on a first run, and the main screen loads the news list from the stub server. What the main
 * screen shows is printed. Run: mvn -q clean test -Dtest=StartApp
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.FreshProcessApp.class)
public class StartApp {

    @Test
    public void start() {
        AppTestSupport.server();
        Intent launch = new Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER);
        Activity pre = Robolectric.buildActivity(PreSplashActivity.class, launch).setup().get();

        Intent next = AppTestSupport.nextStarted(pre);
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        Activity splash = Robolectric.buildActivity(SplashActivity.class, next).setup().get();
        // Moving the looper's clock forward five seconds lets the splash's delayed start run, so
        // the next intent exists.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(5));

        next = AppTestSupport.nextStarted(splash);
        assertEquals(Guide.class.getName(), next.getComponent().getClassName());
        Activity guide = Robolectric.buildActivity(Guide.class, next).setup().get();
        View pager = guide.findViewById(R.id.viewpager);
        // At most three drags are made, from 0.8 to 0.2 as passed to AppTestSupport.drag. The loop
        // stops as soon as the guide is finishing.
        for (int page = 0; page < 3 && !guide.isFinishing(); page++) {
            AppTestSupport.drag(pager, 0.8f, 0.2f);
        }

        next = AppTestSupport.nextStarted(guide);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        MainActivity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        ListView list = ((PullToRefreshListView) main.findViewById(R.id.fragment_news_list)).getRefreshableView();
        // Each poll moves the looper's clock forward 50 ms, so the list's delayed refresh comes
        // due.
        AppTestSupport.waitFor(() -> {
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50)); // the list refreshes 200 ms after it opens
            return !newsTitles(list).isEmpty();
        }, 10000);

        List<String> titles = newsTitles(list);
        System.out.println("Main screen: [" + text(main, R.id.btn_menu) + "] [" + text(main, R.id.btn_main_news)
                + " | " + text(main, R.id.btn_main_magazine) + "] [" + text(main, R.id.btn_search) + "]");
        System.out.println("News rows (" + titles.size() + "):");
        for (String title : titles) {
            System.out.println("  " + title);
        }
        assertFalse(titles.isEmpty());
        for (String title : titles) {
            assertFalse(title.trim().isEmpty());
        }
    }

    /** Each news row's title texts as the list draws them (a special topic block shows its label and two titles). */
    static List<String> newsTitles(ListView list) {
        List<String> titles = new ArrayList<String>();
        ListAdapter adapter = list.getAdapter();
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            List<String> parts = new ArrayList<String>();
            collectTitles(adapter.getView(i, null, list), parts);
            // A row's titles are joined with " / ", so a topic block reads as its label followed
            // by two titles.
            titles.add(String.join(" / ", parts));
        }
        return titles;
    }

    private static void collectTitles(View view, List<String> out) {
        // Only visible TextViews that have an id are read, since getResourceEntryName needs a real
        // id. The id's entry name decides: only names ending in _title or _topic_tv count.
        if (view instanceof TextView && view.getId() != View.NO_ID && view.getVisibility() == View.VISIBLE) {
            String name = view.getResources().getResourceEntryName(view.getId());
            if (name.endsWith("_title") || name.endsWith("_topic_tv")) {
                out.add(((TextView) view).getText().toString());
            }
        }
        if (view instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) view).getChildCount(); i++) {
                collectTitles(((ViewGroup) view).getChildAt(i), out);
            }
        }
    }

    private static String text(Activity activity, int id) {
        // The cast expects each of these ids to be a Button; any other view type would throw
        // ClassCastException.
        return ((Button) activity.findViewById(id)).getText().toString();
    }
}
