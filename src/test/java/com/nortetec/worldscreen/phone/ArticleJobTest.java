package com.nortetec.worldscreen.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.nortetec.worldscreen.phone.common.Configs;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.util.List;

import org.json.JSONArray;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowLog;
import org.robolectric.shadows.ShadowToast;

/**
 * Jobs 16, 18, 19: ArticleActivity shows an article through assets/player/article.html. Under Robolectric the page's
 * script doesn't run, so the tests navigate to the mci:// URLs the page sends and read the javascript: calls back.
 */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.FreshProcessApp.class)
public class ArticleJobTest {

    /**
     * The tests wait until this page is the last loaded URL before acting as the page.
     */
    private static final String PAGE = "file:///android_asset/player/article.html";
    /**
     * The prefix of the call that hands the page a picture. The rest of the URL is the argument
     * list followed by a closing ")".
     */
    private static final String SET_IMG = "javascript:article.setImgUrl(";

    @Before
    public void setUp() {
        AppTestSupport.server();
    }

    private static ArticleActivity open(int articleId) {
        Intent intent = new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class);
        // The only extra given to the screen; the ad and related link checks below read the same
        // key from the intents the screen starts.
        intent.putExtra("data_articleId", articleId);
        return Robolectric.buildActivity(ArticleActivity.class, intent).setup().get();
    }

    /** The system web view inside the X5 stand-in, where the page's loads land. */
    private static WebView web(ArticleActivity a) {
        // The view under R.id.webview is a container. Its first child is the
        // android.webkit.WebView whose shadow records loads and holds the client.
        return (WebView) ((ViewGroup) a.findViewById(R.id.webview)).getChildAt(0);
    }

    /** The page navigating to an mci:// URL, as article.html does. */
    private static void page(ArticleActivity a, String url) {
        WebView w = web(a);
        assertTrue(shadowOf(w).getWebViewClient().shouldOverrideUrlLoading(w, url));
    }

    private static String last(ArticleActivity a) {
        // The shadow keeps only the most recent load, so each check reads the answer to the step
        // just taken.
        return shadowOf(web(a)).getLastLoadedUrl();
    }

    @Test
    public void readArticle() throws Exception {
        // Text size setting 2 is saved before the activity starts; on contentready the page is
        // then given a font size of 18.0.
        Configs.saveSettingContentTextSize(RuntimeEnvironment.getApplication(), 2);
        // no picture cached yet: a new process's empty memory cache, a cleared image cache
        ImageLoader.getInstance().clearMemoryCache();
        // Clearing both caches makes the first opening download the pictures, so the second
        // opening can show that it finds them cached.
        ImageLoader.getInstance().clearDiscCache();
        ArticleActivity a = open(101);
        // The loading overlay shows at once, before any answer has arrived.
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_loading).getVisibility());
        AppTestSupport.waitFor(() -> PAGE.equals(last(a)), 5000);

        // On docready the activity hands the article to article.render. The last argument is false
        // before any vote, and the vote test sees it become true.
        page(a, "mci://docready");
        assertTrue(last(a), last(a).startsWith("javascript:article.render({"));
        assertTrue(last(a).contains("城市更新的十年"));
        assertTrue(last(a).endsWith(",false);"));
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_content).getVisibility());
        assertEquals(View.VISIBLE, a.findViewById(R.id.article_bottom).getVisibility());
        assertEquals("封面故事", ((TextView) a.findViewById(R.id.base_header_title)).getText().toString());

        // the pictures are fetched into the image cache, then handed to the page as cached files
        page(a, "mci://contentready");
        assertEquals("javascript:article.setFontSize(18.0);", last(a));
        // The picture call only follows a download, so this step waits up to 10 s instead of
        // asserting at once.
        AppTestSupport.waitFor(() -> last(a).startsWith(SET_IMG), 10000);
        // Strips the prefix and the closing ")". A URL ending in setImgUrl("x","/f/1") leaves
        // "x","/f/1".
        String args = last(a).substring(SET_IMG.length(), last(a).length() - 1);
        // Adding brackets lets JSONArray parse the argument list; its second element must be the
        // path of an existing file.
        assertTrue(last(a), new File(new JSONArray("[" + args + "]").getString(1)).isFile());

        // Each tap on the content toggles the bottom bar: the first tap hides it and the second
        // shows it again.
        a.findViewById(R.id.rl_content).performClick();
        assertEquals(View.GONE, a.findViewById(R.id.article_bottom).getVisibility());
        a.findViewById(R.id.rl_content).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.article_bottom).getVisibility());

        // stored now: a second opening loads the page at once, without asking the server; cached pictures go at once
        ArticleActivity again = open(101);
        assertEquals(PAGE, last(again));
        page(again, "mci://docready");
        page(again, "mci://contentready");
        // No wait is needed: pictures already in the cache are handed over straight after
        // contentready.
        assertTrue(last(again).startsWith(SET_IMG));
    }

    @Test
    public void failedArticleShowsReloadView() {
        // The test relies on article 99999 failing to load, so the reload view replaces the
        // content and the bottom bar.
        ArticleActivity a = open(99999);
        AppTestSupport.waitFor(() -> a.findViewById(R.id.rl_reloading).getVisibility() == View.VISIBLE, 5000);
        assertEquals(View.GONE, a.findViewById(R.id.rl_content).getVisibility());
        assertEquals(View.GONE, a.findViewById(R.id.article_bottom).getVisibility());
        // Tapping the reload view brings back the loading overlay at once. The retry fails again,
        // so the reload view returns.
        a.findViewById(R.id.rl_reloading).performClick();
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_loading).getVisibility());
        AppTestSupport.waitFor(() -> a.findViewById(R.id.rl_reloading).getVisibility() == View.VISIBLE, 5000);
    }
    @Test
    public void shareToEachPlatform() {
        ArticleActivity a = open(101);
        AppTestSupport.waitFor(() -> PAGE.equals(last(a)), 5000);
        page(a, "mci://docready");
        int[] targets = {R.id.share_weibo, R.id.share_qq, R.id.share_wx, R.id.share_tx_weibo, R.id.share_qq_zone,
                R.id.share_wx_moments};
        // The server keeps points from earlier tests, so only growth from this count onward is
        // checked.
        int points = AppTestSupport.server().recorded("points").size();
        for (int i = 0; i < targets.length; i++) {
            // The first share, to weibo, is made logged out and the other five after logging in.
            // The count is taken again after the login so that only the shares are measured.
            if (i == 1) {
                AppTestSupport.logIn("demo@example.com", "123456");
                points = AppTestSupport.server().recorded("points").size();
            }
            a.findViewById(R.id.share_area).performClick();
            assertEquals(View.VISIBLE, a.findViewById(R.id.article_share_area).getVisibility());
            a.findViewById(targets[i]).performClick();
            assertEquals(View.GONE, a.findViewById(R.id.article_share_area).getVisibility());
            // Drains the main looper so the share's toast and log entry have been posted.
            shadowOf(Looper.getMainLooper()).idle();
            assertEquals("分享成功", ShadowToast.getTextOfLatestToast());
            List<ShadowLog.LogItem> shared = ShadowLog.getLogsForTag("ShareSDK");
            // the HTML summary reaches the share as its plain text
            String text = shared.get(shared.size() - 1).msg;
            // The " / " separators around the summary and the absence of "<" show that the HTML
            // summary became plain text.
            assertTrue(text, text.contains(" / 老街区如何在保留记忆的同时焕发新生。 / ") && !text.contains("<"));
            if (i == 0) {
                // Sharing while logged out adds no points.
                assertEquals(points, AppTestSupport.server().recorded("points").size());
            }
        }
        final int before = points;
        // The five logged-in shares post their points asynchronously. The wait lasts until at
        // least five more are recorded, and every point since the login must have type 4.
        AppTestSupport.waitFor(() -> AppTestSupport.server().recorded("points").size() >= before + 5, 5000);
        List<JsonObject> recorded = AppTestSupport.server().recorded("points");
        for (JsonObject p : recorded.subList(before, recorded.size())) {
            assertEquals(4, p.get("type").getAsInt());
        }
    }
    @Test
    public void voteRelatedAndAdLinks() {
        ArticleActivity a = open(101);
        AppTestSupport.waitFor(() -> PAGE.equals(last(a)), 5000);
        page(a, "mci://docready");
        assertTrue(last(a).endsWith(",false);"));
        int votes = AppTestSupport.server().recorded("votes").size();
        // A vote for detail 11 of vote 1. The answer comes back as setVotedDom with results
        // containing "VoteDetails", and the server records the detail id.
        page(a, "mci://vote?voteId=1&voteDetail=11");
        AppTestSupport.waitFor(() -> last(a).startsWith("javascript:article.setVotedDom("), 5000);
        assertTrue(last(a), last(a).contains("\"VoteDetails\""));
        // Index votes is the first vote recorded after the count was taken, which is this one.
        assertEquals(11, AppTestSupport.server().recorded("votes").get(votes).get("voteDetailId").getAsInt());
        // A second docready renders again, and the last argument is now true after the vote.
        page(a, "mci://docready");
        assertTrue(last(a).endsWith(",true);"));
        // The test relies on vote 999 failing at the server, which the screen reports to the page
        // as setVoteFailed.
        page(a, "mci://vote?voteId=999&voteDetail=1");
        AppTestSupport.waitFor(() -> last(a).equals("javascript:article.setVoteFailed();"), 5000);

        // An ad carrying an articleId and an empty url opens another article screen for that id.
        page(a, "mci://ad?articleId=102&url=");
        Intent next = AppTestSupport.nextStarted(a);
        assertEquals(ArticleActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(102, next.getIntExtra("data_articleId", -1));
        page(a, "mci://ad?url=" + Uri.encode("http://example.com/p?id=1"));
        next = AppTestSupport.nextStarted(a);
        assertEquals(Intent.ACTION_VIEW, next.getAction());
        assertEquals("http://example.com/p?id=1", next.getDataString());

        // A related link with ModelType 2 opens another ArticleActivity and keeps this screen
        // open.
        page(a, "mci://related?articleId=102&ModelType=2");
        next = AppTestSupport.nextStarted(a);
        assertEquals(ArticleActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(102, next.getIntExtra("data_articleId", -1));
        assertTrue(!a.isFinishing());
        // With ModelType 1 the link opens PictureSetActivity instead, and this screen finishes.
        page(a, "mci://related?articleId=103&ModelType=1");
        next = AppTestSupport.nextStarted(a);
        assertEquals(PictureSetActivity.class.getName(), next.getComponent().getClassName());
        assertEquals(103, next.getIntExtra("data_articleId", -1));
        assertTrue(a.isFinishing());
    }
}
