/*
 * Shared helpers for the Robolectric job tests: one process-wide stub server held in sServer, a
 * main-looper pump that waits for asynchronous answers, scripted touch gestures, and screens
 * brought to their first settled state. server(), stopServer() and serverWith() are synchronized
 * and all read or replace the same sServer. A test that calls serverWith() or stopServer()
 * therefore leaves the changed server in place for later callers until stopServer() and then
 * server() are called. Every waiting helper drives the main looper itself, because replies posted
 * from background threads only run when that looper is idled.
 */
package com.nortetec.worldscreen.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;

import com.nordavex.mixobserver.MixPlayerApplication;
import com.nordavex.mixobserver.download.DownloadManager;
import com.nortetec.worldscreen.phone.engine.DataEngineContext;
import com.nortetec.worldscreen.phone.engine.EventLog;
import com.nortetec.worldscreen.phone.engine.RequestManager;

import java.io.File;
import java.io.IOException;
import java.lang.reflect.Field;
import java.nio.file.Files;
import java.time.Duration;
import java.util.function.BooleanSupplier;

import org.robolectric.Robolectric;
import org.robolectric.shadows.ShadowApplication;

import stubserver.StubServer;

/** What the job tests share: the stub server on the port the app's host setting names, and waiting for answers. */
public final class AppTestSupport {

    /**
     * Null means no server is running; only server() and serverWith() set it, and only
     * stopServer() clears it.
     */
    private static StubServer sServer;

    private AppTestSupport() {
    }

    /** The stub server on 127.0.0.1:18080 (R.string.server_host), started once for the test run. */
    public static synchronized StubServer server() {
        // Lazy start: the first call in the run starts the server and later calls return the same
        // instance. Recorded requests therefore pile up across tests, which is why the tests below
        // take a count before acting and compare against it.
        if (sServer == null) {
            try {
                sServer = StubServer.start(StubServer.DEFAULT_PORT, new File("stubs/server/data"));
            } catch (IOException e) {
                // A failure to start is rethrown unchecked so @Before methods and
                // Application.onCreate can call this without a throws clause.
                throw new IllegalStateException(e);
            }
        }
        return sServer;
    }

    /** Stops the stub server, as when the network fails; the next server() call starts it again. */
    public static synchronized void stopServer() {
        if (sServer != null) {
            sServer.stop();
            sServer = null;
        }
    }

    /** The stub server restarted on its port with its data but one file; stopServer() then server() bring back the usual one. */
    public static synchronized StubServer serverWith(String file, String content) {
        // Stopping first frees the port, because the replacement binds to the same DEFAULT_PORT.
        stopServer();
        try {
            // Each call makes a new temporary folder. Every data file except the replaced one is a
            // symbolic link to the usual file, so the server serves the same contents for those.
            File dir = Files.createTempDirectory("stubdata").toFile();
            for (File f : new File("stubs/server/data").getAbsoluteFile().listFiles()) {
                if (!f.getName().equals(file)) {
                    Files.createSymbolicLink(new File(dir, f.getName()).toPath(), f.toPath());
                }
            }
            // Written after the links so the replaced file is the only real file in the folder;
            // Files.writeString encodes the content as UTF-8.
            Files.writeString(new File(dir, file).toPath(), content);
            sServer = StubServer.start(StubServer.DEFAULT_PORT, dir);
        } catch (IOException e) {
            throw new IllegalStateException(e);
        }
        return sServer;
    }

    /** Logs in through LoginActivity as a user does, and returns once the screen has closed. */
    public static void logIn(String email, String password) {
        // setup() takes the activity through create, start and resume, so the fields and the
        // button exist before they are filled and clicked.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText(email);
        ((EditText) login.findViewById(R.id.psw)).setText(password);
        login.findViewById(R.id.login).performClick();
        // Returns only once the activity has called finish(); if that hasn't happened within 10 s,
        // waitFor's AssertionError fails the test.
        waitFor(login::isFinishing, 10000);
    }

