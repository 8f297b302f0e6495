/*
 * Drives the user center for a logged-in user against the stub server. It reads the shown name,
 * clicks each entry and checks the started activity through nextStarted, which takes started
 * intents in order, one per click. It then builds My comments from the captured intent, waits for
 * the list to fill, checks two rows and the screen each row's article link opens, and finally logs
 * out. All steps share one user center activity, so logout must come last. A new center built
 * afterwards shows the default nickname.
 */
package com.nortetec.worldscreen.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.ListView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshListView;
import com.nortetec.worldscreen.phone.engine.DataEngineContext;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;

/** Job 24: the user center (UserCenterActivity) and My comments (MyCommentActivity + MyCommentAdapter). */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.FreshProcessApp.class)
public class UserCenterJobTest {

    /**
     * Used only to check that no user info remains after logout.
     */
    private DataEngineContext mEngine;

    @Before
    public void setUp() {
        AppTestSupport.server();
        mEngine = DataEngineContext.getInstance(RuntimeEnvironment.getApplication());
    }

    /**
     * A missing id throws NullPointerException at getText; an id of a view that is not a TextView
     * throws ClassCastException.
     */
    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    /**
     * Each call takes the next started intent, so every click must be checked before the next one.
     */
    private static String startedClass(Activity from) {
        return AppTestSupport.nextStarted(from).getComponent().getClassName();
    }

    @Test
    public void showsTheUserOpensItsScreensAndLogsOut() {
        // Must run before the center is built, because the name is read when the screen is set up.
        AppTestSupport.logIn("reader@example.com", "123456");
        UserCenterActivity center = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        assertEquals("读者", text(center.getWindow().getDecorView(), R.id.user_name));

        center.findViewById(R.id.user_center_avatar_ll).performClick();
        assertEquals(UserDetailInfoActivity.class.getName(), startedClass(center));
        center.findViewById(R.id.user_center_my_favorite_rl).performClick();
        assertEquals(MyFavoriteActivity.class.getName(), startedClass(center));
        center.findViewById(R.id.user_center_my_comment_rl).performClick();
        // The intent is kept so that My comments is built with the extras the center gave it.
        Intent toComments = AppTestSupport.nextStarted(center);
        assertEquals(MyCommentActivity.class.getName(), toComments.getComponent().getClassName());

        // My comments loads by itself shortly after it opens: newest first, each with its article.
        MyCommentActivity comments = Robolectric.buildActivity(MyCommentActivity.class, toComments).setup().get();
        // getRefreshableView gives the inner ListView, whose adapter counts the pull-to-refresh
        // header and footer views as items.
        ListView list = ((PullToRefreshListView) comments.findViewById(R.id.activity_my_comment_list))
                .getRefreshableView();
        // Moves the main looper clock on by 300 ms so that the delayed load starts; without it,
        // waitFor would see only header and footer items.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        // A count above headers plus footers means at least one comment row has arrived; 10000 is
        // the limit given to waitFor.
        AppTestSupport.waitFor(() -> list.getAdapter().getCount() > list.getHeaderViewsCount()
                + list.getFooterViewsCount(), 10000);
        // Data rows start after the headers: with one header, the newest comment is at position 1
        // and the next at 2.
        int first = list.getHeaderViewsCount();
        // A null convertView makes the adapter build a fresh row, so row views are never reused
        // between the two checks.
        View row = list.getAdapter().getView(first, null, list);
        assertEquals("读者", text(row, R.id.adapter_my_comment_user_name));
        assertEquals("照片很美。", text(row, R.id.adapter_my_comment_content));
        assertEquals("山川四季", text(row, R.id.adapter_my_comment_article_title));
        row.findViewById(R.id.adapter_my_comment_article_title_rl).performClick();
        Intent open = AppTestSupport.nextStarted(comments);
        assertEquals(PictureSetActivity.class.getName(), open.getComponent().getClassName());
        // The default of -1 makes a missing extra fail the assertion.
        assertEquals(103, open.getIntExtra("data_articleId", -1));

        row = list.getAdapter().getView(first + 1, null, list);
        assertEquals("城市更新的十年", text(row, R.id.adapter_my_comment_article_title));
        row.findViewById(R.id.adapter_my_comment_article_title_rl).performClick();
        open = AppTestSupport.nextStarted(comments);
        // The screen opened depends on the article: the first row opened PictureSetActivity for
        // article 103, and this one opens ArticleActivity for 101.
        assertEquals(ArticleActivity.class.getName(), open.getComponent().getClassName());
        assertEquals(101, open.getIntExtra("data_articleId", -1));

        center.findViewById(R.id.user_cent_lllogin_out).performClick();
        assertTrue(center.isFinishing());
        // The result is read from the shadow, which keeps it even though no screen started the
        // center for a result here.
        assertEquals(Activity.RESULT_OK, shadowOf(center).getResultCode());
        assertNull(mEngine.getUserInfo());

        // A new center after logout shows the nickname string from resources in place of a user
        // name.
        UserCenterActivity loggedOut = Robolectric.buildActivity(UserCenterActivity.class).setup().get();
        assertEquals(loggedOut.getString(R.string.user_center_nickname), text(loggedOut.getWindow().getDecorView(), R.id.user_name));
    }
}
