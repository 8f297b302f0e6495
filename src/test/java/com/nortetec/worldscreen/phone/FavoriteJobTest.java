/*
 * Checks the article's favorite star and the My Favorites list against the test server, with a
 * fresh app process for each test. article() opens an article and waits until the web view has
 * loaded the bundled article page before the star is touched. The star's shown state is read from
 * the drawable resource behind its background, and the stored state from
 * DataEngineContext.getFavoriteArticle, keyed by the current user id and the article id. The row
 * helpers skip the list's header views, and rows() also leaves out footers, so indexes and counts
 * cover favorites only.
 */
package com.nortetec.worldscreen.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nortetec.worldscreen.phone.common.Configs;
import com.nortetec.worldscreen.phone.engine.DataEngineContext;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Job 17: the article's favorite star (login first) and My Favorites (MyFavoriteActivity). */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.FreshProcessApp.class)
public class FavoriteJobTest {

    private Application app;
    private DataEngineContext engine;

    @Before
    public void setUp() {
        // The server is started before any activity, so screen requests made during setup reach
        // it.
        AppTestSupport.server();
        app = RuntimeEnvironment.getApplication();
        engine = DataEngineContext.getInstance(app);
    }

    /** The system web view inside the X5 stand-in. */
    private static WebView web(ArticleActivity a) {
        // The web view is the first child of the webview container, so the cast depends on that
        // layout.
        return (WebView) ((ViewGroup) a.findViewById(R.id.webview)).getChildAt(0);
    }

    private static void waitForPage(ArticleActivity a) {
        // This polls for up to 5000 ms until the last loaded URL is the bundled article page. The
        // star is only checked once the article page is up.
        AppTestSupport.waitFor(() -> "file:///android_asset/player/article.html".equals(
                shadowOf(web(a)).getLastLoadedUrl()), 5000);
    }

    private ActivityController<ArticleActivity> article(int articleId) {
        ActivityController<ArticleActivity> c = Robolectric.buildActivity(ArticleActivity.class,
                new Intent(app, ArticleActivity.class).putExtra("data_articleId", articleId)).setup();
        waitForPage(c.get());
        return c;
    }

    private static View star(ArticleActivity a) {
        return a.findViewById(R.id.base_header_right_button);
    }

    private static int starIcon(ArticleActivity a) {
        // getCreatedFromResId returns the drawable resource the background came from, which tells
        // article_fav_selector and article_faved_selector apart.
        return shadowOf(star(a).getBackground()).getCreatedFromResId();
    }

    private static View row(ListView list, int i) {
        ListAdapter adapter = list.getAdapter();
        // The adapter's positions include header views, so the index is offset by their count. A
        // null convertView makes the adapter build a fresh row.
        return adapter.getView(list.getHeaderViewsCount() + i, null, list);
    }

    private static int rows(ListView list) {
        return list.getAdapter().getCount() - list.getHeaderViewsCount() - list.getFooterViewsCount();
    }

    @Test
    public void starListOpenDelete() {
        ArticleActivity a = article(101).get();
        assertEquals(R.drawable.article_fav_selector, starIcon(a));
        // While logged out, the star opens LoginActivity and stores nothing for this user and
        // article.
        star(a).performClick();
        Intent login = AppTestSupport.nextStarted(a);
        assertEquals(LoginActivity.class.getName(), login.getComponent().getClassName());
        assertNull(engine.getFavoriteArticle(a, Configs.getUserId(a), 101));

        // After logging in, the same click toggles the favorite and the icon changes to the
        // favorited selector.
        AppTestSupport.logIn("demo@example.com", "123456");
        star(a).performClick();
        assertEquals(R.drawable.article_faved_selector, starIcon(a));
        assertNotNull(engine.getFavoriteArticle(a, Configs.getUserId(a), 101));

        // The list is filled when the screen is created, so the favorite must be stored before
        // this point.
        MyFavoriteActivity fav = Robolectric.buildActivity(MyFavoriteActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) fav.findViewById(R.id.my_favorite_list)).getRefreshableView();
        assertEquals(1, rows(list));
        View r = row(list, 0);
        assertEquals("城市更新的十年", ((TextView) r.findViewById(R.id.my_favorite_title)).getText().toString());
        assertEquals("2024-06-12", ((TextView) r.findViewById(R.id.my_favorite_date)).getText().toString());
        // Clicking a row opens ArticleActivity with the favorite's id in data_articleId.
        r.performClick();
        Intent open = AppTestSupport.nextStarted(fav);
        assertEquals(ArticleActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(101, open.getIntExtra("data_articleId", -1));

        View edit = fav.findViewById(R.id.base_header_right_button);
        // Edit mode relabels the header button. Deleting the last row ends edit mode and also
        // removes the stored favorite.
        edit.performClick();
        assertEquals("完成", ((TextView) edit).getText().toString());
        row(list, 0).findViewById(R.id.my_favorite_delete).performClick();
        assertEquals(0, rows(list));
        assertEquals("编辑", ((TextView) edit).getText().toString());
        assertNull(engine.getFavoriteArticle(fav, Configs.getUserId(fav), 101));
    }

    @Test
    public void starFollowsTheShownArticleAndUnstoredFavoritesList() {
        ActivityController<ArticleActivity> c = article(101);
        ArticleActivity a = c.get();
        star(a).performClick();
        assertEquals(LoginActivity.class.getName(), AppTestSupport.nextStarted(a).getComponent().getClassName());
        AppTestSupport.logIn("demo@example.com", "123456");
        star(a).performClick();
        assertEquals(R.drawable.article_faved_selector, starIcon(a));

        // a related article opens in the same screen (singleTop): its own star state, not the last one's
        shadowOf(web(a)).getWebViewClient().shouldOverrideUrlLoading(web(a), "mci://related?articleId=102&ModelType=0");
        c.newIntent(AppTestSupport.nextStarted(a));
        waitForPage(a);
        // The star is reset for the newly shown article 102 rather than keeping article 101's
        // state.
        assertEquals(R.drawable.article_fav_selector, starIcon(a));
        star(a).performClick();
        assertEquals(R.drawable.article_faved_selector, starIcon(a));
        assertNotNull(engine.getFavoriteArticle(a, Configs.getUserId(a), 102));

        // a picture set favorited from search results is never stored as an article
        engine.addFavoriteArticle(a, Configs.getUserId(a), 103);
        MyFavoriteActivity fav = Robolectric.buildActivity(MyFavoriteActivity.class).setup().get();
        ListView list = ((PullToRefreshListView) fav.findViewById(R.id.my_favorite_list)).getRefreshableView();
        assertEquals(3, rows(list));
        assertEquals("", ((TextView) row(list, 2).findViewById(R.id.my_favorite_title)).getText().toString());
        assertEquals("", ((TextView) row(list, 2).findViewById(R.id.my_favorite_date)).getText().toString());
    }
}
