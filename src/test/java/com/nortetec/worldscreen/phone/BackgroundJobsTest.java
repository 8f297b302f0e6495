/*
 * Tests the app's background work, meaning the event log batches, points at start and the crash
 * log, through the engine singletons, with the stub server recording what is posted. Two
 * Application subclasses set state before the normal start, and each applies only to tests that
 * select it with @Config. LoggedInApp stores a token from a direct HTTP login. MciLogApp switches
 * the MCI log on, removes external storage and installs a default handler in place of the
 * platform's. setUp saves the default uncaught exception handler, and tearDown restores it and
 * switches the log off, because both are static and would otherwise carry over to later tests.
 */
package com.nortetec.worldscreen.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;

import android.app.Application;
import android.os.Environment;
import android.os.Message;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import com.nortetec.worldscreen.phone.common.Common;
import com.nortetec.worldscreen.phone.common.Configs;
import com.nortetec.worldscreen.phone.engine.DataEngineContext;
import com.nortetec.worldscreen.phone.engine.EventLog;
import com.nortetec.worldscreen.phone.engine.database.BaseDbWrapper;
import com.nortetec.worldscreen.phone.provider.EventLogContent;

import java.io.File;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowEnvironment;

/** Jobs 28-30, behind the screens: the event log, points at start, the crash handler and the MCI file log. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.FreshProcessApp.class)
public class BackgroundJobsTest {

    /** Started again after a login in an earlier run: the token is stored. */
    public static class LoggedInApp extends AppTestSupport.FreshProcessApp {
        @Override
        public void onCreate() {
            // The token is stored before super.onCreate(), so the app's start finds it. login()
            // starts the stub server itself because this runs before any @Before method.
            Configs.saveToken(this, login(this, "demo@example.com", "123456"));
            super.onCreate();
        }
    }

    /** A build with the MCI log switched on, on a device without an SD card whose platform has a default crash handler. */
    public static class MciLogApp extends AppTestSupport.FreshProcessApp {
        /**
         * Static and shared by every MciLogApp start, so the test clears it before crashing a
         * thread.
         */
        static final List<Throwable> platformHandled = new ArrayList<Throwable>();

        @Override
        public void onCreate() {
            // Set before super.onCreate() so the start sees the log switched on and no external
            // storage. The handler is installed first, so any handler the app installs while
            // starting is installed after it; the test checks that the exception still reaches
            // this one.
            Common.NEED_PRINT_MCI_LOG = true;
            ShadowEnvironment.setExternalStorageState(Environment.MEDIA_REMOVED);
            Thread.setDefaultUncaughtExceptionHandler((t, e) -> platformHandled.add(e));
            super.onCreate();
        }
    }

    /**
     * The default handler in place before each test; tearDown puts it back so handlers set by
     * MciLogApp don't leak into other tests.
     */
    private Thread.UncaughtExceptionHandler mHandlerBefore;

    @Before
    public void setUp() {
        AppTestSupport.server();
        mHandlerBefore = Thread.getDefaultUncaughtExceptionHandler();
    }

    @After
    public void tearDown() {
        Common.NEED_PRINT_MCI_LOG = false;
        Thread.setDefaultUncaughtExceptionHandler(mHandlerBefore);
    }

    @Test
    public void eventsArePostedInBatchesOf50AndDeletedWhenAcknowledged() {
        Application app = RuntimeEnvironment.getApplication();
        // Events already recorded by earlier tests; the checks below use offsets from this count.
        int posted = AppTestSupport.server().recorded("events").size();
        // The start stored "StartUp"; 48 more stay in the database.
        for (int i = 1; i <= 48; i++) {
            EventLog.getInstance().saveEvent("ArticleView", String.valueOf(i));
        }
        // 49 rows, the start's event plus 48. Nothing has been posted yet, so no batch goes out
        // below 50.
        assertEquals(49, BaseDbWrapper.count(app, EventLogContent.EventLogInfo.CONTENT_URI));
        assertEquals(posted, AppTestSupport.server().recorded("events").size());

        // The 50th sends the 50 oldest; the rows whose ids the server answers are deleted.
        EventLog.getInstance().saveEvent("AdClient", "7");
        // Rows are deleted only when the server answers with their ids, so a count of 0 means the
        // batch was acknowledged.
        AppTestSupport.waitFor(() -> BaseDbWrapper.count(app, EventLogContent.EventLogInfo.CONTENT_URI) == 0, 10000);
        List<JsonObject> events = AppTestSupport.server().recorded("events");
        assertEquals(posted + 50, events.size());
        assertEquals("StartUp", events.get(posted).get("eventName").getAsString());
        assertEquals("ArticleView", events.get(posted + 1).get("eventName").getAsString());
        assertEquals("1", events.get(posted + 1).get("param").getAsString());
        assertEquals("AdClient", events.get(posted + 49).get("eventName").getAsString());
    }

    @Test
    public void eventsSavedWhileABatchIsPostedAreEachPostedOnce() {
        Application app = RuntimeEnvironment.getApplication();
        int posted = AppTestSupport.server().recorded("events").size();
        // With "StartUp", 100 events: two batches of 50, the second saved while the first is on its way.
        for (int i = 1; i <= 99; i++) {
            EventLog.getInstance().saveEvent("ArticleView", String.valueOf(i));
        }
        AppTestSupport.waitFor(() -> BaseDbWrapper.count(app, EventLogContent.EventLogInfo.CONTENT_URI) == 0, 10000);
        assertEquals(posted + 100, AppTestSupport.server().recorded("events").size());
    }

    @Test
    @Config(application = LoggedInApp.class)
    public void startWithStoredTokenAddsLoginPoints() {
        List<Message> points = pointsRepliesUntilAnotherRequestAnswers();
        // LoggedInApp starts with a stored token: exactly one points reply with arg1 1, and a
        // recorded points post of type 2 for user 1.
        assertEquals(1, points.size());
        assertEquals(1, points.get(0).arg1);
        JsonObject added = last(AppTestSupport.server().recorded("points"));
        assertEquals(2, added.get("type").getAsInt());
        assertEquals(1, added.get("UserId").getAsLong());
    }

    @Test
    public void startWithoutTokenPostsNoPoints() {
        // The default app has no token, so no points reply comes before the app-version answer.
        assertTrue(pointsRepliesUntilAnotherRequestAnswers().isEmpty());
    }

    @Test
    @Config(application = MciLogApp.class)
    public void uncaughtExceptionIsWrittenToTheMciLogFile() throws Exception {
        // Cleared because the static list may still hold exceptions from an earlier MciLogApp
        // start.
        MciLogApp.platformHandled.clear();
        IllegalStateException crash = new IllegalStateException("page index out of range",
                new ArithmeticException("divide by zero"));
        // Thrown on its own thread so it reaches the default uncaught handler instead of failing
        // the test; join() waits until the handler has returned.
        Thread t = new Thread(() -> {
            throw crash;
        }, "reader");
        t.start();
        t.join();

        // Without an SD card the log is in the app's own data folder.
        File log = new File(Common.MCI_LOG_DIR + Common.MCI_LOG_NAME);
        assertEquals(new File(RuntimeEnvironment.getApplication().getFilesDir(), ".MagazinePhone/" + Common.MCI_LOG_NAME), log);
        assertTrue(log.getPath(), log.isFile());
        String text = new String(Files.readAllBytes(log.toPath()), StandardCharsets.UTF_8);
        assertTrue(text, text.contains("crash { \npage index out of range  page index out of range"));
        assertTrue(text, text.contains("ExceptionName:java.lang.IllegalStateException"));
        // The exception was created in this test method, so the stack trace written to the log
        // names it.
        assertTrue(text, text.contains(getClass().getName() + "#uncaughtExceptionIsWrittenToTheMciLogFile("));
        // The file must begin with a timestamp such as 2000-01-31 12:00:00 and a space; (?s) lets
        // .* match across lines.
        assertTrue(text, text.matches("(?s)\\d{4}-\\d\\d-\\d\\d \\d\\d:\\d\\d:\\d\\d .*"));
        // The platform's handler still gets the exception after the log is written.
        assertEquals(1, MciLogApp.platformHandled.size());
        // Identity, not equality: the handler received the very object that was thrown.
        assertTrue(MciLogApp.platformHandled.get(0) == crash);
    }

    /**
     * Every reply reaches every listener, in the order the single RPC thread sent the requests: the points replies
     * (code 111) seen before the answer to a request sent now are those of requests the start sent.
     */
    private static List<Message> pointsRepliesUntilAnotherRequestAnswers() {
        DataEngineContext engine = DataEngineContext.getInstance(RuntimeEnvironment.getApplication());
        List<Message> points = new ArrayList<Message>();
        // A one-element array so the lambda can set the flag.
        boolean[] answered = {false};
        // Every reply reaches this listener. Messages with what 111 are copied with
        // Message.obtain, because a delivered Message can be reused after dispatch.
        engine.registerReceiver(BackgroundJobsTest.class, msg -> {
            if (msg.what == 111) {
                points.add(Message.obtain(msg));
            }
            // Any reply other than 111 ends the wait; the expected one is the answer to
            // requestAppVersion.
            answered[0] |= msg.what != 111;
        });
        // Sent now, after the start's requests on the same RPC thread, so its answer comes after
        // theirs.
        engine.requestAppVersion();
        AppTestSupport.waitFor(() -> answered[0], 10000);
        engine.unregisterReceiver(BackgroundJobsTest.class);
        return points;
    }

    private static JsonObject last(List<JsonObject> list) {
        return list.get(list.size() - 1);
    }

    /** Logs in on the server as the login screen did, and returns the token it issued. */
    static String login(Application app, String userName, String password) {
        // Makes sure the server is running, since this also runs from an Application's onCreate
        // before any @Before method.
        AppTestSupport.server();
        try {
            // The same host the app uses. The login POSTs a JSON body of userName and password.
            HttpURLConnection c = (HttpURLConnection) new URL(Common.getHost(app) + "/user/login").openConnection();
            c.setRequestMethod("POST");
            c.setDoOutput(true);
            c.setRequestProperty("Content-Type", "application/json");
            JsonObject body = new JsonObject();
            body.addProperty("userName", userName);
            body.addProperty("password", password);
            try (OutputStream out = c.getOutputStream()) {
                out.write(body.toString().getBytes(StandardCharsets.UTF_8));
            }
            String reply = new String(c.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
            // The token is read from result.Token. Any I/O or parse failure becomes an
            // IllegalStateException, which also stops a LoggedInApp start.
            return JsonParser.parseString(reply).getAsJsonObject().getAsJsonObject("result").get("Token").getAsString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }
}
