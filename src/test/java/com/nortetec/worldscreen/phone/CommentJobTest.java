/*
 * Drives the comment screen the way a user reaches it. open() loads an article, plays the page's
 * docready and comment links, then builds CommentActivity from the intent the article started and
 * waits for its pull-to-refresh list to finish loading. The fields screen, ptr and list are set by
 * open() and used by every helper, so open() must come first in each test. The helpers read rows
 * straight from the list's adapter with getView, so they see rows that are off screen too, and
 * they find comments by text rather than by position. Server effects are checked as growth in the
 * stub server's recorded likes and reports.
 */
package com.nortetec.worldscreen.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.ListAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshListView;

import java.util.ArrayList;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowToast;

/** Job 20: comments of an article (CommentActivity + CommentAdapter + SubCommentAdapter). */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.FreshProcessApp.class)
public class CommentJobTest {

    /**
     * Set by open(); null until then.
     */
    private CommentActivity screen;
    private PullToRefreshListView ptr;
    private ListView list;

    @Before
    public void setUp() {
        AppTestSupport.server();
    }

    /** The comment screen as the article's page opens it (mci://comment), once its lists have loaded. */
    private void open(int articleId) {
        ArticleActivity article = Robolectric.buildActivity(ArticleActivity.class,
                new Intent(RuntimeEnvironment.getApplication(), ArticleActivity.class)
                        .putExtra("data_articleId", articleId)).setup().get();
        WebView web = (WebView) ((ViewGroup) article.findViewById(R.id.webview)).getChildAt(0);
        // Any loaded URL means the article has reached the point where the page would send
        // docready.
        AppTestSupport.waitFor(() -> shadowOf(web).getLastLoadedUrl() != null, 5000);
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mci://docready");
        // docready comes first, then the comment link. The article screen then starts
        // CommentActivity, and that intent is taken with nextStarted.
        shadowOf(web).getWebViewClient().shouldOverrideUrlLoading(web, "mci://comment");
        screen = Robolectric.buildActivity(CommentActivity.class, AppTestSupport.nextStarted(article)).setup().get();
        ptr = (PullToRefreshListView) screen.findViewById(R.id.comment_list);
        list = ptr.getRefreshableView();
        // Waits out the first load of the lists, for up to 5 s.
        AppTestSupport.waitFor(() -> !ptr.isRefreshing(), 5000);
    }

    private View header() {
        // Position 1 of the list's adapter is read as the article header, which holds the title,
        // source, count and hot comments.
        return list.getAdapter().getView(1, null, list);
    }

    /** The latest comments' rows as the list draws them. */
    private List<View> latest() {
        List<View> rows = new ArrayList<View>();
        ListAdapter adapter = list.getAdapter();
        // Skips the ListView's header and footer views, leaving only comment rows. With 2 headers,
        // 1 footer and a count of 13, positions 2 to 11 give ten rows.
        for (int i = list.getHeaderViewsCount(); i < adapter.getCount() - list.getFooterViewsCount(); i++) {
            rows.add(adapter.getView(i, null, list));
        }
        return rows;
    }

    private static List<View> rows(ListView l) {
        List<View> rows = new ArrayList<View>();
        for (int i = 0; i < l.getAdapter().getCount(); i++) {
            rows.add(l.getAdapter().getView(i, null, l));
        }
        return rows;
    }

    /** The expand / collapse icon of a row as drawn (a row is drawn again into any recycled row view). */
    private static int moreIcon(View row) {
        // getCreatedFromResId shows which drawable resource the icon came from, so the expand
        // state can be compared with R.drawable ids.
        return shadowOf(((ImageButton) row.findViewById(R.id.subcomment_more_default)).getDrawable()).getCreatedFromResId();
    }

    private static String text(View v, int id) {
        return ((TextView) v.findViewById(id)).getText().toString();
    }

    private List<String> contents() {
        List<String> out = new ArrayList<String>();
        for (View row : latest()) {
            out.add(text(row, R.id.comment_content));
        }
        return out;
    }

