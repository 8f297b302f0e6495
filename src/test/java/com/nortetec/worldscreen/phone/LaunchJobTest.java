/*
 * Covers launch. PreSplashActivity passes its intent to SplashActivity, which starts
 * ListenNetStateService, fetches the splash picture and dynamic configs, and after 5 s or Skip
 * opens the guide on first run or the main screen later. Push launches carry ArticleId and Type
 * extras through to MainActivity, which opens the article, special or picture-set screen that the
 * Type selects. Time is moved with the main looper's idleFor, so the 5 s timer is checked at 4900
 * ms and at exactly 5000 ms. Each test runs in a fresh process, so the guide is still due.
 */
package com.nortetec.worldscreen.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.ImageView;
import android.widget.LinearLayout;

import com.nortetec.worldscreen.phone.common.Configs;
import com.nortetec.worldscreen.phone.engine.DataEngineContext;
import com.nortetec.worldscreen.phone.engine.downloadservice.ListenNetStateService;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;

/** Job 1, launch: PreSplash, the splash (picture, refreshes, skip / 5 s), the first-run guide, and push launches. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.FreshProcessApp.class)
public class LaunchJobTest {

    @Before
    public void setUp() {
        AppTestSupport.server();
    }

    @Test
    public void firstRunGoesThroughGuideAndTheNextLaunchShowsTheStoredSplashPicture() {
        Context app = RuntimeEnvironment.getApplication();
        // An ACTION_MAIN intent with no extras matches a plain launcher start, so no push target
        // is used.
        Activity splash = launchSplash(new Intent(Intent.ACTION_MAIN));
        assertEquals(ListenNetStateService.class.getName(),
                shadowOf(splash).getNextStartedService().getComponent().getClassName());
        // The splash picture and the dynamic configs are fetched for the next launch; nothing opens before 5 s.
        AppTestSupport.waitFor(() -> DataEngineContext.getInstance(app).getSplashPic() != null
                && app.getSharedPreferences("dynamic_configs", 0).getString("share_suffix", null) != null, 10000);
        assertEquals(2, Configs.getDeviceType(app));
        // At 4900 ms nothing has started yet; another 100 ms reaches 5000 ms and the guide opens.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(4900));
        assertNull(AppTestSupport.nextStarted(splash));
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(100));
        Intent next = AppTestSupport.nextStarted(splash);
        assertEquals(Guide.class.getName(), next.getComponent().getClassName());
        assertTrue(splash.isFinishing());

        // Guide: three pages with a dot each; dragging left pages on, and past the last page opens the main screen.
        Activity guide = Robolectric.buildActivity(Guide.class, next).setup().get();
        ViewPager pager = (ViewPager) guide.findViewById(R.id.viewpager);
        LinearLayout dots = (LinearLayout) guide.findViewById(R.id.points);
        assertEquals(3, pager.getAdapter().getCount());
        assertEquals(3, dots.getChildCount());
        assertEquals(R.drawable.dot_selected, drawableRes(dots.getChildAt(0)));
        // Each drag runs from 80% to 20% of the pager's width, paging forward by one and moving
        // the selected dot.
        AppTestSupport.drag(pager, 0.8f, 0.2f);
        assertEquals(1, pager.getCurrentItem());
        assertEquals(R.drawable.dot_selected, drawableRes(dots.getChildAt(1)));
        assertEquals(R.drawable.dot_unselected, drawableRes(dots.getChildAt(0)));
        AppTestSupport.drag(pager, 0.8f, 0.2f);
        assertEquals(2, pager.getCurrentItem());
        assertNull(AppTestSupport.nextStarted(guide));
        // Dragging past the last page opens MainActivity exactly once; the next check shows no
        // second start.
        AppTestSupport.drag(pager, 0.8f, 0.2f);
        assertEquals(MainActivity.class.getName(), AppTestSupport.nextStarted(guide).getComponent().getClassName());
        assertNull("the rest of the drag opens no second main screen", AppTestSupport.nextStarted(guide));
        assertTrue(guide.isFinishing());
        // Completing the guide clears the first-run flag, so the next launch goes straight to the
        // main screen.
        assertFalse(Configs.needGuide(app));

        // Next launch: the picture stored last time is shown, and Skip opens the main screen at once (no guide).
        splash = launchSplash(new Intent(Intent.ACTION_MAIN));
        ImageView picture = (ImageView) splash.findViewById(R.id.adimg);
        // The picture stored on the first launch loads after a delay, so this waits up to 10 s for
        // it to appear.
        AppTestSupport.waitFor(() -> picture.getDrawable() != null, 10000);
        splash.findViewById(R.id.skip).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(MainActivity.class.getName(), AppTestSupport.nextStarted(splash).getComponent().getClassName());
        assertTrue(splash.isFinishing());
        // Moving 6 s forward goes past the 5 s timer, which starts nothing, so Skip has replaced
        // the timed start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull("skip opens the next screen only once", AppTestSupport.nextStarted(splash));
    }

    @Test
    public void pushLaunchEndsOnTheArticleSpecialOrPictureSet() {
        // Type 1 with ArticleId 101 is passed through the splash to MainActivity, which then opens
        // ArticleActivity.
        Activity splash = launchSplash(new Intent().putExtra("ArticleId", 101).putExtra("Type", 1));
        Intent next = AppTestSupport.nextStarted(splash);
        assertEquals(MainActivity.class.getName(), next.getComponent().getClassName());
        Activity main = Robolectric.buildActivity(MainActivity.class, next).setup().get();
        Intent open = AppTestSupport.nextStarted(main);
        assertEquals(ArticleActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(101, open.getIntExtra("data_articleId", 0));
        // The article screen fetches the article (code 5) and then loads its page.
        Activity article = Robolectric.buildActivity(ArticleActivity.class, open).setup().get();
        // The web view is the first child of the webview container, and a loaded URL shows the
        // article data has arrived.
        WebView web = (WebView) ((ViewGroup) article.findViewById(R.id.webview)).getChildAt(0); // inside the X5 frame
        AppTestSupport.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null, 10000);
        assertEquals("城市更新的十年", DataEngineContext.getInstance(article).getArticleById(101).Title);

        // Each row gives a Type value, the screen it should open, and the extra that screen reads
        // the id from: article_id for SpecialActivity, data_articleId for PictureSetActivity.
        String[][] others = {{"4", SpecialActivity.class.getName(), "article_id"},
                {"5", PictureSetActivity.class.getName(), "data_articleId"}};
        for (String[] o : others) {
            // Every case builds a new MainActivity, so each checks only the start caused by its
            // own intent.
            next = new Intent(main, MainActivity.class).putExtra("ArticleId", 106).putExtra("Type", Integer.parseInt(o[0]));
            open = AppTestSupport.nextStarted(Robolectric.buildActivity(MainActivity.class, next).setup().get());
            assertEquals(o[1], open.getComponent().getClassName());
            assertEquals(106, open.getIntExtra(o[2], 0));
        }
        // Another Type stays on the main screen.
        next = new Intent(main, MainActivity.class).putExtra("ArticleId", 106).putExtra("Type", 2);
        // Type 2 starts no screen; the main screen stays in front.
        assertNull(AppTestSupport.nextStarted(Robolectric.buildActivity(MainActivity.class, next).setup().get()));
    }

    @Test
    public void backDuringTheSplashOpensNothingLater() {
        // The splash is built directly without PreSplashActivity; no extras are needed to check
        // back during the countdown.
        ActivityController<SplashActivity> c = Robolectric.buildActivity(SplashActivity.class).setup();
        c.get().onBackPressed();
        assertTrue(c.get().isFinishing());
        c.pause().stop().destroy();
        // The activity is destroyed and the clock moved past the 5 s timer, so the timer must have
        // been cancelled for nothing to start.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(6));
        assertNull(AppTestSupport.nextStarted(c.get()));
    }

    /** The launcher (or a push notification) opens PreSplashActivity, which hands its intent on to the splash. */
    private static Activity launchSplash(Intent launch) {
        // PreSplashActivity must start SplashActivity and finish itself; the forwarded intent then
        // builds the splash.
        Activity pre = Robolectric.buildActivity(PreSplashActivity.class, launch).setup().get();
        Intent next = AppTestSupport.nextStarted(pre);
        assertEquals(SplashActivity.class.getName(), next.getComponent().getClassName());
        assertTrue(pre.isFinishing());
        return Robolectric.buildActivity(SplashActivity.class, next).setup().get();
    }

    private static int drawableRes(View dot) {
        // The dot's ImageView drawable gives its resource id, which tells dot_selected from
        // dot_unselected.
        return shadowOf(((ImageView) dot).getDrawable()).getCreatedFromResId();
    }
}
