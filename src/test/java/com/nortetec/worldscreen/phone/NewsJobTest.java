/*
 * Checks the home screen's news list against the stub server: the first load, which screen each
 * row opens, loading older articles by pulling up, replacing the list by pulling down, and showing
 * cached data on the next launch. Rows are read back through the adapter. rows counts article rows
 * without headers and footers, titles renders each row with getView and gathers its texts through
 * collectTitles, and tapRow clicks a freshly built row. Loading runs in the background, so each
 * check waits with idleUntil, which advances the paused main looper in 50 ms steps until its
 * condition holds. Tests that change or stop the stub server restart it with its default data in
 * finally.
 */
package com.nortetec.worldscreen.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nortetec.worldscreen.phone.engine.database.ArticleDbWarpper;

import java.time.Duration;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;

/** Job 3: the news list of MainActivity's NewsFragment, against the stub server. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.FreshProcessApp.class)
public class NewsJobTest {

    /**
     * The ten titles of the first page, in list order, as titles renders them; entry 5 shows how a
     * special-topic row reads once its parts are joined.
     */
    static final List<String> FIRST_PAGE = Arrays.asList("城市更新的十年", "小微企业的数字化之路", "山川四季", "视频：非遗手艺人",
            "视频：清晨的菜市场", "专题：海洋与我们 / 珊瑚礁的危机 / 海边的塑料垃圾", "家用机器人走进厨房", "一座图书馆的夜晚", "沿着古道徒步",
            "夜市经济观察");

    @Before
    public void setUp() {
        AppTestSupport.server();
    }

    @Test
    public void newsListLoadsPagesRefreshesAndOpensRows() {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        PullToRefreshListView ptr = (PullToRefreshListView) main.findViewById(R.id.fragment_news_list);
        ListView list = ptr.getRefreshableView();
        // Nothing cached on a first run: the list refreshes itself (ads code 2, articles code 4).
        idleUntil(() -> rows(list) == 10);
        assertEquals(FIRST_PAGE, titles(list));
        // Once rows are loaded, the list allows pulling from both ends.
        assertEquals(PullToRefreshBase.Mode.BOTH, ptr.getMode());

        // Each row type opens its screen with the extras the adapter passes.
        Intent article = tapRow(main, list, 0);
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        // Article rows pass the id twice, as an int extra and inside the serialized
        // ArticleDbWarpper; 101 is the first row's article.
        assertEquals(101, article.getIntExtra("data_articleId", 0));
        assertEquals(101, ((ArticleDbWarpper) article.getSerializableExtra("data_articleDbWarpper")).ArticleId);
        Intent pictures = tapRow(main, list, 2);
        assertEquals(PictureSetActivity.class.getName(), pictures.getComponent().getClassName());
        assertEquals(103, ((ArticleDbWarpper) pictures.getSerializableExtra("data_articleDbWarpper")).ArticleId);
        // The picture set gets only the ArticleDbWarpper, without the bare id.
        assertFalse(pictures.hasExtra("data_articleId"));
        Intent video = tapRow(main, list, 3);
        assertEquals(ArticleActivity.class.getName(), video.getComponent().getClassName());
        // A video row opens ArticleActivity, the same screen as a plain article.
        assertEquals(104, video.getIntExtra("data_articleId", 0));
        Intent special = tapRow(main, list, 5);
        assertEquals(SpecialActivity.class.getName(), special.getComponent().getClassName());
        // The special topic uses its own extra key, article_id, not data_articleId.
        assertEquals(106, special.getIntExtra("article_id", 0));

        // Pull up at the end loads the articles older than the last one shown, after it.
        for (int i = 0; i < 30 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            AppTestSupport.pull(ptr, 400, 20);
        }
        // This pull, made with the last row in view, is the one that asks for older articles.
        AppTestSupport.pull(ptr, 400, 20);
        idleUntil(() -> rows(list) == 12);
        // The two older articles are appended after the ten rows, at positions 10 and 11.
        assertEquals(Arrays.asList("社区篮球赛开幕", "夏季饮食小贴士"), titles(list).subList(10, 12));

        // Pull down at the top replaces the list with the newest page.
        for (int i = 0; i < 30 && list.getFirstVisiblePosition() > 1; i++) {
            AppTestSupport.pull(ptr, 20, 400);
        }
        AppTestSupport.pull(ptr, 20, 400);
        // The refresh drops the two appended rows, taking the count from 12 back to 10.
        idleUntil(() -> rows(list) == 10);
        assertEquals(FIRST_PAGE, titles(list));

        // The next news screen shows the cached ads and articles at once, without refreshing.
        MainActivity again = Robolectric.buildActivity(MainActivity.class).setup().get();
        PullToRefreshListView ptr2 = (PullToRefreshListView) again.findViewById(R.id.fragment_news_list);
        // These checks run straight after setup with no idling, so the rows and the ad title must
        // come from what the first screen cached.
        assertEquals(FIRST_PAGE, titles(ptr2.getRefreshableView()));
        assertEquals("城市更新的十年", ((TextView) again.findViewById(R.id.id_fragment_news_adview_title)).getText().toString());
        // Half a second of looper time would let a refresh begin if one were scheduled; none may
        // start.
        idle(500);
        assertFalse(ptr2.isRefreshing());
    }

    @Test
    public void failedRefreshShowsReloadViewAndPullDownReloads() {
        // With the stub server down before the screen exists, its first refresh fails.
        AppTestSupport.stopServer();
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            PullToRefreshListView ptr = (PullToRefreshListView) main.findViewById(R.id.fragment_news_list);
            ListView list = ptr.getRefreshableView();
            // The 300 ms step lets the refresh begin before idleUntil waits for it to end;
            // checking isRefreshing first could pass before it even started.
            idle(300);
            idleUntil(() -> !ptr.isRefreshing());
            View reload = list.getEmptyView();
            assertEquals(View.VISIBLE, reload.getVisibility());
            // The empty view is an ImageView whose drawable was created from pulldown_reloading.
            assertEquals(R.drawable.pulldown_reloading, shadowOf(((ImageView) reload).getDrawable()).getCreatedFromResId());
            // With no rows, only pulling from the top is allowed, so a pull up cannot ask for
            // older articles.
            assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, ptr.getMode());
            assertTrue(titles(list).isEmpty());

            AppTestSupport.server();
            // With the server back, a pull down on the empty screen loads the first page.
            AppTestSupport.pull(ptr, 20, 400);
            idleUntil(() -> rows(list) == 10);
            // A successful load removes the empty view from the list rather than just hiding it.
            assertNull(list.getEmptyView());
            assertEquals(PullToRefreshBase.Mode.BOTH, ptr.getMode());
        } finally {
            AppTestSupport.server();
        }
    }

    @Test
    public void recycledRowsShowOnlyTheirOwnItem() throws Exception {
        // a picture set with one preview picture (108) and a special topic with one article (109)
        String data = java.nio.file.Files.readString(java.nio.file.Path.of("stubs/server/data/articles.json"))
                .replace("\"ArticleId\": 108, \"Type\": 0, \"ModelType\": 0,",
                        "\"ArticleId\": 108, \"Type\": 0, \"ModelType\": 1, \"ArticlePreviewPictures\": [ { \"PicPath\": \"/pic/red.jpg\" } ],")
                .replace("\"ArticleId\": 109, \"Type\": 0,", "\"ArticleId\": 109, \"Type\": 1, \"Groups\": [ { \"ArticleIds\": [203] } ],");
        AppTestSupport.serverWith("articles.json", data);
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            ListView list = ((PullToRefreshListView) main.findViewById(R.id.fragment_news_list)).getRefreshableView();
            idleUntil(() -> rows(list) == 10);
            // Adapter positions count the list headers first, so top + n is article row n.
            int top = list.getHeaderViewsCount();
            // Row 2 is picture set 103; its view is built fresh here and then reused as a recycled
            // view.
            View pictures = list.getAdapter().getView(top + 2, null, list);
            // Waits until the third picture is drawn, so there is a stale image that could leak
            // into the next row.
            idleUntil(() -> ((ImageView) pictures.findViewById(R.id.pic_iv3)).getDrawable() != null);
            // Binds row 7 (article 108, now holding one preview) into the same view, as the list
            // does when it recycles rows on scroll.
            list.getAdapter().getView(top + 7, pictures, list);
            idle(500);
            assertNull(((ImageView) pictures.findViewById(R.id.pic_iv2)).getDrawable());
            assertNull(((ImageView) pictures.findViewById(R.id.pic_iv3)).getDrawable());

            View special = list.getAdapter().getView(top + 5, null, list);
            ImageView cover2 = (ImageView) special.findViewById(R.id.id_layout_adapter_news_special_topic_2_cover);
            idleUntil(() -> cover2.getDrawable() != null);
            // Reuses the special-topic view of row 5 (article 106) for row 8 (article 109), whose
            // single group holds one article.
            list.getAdapter().getView(top + 8, special, list);
            idle(500);
            List<String> parts = new ArrayList<String>();
            collectTitles(special, parts);
            // 109's row shows its own title, its one article and an empty second slot; no text or
            // cover is left over from 106.
            assertEquals(Arrays.asList("沿着古道徒步", "对话海洋学家", ""), parts);
            assertNull(cover2.getDrawable());
        } finally {
            AppTestSupport.stopServer();
            AppTestSupport.server();
        }
    }

    /** Taps the list row of the given article position and returns the screen it started. */
    static Intent tapRow(MainActivity main, ListView list, int position) {
        // Adding the header count turns the article position into an adapter position; a row built
        // with no convertView is clicked to see what it starts.
        list.getAdapter().getView(list.getHeaderViewsCount() + position, null, list).performClick();
        return AppTestSupport.nextStarted(main);
    }

    static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    /** Each row's titles as the list draws them (a special topic block: its title and its first two articles). */
    static List<String> titles(ListView list) {
        List<String> rows = new ArrayList<String>();
        // Walks the adapter positions between headers and footers, building every row fresh so no
        // recycled view mixes in.
        for (int i = list.getHeaderViewsCount(); i < list.getAdapter().getCount() - list.getFooterViewsCount(); i++) {
            List<String> parts = new ArrayList<String>();
            collectTitles(list.getAdapter().getView(i, null, list), parts);
            rows.add(String.join(" / ", parts));
        }
        return rows;
    }

    /**
     * Visits views depth first in child order, so titles come out in layout order; views without
     * an id are skipped because no resource name exists for NO_ID.
     */
    private static void collectTitles(View view, List<String> out) {
        if (view instanceof TextView && view.getId() != View.NO_ID) {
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

    static void idleUntil(java.util.function.BooleanSupplier condition) {
        // Each poll first advances the looper by 50 ms, then checks the condition, with 10000
        // passed to waitFor as in the other waits.
        AppTestSupport.waitFor(() -> {
            idle(50);
            return condition.getAsBoolean();
        }, 10000);
    }

    static void idle(long ms) {
        // Advances Robolectric's paused main-looper clock by ms and runs the tasks due within that
        // span; no real time passes.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms));
    }
}
