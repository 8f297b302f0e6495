/*
 * Checks FeedbackActivity's send flow: the toasts for an invalid email and for empty content, a
 * send that fails while the test server is stopped, and a retry that succeeds and closes the
 * screen. send() fills the email and content fields and clicks the header button. waitForToast
 * polls for up to 10 s, since the result arrives later. The server's recorded feedback bodies show
 * what was posted.
 */
package com.nortetec.worldscreen.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import android.widget.EditText;

import com.google.gson.JsonObject;
import com.nortetec.worldscreen.phone.engine.DataEngineContext;

import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 21: feedback (FeedbackActivity, opened from the settings screen without extras). */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.FreshProcessApp.class)
public class FeedbackJobTest {

    private FeedbackActivity mActivity;

    @Before
    public void setUp() {
        AppTestSupport.server();
        // The app's first request of a process (id 0) is made at start, never by this screen.
        DataEngineContext.getInstance(RuntimeEnvironment.getApplication()).requestConfigs();
        mActivity = Robolectric.buildActivity(FeedbackActivity.class).setup().get();
    }

    private void send(String email, String content) {
        ((EditText) mActivity.findViewById(R.id.subject)).setText(email);
        ((EditText) mActivity.findViewById(R.id.content)).setText(content);
        mActivity.findViewById(R.id.base_header_right_button).performClick();
    }

    private void waitForToast(String text) {
        // This passes as soon as the latest toast matches, so each wait needs a message that
        // differs from the toast before it.
        AppTestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    @Test
    public void sendsFeedbackAndCloses() {
        send("reader@example.com", "字体可以再大一点");
        waitForToast(mActivity.getString(R.string.setting_feedback_send_success));
        assertTrue(mActivity.isFinishing());
        List<JsonObject> sent = AppTestSupport.server().recorded("feedback");
        // The last recorded body is used, since the list may hold earlier feedback requests.
        JsonObject last = sent.get(sent.size() - 1);
        assertEquals("reader@example.com", last.get("Email").getAsString());
        assertEquals("字体可以再大一点", last.get("Content").getAsString());
    }

    @Test
    public void checksFieldsAndSendsAgainAfterAFailure() {
        // The email is checked first, so an invalid address is rejected even with content present.
        send("not-an-email", "内容");
        waitForToast("请先输入有效邮箱后再提交");
        send("reader@example.com", "");
        waitForToast("请先输入反馈意见后再提交");

        // With the server stopped, the send fails, shows the failure toast and leaves the screen
        // open for a retry.
        AppTestSupport.stopServer();
        send("reader@example.com", "第一次");
        waitForToast(mActivity.getString(R.string.setting_feedback_send_failed));
        assertFalse(mActivity.isFinishing());

        // Calling server() again brings the server back, so the same screen's next send succeeds
        // and finishes it.
        AppTestSupport.server();
        send("reader@example.com", "第二次");
        waitForToast(mActivity.getString(R.string.setting_feedback_send_success));
        assertTrue(mActivity.isFinishing());
    }
}
