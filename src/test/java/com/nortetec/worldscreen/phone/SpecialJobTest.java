/*
 * Opens SpecialActivity directly with an article_id extra and checks its pull-to-refresh list. It
 * also checks the URL that WebViewActivity loads against the stub server. rows() and collect()
 * walk each row's view tree and join the visible texts with '|', giving one string per row that
 * checks layout and content together. Topic 106 is stored first by loading the home screen's news
 * list through AppTestSupport.home(). Tests that stop or replace the stub server restart the
 * default one in finally.
 */
package com.nortetec.worldscreen.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nortetec.worldscreen.phone.engine.DataEngineContext;
import com.nortetec.worldscreen.phone.engine.database.ArticleDbWarpper;
import com.nortetec.worldscreen.phone.ui.ArticleView;

import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;

/** Jobs 9 and 10: the special topic screen (with its article tiles) and the "my activities" web page. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.FreshProcessApp.class)
public class SpecialJobTest {

    @Before
    public void setUp() {
        AppTestSupport.server();
    }

    private static void collect(View v, Class<?> type, List<View> out) {
        // Walks depth-first, adding a parent before its children and children in order, so the
        // texts come out in drawing order.
        if (type.isInstance(v)) {
            out.add(v);
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), type, out);
            }
        }
    }

    /** The visible texts of the list's rows (headers included), as the user reads them. */
    private static List<String> rows(ListView list) {
        List<String> out = new ArrayList<>();
        ListAdapter a = list.getAdapter();
        // The loop starts at the last header view, so the topic's header row is the first string.
        // It stops before the footers.
        for (int i = list.getHeaderViewsCount() - 1; i < a.getCount() - list.getFooterViewsCount(); i++) {
            List<View> texts = new ArrayList<>();
            collect(a.getView(i, null, list), TextView.class, texts);
            StringBuilder sb = new StringBuilder();
            for (View t : texts) {
                // Hidden texts are skipped. Each visible text is trimmed and followed by '|', so a
                // visible empty text still leaves a '|'.
                if (t.getVisibility() == View.VISIBLE) {
                    sb.append(((TextView) t).getText().toString().trim()).append('|');
                }
            }
            out.add(sb.toString());
        }
        return out;
    }

    private static SpecialActivity open(int articleId) {
        // Builds the same kind of intent a search result sends, carrying only the article_id
        // extra.
        Intent start = new Intent(RuntimeEnvironment.getApplication(), SpecialActivity.class).putExtra("article_id", articleId);
        return Robolectric.buildActivity(SpecialActivity.class, start).setup().get();
    }

    @Test
    public void specialTopic() {
        AppTestSupport.home(); // the news list stores the topic's row, which later keeps its groups
        SpecialActivity special = open(106);
        PullToRefreshListView ptr = (PullToRefreshListView) special.findViewById(R.id.fragment_special_list);
        ListView list = ptr.getRefreshableView();
        // No cache: the screen refreshes itself (code 5) and shows the header and the groups.
        AppTestSupport.waitFor(() -> !ptr.isRefreshing() && list.getAdapter().getCount() > 3, 10000);
        assertEquals(List.of("关于海洋保护的系列报道。|专题|",
                "深度|珊瑚礁的危机|海水升温正在影响珊瑚礁。|海边的塑料垃圾|一次海滩清洁行动的记录。|",
                "访谈|对话海洋学家|保护海洋，每个人都能做些什么。|"), rows(list));

        // A tile opens its article with the article and its id.
        List<View> tiles = new ArrayList<>();
        // Adapter position header count + 1 is the second group. Its first ArticleView tile is the
        // one that must open article 203.
        collect(list.getAdapter().getView(list.getHeaderViewsCount() + 1, null, list), ArticleView.class, tiles);
        tiles.get(0).performClick();
        Intent article = AppTestSupport.nextStarted(special);
        assertEquals(ArticleActivity.class.getName(), article.getComponent().getClassName());
        assertEquals(203, article.getIntExtra("data_articleId", -1));
        assertEquals("对话海洋学家", ((ArticleDbWarpper) article.getSerializableExtra("data_articleDbWarpper")).Title);

        // Pull down asks again and keeps the groups.
        ptr.setRefreshing();
        // setRefreshing shows the refresh at once, and after the reply the list still has its
        // three rows.
        assertTrue(ptr.isRefreshing());
        AppTestSupport.waitFor(() -> !ptr.isRefreshing(), 10000);
        assertEquals(3, rows(list).size());

        // Opened again without a network, the topic is shown from the cache.
        AppTestSupport.stopServer();
        try {
            // With the server down, the new screen does not refresh on open and still shows the
            // three rows from the cache.
            PullToRefreshListView again = (PullToRefreshListView) open(106).findViewById(R.id.fragment_special_list);
            assertFalse(again.isRefreshing());
            assertEquals(3, rows(again.getRefreshableView()).size());
        } finally {
            AppTestSupport.server();
        }
    }

    @Test
    public void refreshStoresTheServersNewTopic() throws Exception {
        AppTestSupport.home(); // the news list stores the topic's row
        String articles = new String(Files.readAllBytes(Paths.get("stubs/server/data/articles.json")), StandardCharsets.UTF_8);
        // The stub's articles.json is read from disk, one title is changed, and the changed text
        // is served instead. A refresh therefore brings a title the cache does not yet hold.
        AppTestSupport.serverWith("articles.json", articles.replace("对话海洋学家", "对话海洋学家（续）"));
        try {
            PullToRefreshListView ptr = (PullToRefreshListView) open(106).findViewById(R.id.fragment_special_list);
            // The topic shows from the cache the news list left; the user pulls down.
            AppTestSupport.waitFor(() -> !ptr.isRefreshing() && ptr.getRefreshableView().getAdapter().getCount() > 3, 10000);
            ptr.setRefreshing();
            AppTestSupport.waitFor(() -> !ptr.isRefreshing(), 10000);
            // Reading article 106 back through DataEngineContext shows the refresh wrote the
            // changed title into SpecialList at index 2.
            ArticleDbWarpper cached = DataEngineContext.getInstance(RuntimeEnvironment.getApplication()).getArticleById(106);
            assertEquals("对话海洋学家（续）", cached.SpecialList.get(2).Title);
        } finally {
            // The server serving the changed file is stopped before the default one is started
            // again.
            AppTestSupport.stopServer();
            AppTestSupport.server();
        }
    }

    @Test
    public void failedRequestShowsReloadView() {
        // Id 999 gets no topic from the stub. The empty view then shows the pulldown_reloading
        // image and stays visible.
        SpecialActivity special = open(999);
        PullToRefreshListView ptr = (PullToRefreshListView) special.findViewById(R.id.fragment_special_list);
        AppTestSupport.waitFor(() -> !ptr.isRefreshing(), 10000);
        View empty = ptr.getRefreshableView().getEmptyView();
        assertEquals(View.VISIBLE, empty.getVisibility());
        assertEquals(R.drawable.pulldown_reloading, shadowOf(((ImageView) empty).getDrawable()).getCreatedFromResId());
    }

    @Test
    public void myActivitiesPage() throws Exception {
        WebViewActivity page = Robolectric.buildActivity(WebViewActivity.class).setup().get();
        String url = shadowOf((WebView) page.findViewById(R.id.webview)).getLastLoadedUrl();
        assertEquals("http://127.0.0.1:18080/activity/index.html", url);
        // The test fetches the loaded URL itself, to confirm the stub serves an HTML page there
        // with status 200.
        HttpURLConnection c = (HttpURLConnection) new URL(url).openConnection();
        assertEquals(200, c.getResponseCode());
        try (InputStream in = c.getInputStream()) {
            assertTrue(new String(in.readAllBytes(), StandardCharsets.UTF_8).contains("<html"));
        }
        assertEquals(page.getString(R.string.webview_activity_title),
                ((TextView) page.findViewById(R.id.base_header_title)).getText().toString());
        // The header's left button finishes the activity.
        page.findViewById(R.id.base_header_left_button).performClick();
        assertTrue(page.isFinishing());
    }
}
