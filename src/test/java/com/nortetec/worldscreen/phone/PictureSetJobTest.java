/*
 * Exercises the picture-set screen against the stub server and the app's DataEngineContext, which
 * setUp fetches for each test so favorites can be checked in storage. open builds the screen and
 * waits until it settles on either its content or its reload view, so every test starts on a
 * screen that has loaded or failed. The tests cover paging, the tap that slides the header and
 * caption panels away and back, favoriting with and without a login, sharing, opening comments,
 * reusing the screen through a new intent, and a failed request. endY and lastEvents read back
 * what the screen leaves behind: where an animation ends and which events were logged.
 */
package com.nortetec.worldscreen.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Intent;
import android.database.Cursor;
import android.graphics.Matrix;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.Animation;
import android.view.animation.Transformation;
import android.widget.TextView;

import com.nortetec.worldscreen.phone.common.Configs;
import com.nortetec.worldscreen.phone.engine.DataEngineContext;
import com.nortetec.worldscreen.phone.engine.database.ArticleDbWarpper;
import com.nortetec.worldscreen.phone.provider.EventLogContent;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 26: the picture set (PictureSetActivity + PictureSetAdapter). */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.FreshProcessApp.class)
public class PictureSetJobTest {

    private DataEngineContext mEngine;

    @Before
    public void setUp() {
        AppTestSupport.server();
        mEngine = DataEngineContext.getInstance(RuntimeEnvironment.getApplication());
    }

    /** Opens picture set 103 by id, as My comments and the ad list do, and waits for it to load. */
    private PictureSetActivity open(Intent intent) {
        PictureSetActivity a = Robolectric.buildActivity(PictureSetActivity.class, intent).setup().get();
        // Either view counts as settled, so the failure test can use the same helper.
        AppTestSupport.waitFor(() -> a.findViewById(R.id.rl_content).getVisibility() == View.VISIBLE
                || a.findViewById(R.id.rl_reloading).getVisibility() == View.VISIBLE, 10000);
        return a;
    }

    private static Intent byId(int id) {
        // A bare id, with no ArticleDbWarpper, makes the screen load the article itself.
        return new Intent(RuntimeEnvironment.getApplication(), PictureSetActivity.class).putExtra("data_articleId", id);
    }

    private static String text(PictureSetActivity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }

    /** Where the view's last animation leaves it, vertically (fillAfter keeps it there). */
    private static float endY(View v) {
        // Works only after an animation has been set on the view; getAnimation returns null
        // otherwise, and the next line then throws.
        Animation anim = v.getAnimation();
        // Fixed sizes of 100 for the view and its parent let relative translations resolve to
        // numbers.
        anim.initialize(100, 100, 100, 100);
        anim.setStartTime(0);
        Transformation t = new Transformation();
        // Sampling one millisecond past the duration, from a start time of 0, gives the
        // animation's final transformation.
        anim.getTransformation(anim.getDuration() + 1, t);
        float[] m = new float[9];
        t.getMatrix().getValues(m);
        // The Y translation of the final matrix: negative means the view ends above its place,
        // positive means below it.
        return m[Matrix.MTRANS_Y];
    }

    /** The last n events the app stored, "name parameter" each. */
    private static String lastEvents(PictureSetActivity a, int n) {
        List<String> events = new ArrayList<String>();
        Cursor c = a.getContentResolver().query(EventLogContent.EventLogInfo.CONTENT_URI,
                EventLogContent.EventLogInfo.CONTENT_PROJECTION, null, null, null);
        // Rows are read in the order the provider returns them; the last n are taken as the
        // newest.
        while (c.moveToNext()) {
            events.add(c.getString(1) + " " + c.getString(2));
        }
        c.close();
        // subList throws IndexOutOfBoundsException when fewer than n events are stored.
        return events.subList(events.size() - n, events.size()).toString();
    }

    @Test
    public void pagesThroughThePicturesAndTogglesThePanels() {
        PictureSetActivity a = open(byId(103));
        // The header, title, info line, page counter and first caption are all filled from article
        // 103.
        assertEquals("图片", text(a, R.id.activity_picture_set_header_tv));
        assertEquals("山川四季", text(a, R.id.activity_picture_set_title_ll_title));
        assertEquals("赵云 2024-06-11", text(a, R.id.activity_picture_set_title_ll_info));
        assertEquals("1/3", text(a, R.id.activity_picture_set_info_currentpage));
        assertEquals("春：新绿", text(a, R.id.activity_picture_set_info_summary));

        ViewPager pager = (ViewPager) a.findViewById(R.id.activity_picture_set_viewpager);
        assertEquals(3, pager.getAdapter().getCount());
        // Moving the pager to the second page updates the counter and the caption to match that
        // page.
        pager.setCurrentItem(1);
        assertEquals("2/3", text(a, R.id.activity_picture_set_info_currentpage));
        assertEquals("秋：红叶", text(a, R.id.activity_picture_set_info_summary));

        View header = a.findViewById(R.id.activity_picture_set_header_rl);
        View caption = a.findViewById(R.id.activity_picture_set_info_rl);
        // A tap on the current page hides the panels: the header ends above its place and the
        // caption below it.
        pager.getChildAt(0).performClick();
        assertTrue(endY(header) < 0);
        assertTrue(endY(caption) > 0);
        // A second tap brings both panels back to a translation of 0, within 0.01.
        pager.getChildAt(0).performClick();
        assertEquals(0f, endY(header), 0.01f);
        assertEquals(0f, endY(caption), 0.01f);
    }