    private View latestRow(String content) {
        for (View row : latest()) {
            if (text(row, R.id.comment_content).equals(content)) {
                return row;
            }
        }
        throw new AssertionError("no comment " + content);
    }

    private List<String> replies(View row) {
        List<String> out = new ArrayList<String>();
        // A hidden reply area counts as no replies, whatever its inner list holds.
        if (row.findViewById(R.id.sub_comments).getVisibility() != View.VISIBLE) {
            return out;
        }
        for (View r : rows((ListView) row.findViewById(R.id.sub_comment_listview))) {
            out.add(text(r, R.id.sub_comment_content));
        }
        return out;
    }

    /** Types the text and taps send; waits for the comment or reply to show under its parent (or at the top). */
    private void post(String text, String parent) {
        if (parent != null) {
            // A reply goes through the row's more button and the popup's reply entry before the
            // text is typed and sent.
            latestRow(parent).findViewById(R.id.btn_more).performClick();
            PopupWindow popup = shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow();
            popup.getContentView().findViewById(R.id.reply).performClick();
        }
        ((EditText) screen.findViewById(R.id.edt_comment)).setText(text);
        screen.findViewById(R.id.btn_comment).performClick();
        // The box is emptied as soon as send is tapped, before the server answers.
        assertEquals("", ((EditText) screen.findViewById(R.id.edt_comment)).getText().toString());
        // A new comment must become the first of the latest list. A reply must become the first
        // shown under its parent, prefixed with the poster's name.
        AppTestSupport.waitFor(() -> parent == null ? contents().indexOf(text) == 0
                : replies(latestRow(parent)).indexOf("演示用户： " + text) == 0, 5000);
    }

    @Test
    public void listsPostReplyLikeReport() {
        open(101);
        View header = header();
        assertEquals("城市更新的十年", text(header, R.id.article_title));
        assertEquals("作者：李明", text(header, R.id.article_source));
        assertTrue(text(header, R.id.comment_num).endsWith("评论"));
        assertEquals(View.VISIBLE, header.findViewById(R.id.hot_comment_area).getVisibility());
        List<View> hot = rows((ListView) header.findViewById(R.id.hot_comment_list));
        assertEquals("写得很好，期待后续报道。", text(hot.get(0), R.id.comment_content));
        View first = latestRow("写得很好，期待后续报道。");
        // The latest list is newest first, so the later comment comes before the earlier one.
        assertTrue(contents().indexOf("配图再多一些就好了。") < contents().indexOf("写得很好，期待后续报道。"));
        assertEquals("演示用户： 同意，信息量很大。", replies(first).get(replies(first).size() - 1));
        assertEquals("读者", text(first, R.id.user_name));
        // Only pulling from the start is offered here. The paging test sees BOTH once a full page
        // of ten shows, and this mode again after the last page.
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, ptr.getMode());

        // sending needs a login first; the typed text stays
        EditText box = (EditText) screen.findViewById(R.id.edt_comment);
        // Sending while logged out opens the login screen instead and leaves the typed text in the
        // box.
        box.setText("好文章");
        screen.findViewById(R.id.btn_comment).performClick();
        assertEquals(LoginActivity.class.getName(), AppTestSupport.nextStarted(screen).getComponent().getClassName());
        assertEquals("好文章", box.getText().toString());
        AppTestSupport.logIn("demo@example.com", "123456");
        box.setText("");
        // When logged in, an empty box gives a toast asking for text.
        screen.findViewById(R.id.btn_comment).performClick();
        assertEquals("请输入评论内容！", ShadowToast.getTextOfLatestToast());

        post("好文章", null);
        assertEquals("演示用户", text(latest().get(0), R.id.user_name));
        post("我也这么想", "配图再多一些就好了。");