    /** Runs the main looper until the condition holds (background threads answer through it). */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        // The deadline uses the wall clock, not the looper's clock, because idle() runs due tasks
        // without advancing Robolectric's clock while background threads run in real time.
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            // Idling before each check runs work already posted to the main thread, such as
            // replies from background threads. A condition that already holds returns at once
            // without sleeping.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            // The deadline is checked after the condition, so one last check is made after it
            // passes. A timeoutMs of 5000 allows roughly 250 rounds of 20 ms sleeps.
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                // A short sleep lets background threads make progress between pumps instead of
                // spinning.
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // An interrupt becomes a test failure rather than being swallowed.
                throw new AssertionError(e);
            }
        }
    }

    /**
     * The app in a new process. Robolectric makes a new Application for each test but keeps the engine's process-wide
     * singletons of earlier tests (holding an earlier test's context): drop them, as a new process has none.
     */
    public static class FreshProcessApp extends MixPlayerApplication {
        @Override
        public void onCreate() {
            // The static sInstance field of each of these classes is set to null before
            // super.onCreate() runs, so the app's own start-up sees none of an earlier test's
            // instances.
            for (Class<?> c : new Class<?>[] {DataEngineContext.class, RequestManager.class, EventLog.class,
                    DownloadManager.class}) {
                try {
                    // getDeclaredField finds the field even if it is private, and set(null, null)
                    // needs it to be static. A missing field or a failed access stops the start
                    // instead of leaving a stale instance.
                    Field f = c.getDeclaredField("sInstance");
                    f.setAccessible(true);
                    f.set(null, null);
                } catch (ReflectiveOperationException e) {
                    throw new IllegalStateException(e);
                }
            }
            super.onCreate();
        }
    }

    /** A finger pulling across the list from one height to another, then 300 ms pass. */
    public static void pull(View view, float fromY, float toY) {
        // The horizontal centre of the view; only Y changes during the pull.
        float x = view.getWidth() / 2f;
        // All events share this down time. Event times step by 10 ms, and the up comes at 120 ms.
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, fromY, 0));
        for (int i = 1; i <= 10; i++) {
            // Ten evenly spaced moves. Pulling a 1000 px tall view from 900 to 100 gives moves at
            // 820, 740 and so on down to 100.
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, fromY + (toY - fromY) * i / 10, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, toY, 0));
        // idleFor advances the looper clock by 300 ms, so delayed work posted while the gesture
        // was handled gets to run.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
    }

    /** A finger dragged across the view from one fraction of its width to another, then 1 s passes. */
    public static void drag(View view, float fromX, float toX) {
        // Falls back to a width of 320 and a y of 200 when the view hasn't been laid out, so fromX
        // and toX still map to points. Dragging an unmeasured view from 0.8 to 0.2 goes from x 256
        // through 217.6 and so on to x 64.
        float w = view.getWidth() > 0 ? view.getWidth() : 320;
        float y = view.getHeight() > 0 ? view.getHeight() / 2f : 200;
        long t = SystemClock.uptimeMillis();
        view.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, w * fromX, y, 0));
        for (int i = 1; i <= 5; i++) {
            float x = w * (fromX + (toX - fromX) * i / 5);
            view.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y, 0));
        }
        view.dispatchTouchEvent(MotionEvent.obtain(t, t + 60, MotionEvent.ACTION_UP, w * toX, y, 0));
        // One second of looper time lets delayed work started by the drag finish before the caller
        // checks the result.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(1));
    }

    /**
     * The home screen as a user first sees it: MainActivity once its first news refresh (200 ms after it shows) has
     * been answered. (That refresh cancels request id 0, which in a test's new process could be the user's next one.)
     */
    public static org.robolectric.android.controller.ActivityController<MainActivity> home() {
        org.robolectric.android.controller.ActivityController<MainActivity> home =
                Robolectric.buildActivity(MainActivity.class).setup();
        // Moves the looper clock past the 200 ms delay so the first refresh has started before the
        // wait begins.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(300));
        View news = home.get().findViewById(R.id.fragment_news_list);
        // The news list view is cast to PullToRefreshBase. The wait ends when it is no longer
        // refreshing, or fails after 10 s.
        waitFor(() -> !((com.handmark.pulltorefresh.library.PullToRefreshBase<?>) news).isRefreshing(), 10000);
        return home;
    }

    /** The next activity the app started, or null. */
    public static Intent nextStarted(Activity from) {
        // Robolectric's getNextStartedActivity removes the start it returns, so a second call
        // gives the start after it, or null when none is left.
        return shadowOf(from).getNextStartedActivity();
    }
}