    @Test
    public void favoritesSharesAndOpensComments() {
        PictureSetActivity a = open(byId(103));
        // Logged out, the favorite button shows a toast and starts the login screen instead of
        // storing anything.
        a.findViewById(R.id.activity_picture_set_header_favorite).performClick();
        assertEquals("请先登录。", ShadowToast.getTextOfLatestToast());
        assertEquals(LoginActivity.class.getName(), AppTestSupport.nextStarted(a).getComponent().getClassName());

        // From here on a user is logged in, so favoriting writes through to DataEngineContext.
        AppTestSupport.logIn("reader@example.com", "123456");
        // Opened from the news list, which passes the article only.
        ArticleDbWarpper article = mEngine.getArticleById(103);
        a = open(new Intent(a, PictureSetActivity.class).putExtra("data_articleDbWarpper", article));
        String user = Configs.getUserId(a);
        // Two taps toggle the favorite: the first stores it for this user and 103, the second
        // removes it.
        a.findViewById(R.id.activity_picture_set_header_favorite).performClick();
        assertNotNull(mEngine.getFavoriteArticle(a, user, 103));
        a.findViewById(R.id.activity_picture_set_header_favorite).performClick();
        assertNull(mEngine.getFavoriteArticle(a, user, 103));
        // The newest three logged events must be the view of 103, the favorite and then its
        // cancel, in that order.
        assertEquals("[ArticleView 103, ArticleFavorite 103, ArticleFavoriteCancel 103]", lastEvents(a, 3));

        View panel = a.findViewById(R.id.article_share_area);
        a.findViewById(R.id.share_area).performClick();
        assertEquals(View.VISIBLE, panel.getVisibility());
        // Choosing a share target closes the panel at once; the success toast arrives later.
        a.findViewById(R.id.share_weibo).performClick();
        assertEquals(View.GONE, panel.getVisibility());
        AppTestSupport.waitFor(() -> "分享成功".equals(ShadowToast.getTextOfLatestToast()), 5000);

        a.findViewById(R.id.comment_area).performClick();
        Intent comments = AppTestSupport.nextStarted(a);
        assertEquals(CommentActivity.class.getName(), comments.getComponent().getClassName());
        // The comment screen receives the same article object, checked here by its id.
        assertEquals(103, ((ArticleDbWarpper) comments.getSerializableExtra("data_articleDbWarpper")).ArticleId);
    }

    @Test
    public void anArticleOpenedAfterAFavoritedOneCanBeFavorited() {
        AppTestSupport.logIn("reader@example.com", "123456");
        // The controller is kept so that a second intent can be delivered to the same activity.
        ActivityController<PictureSetActivity> c = Robolectric.buildActivity(PictureSetActivity.class, byId(103)).setup();
        PictureSetActivity a = c.get();
        AppTestSupport.waitFor(() -> a.findViewById(R.id.rl_content).getVisibility() == View.VISIBLE, 10000);
        String user = Configs.getUserId(a);
        a.findViewById(R.id.activity_picture_set_header_favorite).performClick();
        // 103 is a favorite before the next article arrives.
        assertNotNull(mEngine.getFavoriteArticle(a, user, 103));
        // The screen is singleTop: the next picture set opens in it.
        c.newIntent(byId(101));
        AppTestSupport.waitFor(() -> a.findViewById(R.id.rl_content).getVisibility() == View.VISIBLE, 10000);
        a.findViewById(R.id.activity_picture_set_header_favorite).performClick();
        // The tap on 101 must add a favorite for 101 itself, whatever state 103 left on the
        // button.
        assertNotNull(mEngine.getFavoriteArticle(a, user, 101));
    }

    @Test
    public void aFailedRequestShowsTheReloadView() {
        // With id 999 the screen is expected to end on the reload view, which open also accepts.
        PictureSetActivity a = open(byId(999));
        assertEquals(View.VISIBLE, a.findViewById(R.id.rl_reloading).getVisibility());
        // The favorite button stays hidden when no article was loaded.
        assertEquals(View.GONE, a.findViewById(R.id.activity_picture_set_header_favorite).getVisibility());
    }
}