        View liked = latestRow("配图再多一些就好了。");
        int likes = Integer.parseInt(text(liked, R.id.like_num));
        int sent = AppTestSupport.server().recorded("likes").size();
        // A like updates the row at once, showing the liked icon and the count plus one, before
        // the server records it. The recorded CommentId must be 3.
        liked.findViewById(R.id.like).performClick();
        assertEquals(View.VISIBLE, liked.findViewById(R.id.liked).getVisibility());
        assertEquals(String.valueOf(likes + 1), text(liked, R.id.like_num));
        AppTestSupport.waitFor(() -> AppTestSupport.server().recorded("likes").size() > sent, 5000);
        assertEquals(3, AppTestSupport.server().recorded("likes").get(sent).get("CommentId").getAsInt());

        int reports = AppTestSupport.server().recorded("reports").size();
        // A report goes through the row's popup; the server must record comment 1 with ActType 2.
        latestRow("写得很好，期待后续报道。").findViewById(R.id.btn_more).performClick();
        shadowOf(RuntimeEnvironment.getApplication()).getLatestPopupWindow().getContentView()
                .findViewById(R.id.report).performClick();
        AppTestSupport.waitFor(() -> AppTestSupport.server().recorded("reports").size() > reports, 5000);
        JsonObject report = AppTestSupport.server().recorded("reports").get(reports);
        assertEquals(1, report.get("CommentId").getAsInt());
        assertEquals(2, report.get("ActType").getAsInt());
    }

    @Test
    public void emptyListThenPagingAndExpandReplies() {
        open(102);
        // Article 102 starts with no comments, so the list's empty view shows the no_comment
        // image.
        assertEquals(R.drawable.no_comment, shadowOf(((ImageView) list.getEmptyView()).getDrawable()).getCreatedFromResId());
        AppTestSupport.logIn("demo@example.com", "123456");
        // Eleven comments are one more than a page of ten. Four replies to the newest are one more
        // than the three a row shows.
        for (int i = 1; i <= 11; i++) {
            post("评论" + i, null);
        }
        for (int i = 1; i <= 4; i++) {
            post("回复" + i, "评论11");
        }

        // pull down: the newest 10, the first with 3 of its 4 replies and a "more" button
        ptr.setRefreshing();
        AppTestSupport.waitFor(() -> !ptr.isRefreshing(), 5000);
        assertEquals(10, latest().size());
        assertEquals(PullToRefreshBase.Mode.BOTH, ptr.getMode());
        View top = latestRow("评论11");
        assertEquals(3, replies(top).size());
        assertEquals(View.VISIBLE, top.findViewById(R.id.sub_comments_more).getVisibility());
        // Expanding fetches the remaining reply, hence the wait; the oldest reply comes fourth.
        // Collapsing then returns to three and the default icon straight away.
        top.findViewById(R.id.subcomment_more_default).performClick();
        AppTestSupport.waitFor(() -> replies(latestRow("评论11")).size() == 4, 5000);
        assertEquals("演示用户： 回复1", replies(latestRow("评论11")).get(3));
        assertEquals(R.drawable.subcomment_more_all, moreIcon(latestRow("评论11")));
        latestRow("评论11").findViewById(R.id.subcomment_more_default).performClick();
        assertEquals(3, replies(latestRow("评论11")).size());
        assertEquals(R.drawable.subcomment_more_default, moreIcon(latestRow("评论11")));

        // pull up: the next (last) page
        for (int i = 0; i < 30 && list.getLastVisiblePosition() < list.getCount() - 1; i++) {
            AppTestSupport.pull(ptr, ptr.getHeight() * 0.9f, ptr.getHeight() * 0.1f);
        }
        AppTestSupport.pull(ptr, ptr.getHeight() * 0.9f, ptr.getHeight() * 0.1f);
        // The eleventh, oldest comment arrives with the last page, after which the mode returns to
        // PULL_FROM_START.
        AppTestSupport.waitFor(() -> latest().size() == 11, 5000);
        assertEquals("评论1", text(latest().get(10), R.id.comment_content));
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, ptr.getMode());
    }
}
