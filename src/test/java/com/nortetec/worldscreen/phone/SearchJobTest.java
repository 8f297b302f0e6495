/*
 * Drives the search screen as a user would. The test opens the home screen, taps its search
 * button, types into the input, taps search, and then reads the pull-to-refresh list through its
 * adapter. Before each test, AppTestSupport.server() starts the stub server. Two tests stop it
 * partway through so that a page fails or hangs, and they restart it in finally so later tests
 * find it running. The helpers skip the list's header and footer views, so positions and titles
 * count only result rows. Results arrive over the network, so each check polls with
 * AppTestSupport.waitFor for up to ten seconds.
 */
package com.nortetec.worldscreen.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.net.InetAddress;
import java.net.ServerSocket;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

import stubserver.StubServer;

/** Job 27: search from the home screen's search button. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.FreshProcessApp.class)
public class SearchJobTest {

    @Before
    public void setUp() {
        AppTestSupport.server();
    }

    private static SearchActivity openFromHome() {
        MainActivity main = AppTestSupport.home().get();
        // The empty loop drains every intent MainActivity started on the way up. After it, the
        // intent read after the click is the search screen's and not an earlier one.
        while (AppTestSupport.nextStarted(main) != null) {
        }
        main.findViewById(R.id.btn_search).performClick();
        // The started intent is handed to buildActivity, so SearchActivity receives the same
        // extras the app sent. setup takes the activity through create and resume.
        return Robolectric.buildActivity(SearchActivity.class, AppTestSupport.nextStarted(main)).setup().get();
    }

    private static void search(SearchActivity s, String keywords) {
        ((EditText) s.findViewById(R.id.search_input)).setText(keywords);
        // Setting the text alone starts nothing; the search runs only when the button is clicked.
        s.findViewById(R.id.search).performClick();
    }

    private static List<String> titles(ListView list) {
        List<String> out = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        // Adapter positions run from the first row after the headers to the last row before the
        // footers. For example, one header, ten results and one footer give positions 1 to 10.
        for (int i = list.getHeaderViewsCount(); i < a.getCount() - list.getFooterViewsCount(); i++) {
            // Each row view is built fresh from the adapter instead of taken from the screen, so
            // rows that are scrolled out of view are read too.
            out.add(((TextView) a.getView(i, null, list).findViewById(R.id.adapter_search_title)).getText().toString());
        }
        return out;
    }

    /** Taps the result row at this position and returns what it started. */
    private static Intent tap(SearchActivity s, ListView list, int position) {
        // The position is counted among results only, so the header count is added to reach the
        // adapter position. The click goes to the freshly built row view itself.
        list.getAdapter().getView(list.getHeaderViewsCount() + position, null, list).performClick();
        return AppTestSupport.nextStarted(s);
    }

    @Test
    public void searchPagesAndOpens() {
        SearchActivity s = openFromHome();
        PullToRefreshListView ptr = (PullToRefreshListView) s.findViewById(R.id.search_news_list);
        ListView list = ptr.getRefreshableView();
        // 11 of the stub's articles have the keyword: a full first page of 10 allows pulling up for more.
        search(s, "的");
        // Both conditions are needed: refreshing stops and rows appear only after the reply has
        // been handled.
        AppTestSupport.waitFor(() -> !ptr.isRefreshing() && !titles(list).isEmpty(), 10000);
        assertEquals(10, titles(list).size());
        assertEquals("城市更新的十年", titles(list).get(0));
        // A first page of exactly ten leaves pulling from the end enabled. The second page brings
        // a single row, and after it the mode is DISABLED.
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_END, ptr.getMode());
        // Calling setRefreshing in PULL_FROM_END mode loads the next page, as a user's pull-up
        // would.
        ptr.setRefreshing();
        AppTestSupport.waitFor(() -> !ptr.isRefreshing(), 10000);
        assertEquals(11, titles(list).size());
        assertEquals("夜市经济观察", titles(list).get(10));
        assertEquals(PullToRefreshBase.Mode.DISABLED, ptr.getMode());

        // A result opens by its kind: article, picture set, special topic.
        Intent article = tap(s, list, 0);
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(101, article.getIntExtra("data_articleId", -1));
        assertTrue(article.hasExtra("data_articleDbWarpper"));
        Intent pictures = tap(s, list, 2);
        assertEquals(PictureSetActivity.class.getName(), pictures.getComponent().getClassName());
        assertTrue(pictures.hasExtra("data_articleDbWarpper"));
        Intent special = tap(s, list, 5);
        assertEquals(SpecialActivity.class.getName(), special.getComponent().getClassName());
        assertEquals(106, special.getIntExtra("article_id", -1));
    }

    @Test
    public void newSearchWhileAPageIsPendingEmptiesTheShownRows() throws Exception {
        SearchActivity s = openFromHome();
        PullToRefreshListView ptr = (PullToRefreshListView) s.findViewById(R.id.search_news_list);
        ListView list = ptr.getRefreshableView();
        search(s, "的");
        AppTestSupport.waitFor(() -> !ptr.isRefreshing() && !titles(list).isEmpty(), 10000);
        // A slow server: it takes the requests and has not answered yet.
        AppTestSupport.stopServer();
        // A bare ServerSocket bound to the same port accepts connections, with a backlog of 50,
        // but never reads or answers. Requests therefore hang until the socket closes at the end
        // of the try.
        try (ServerSocket slow = new ServerSocket(StubServer.DEFAULT_PORT, 50, InetAddress.getByName("127.0.0.1"))) {
            ptr.setRefreshing();
            // The next-page request is still pending when the new search starts.
            search(s, "山川");
            // A moment later the user taps the first row shown.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
            // This taps an on-screen child, unlike tap(). Nothing may start, which shows that the
            // old keyword's rows are no longer shown.
            list.getChildAt(list.getHeaderViewsCount()).performClick();
            assertNull(AppTestSupport.nextStarted(s));
        } finally {
            // The default stub server is restarted here, whether or not the test failed.
            AppTestSupport.server();
        }
    }

    @Test
    public void searchAfterAFailedPageShowsOnlyItsResults() {
        SearchActivity s = openFromHome();
        PullToRefreshListView ptr = (PullToRefreshListView) s.findViewById(R.id.search_news_list);
        ListView list = ptr.getRefreshableView();
        search(s, "的");
        AppTestSupport.waitFor(() -> !ptr.isRefreshing() && !titles(list).isEmpty(), 10000);
        // With nothing listening, the next-page request fails, and the wait ends once refreshing
        // stops.
        AppTestSupport.stopServer();
        try {
            ptr.setRefreshing();
            AppTestSupport.waitFor(() -> !ptr.isRefreshing(), 10000);
        } finally {
            AppTestSupport.server();
        }
        search(s, "山川");
        AppTestSupport.waitFor(() -> titles(list).contains("山川四季"), 10000);
        // Only the new keyword's single result is shown; none of the ten earlier rows remain.
        assertEquals(List.of("山川四季"), titles(list));
    }

    @Test
    public void emptyKeywordAndNoResult() {
        SearchActivity s = openFromHome();
        PullToRefreshListView ptr = (PullToRefreshListView) s.findViewById(R.id.search_news_list);
        // A keyword of blanks counts as empty. The toast appears, no refresh starts, and no empty
        // view is set.
        search(s, "   ");
        assertEquals("请输入关键字", ShadowToast.getTextOfLatestToast());
        assertTrue(!ptr.isRefreshing());
        assertNull(ptr.getRefreshableView().getEmptyView());

        // A keyword with no matches sets the empty view to an ImageView drawn from no_search and
        // disables pulling.
        search(s, "没有这样的词");
        AppTestSupport.waitFor(() -> !ptr.isRefreshing() && ptr.getRefreshableView().getEmptyView() != null, 10000);
        View empty = ptr.getRefreshableView().getEmptyView();
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(R.drawable.no_search, shadowOf(((ImageView) empty).getDrawable()).getCreatedFromResId());
        assertEquals(PullToRefreshBase.Mode.DISABLED, ptr.getMode());
    }
}
