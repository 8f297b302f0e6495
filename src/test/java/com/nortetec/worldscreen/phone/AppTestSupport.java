package com.nortetec.worldscreen.phone;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Looper;

import java.io.File;
import java.io.IOException;
import java.util.function.BooleanSupplier;

import org.robolectric.shadows.ShadowApplication;

import stubserver.StubServer;

/** What the job tests share: the stub server on the port the app's host setting names, and waiting for answers. */
public final class AppTestSupport {

    private static StubServer sServer;

    private AppTestSupport() {
    }

    /** The stub server on 127.0.0.1:18080 (R.string.server_host), started once for the test run. */
    public static synchronized StubServer server() {
        if (sServer == null) {
            try {
                sServer = StubServer.start(StubServer.DEFAULT_PORT, new File("stubs/server/data"));
            } catch (IOException e) {
                throw new IllegalStateException(e);
            }
        }
        return sServer;
    }

    /** Runs the main looper until the condition holds (background threads answer through it). */
    public static void waitFor(BooleanSupplier condition, long timeoutMs) {
        long end = System.currentTimeMillis() + timeoutMs;
        while (true) {
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.getAsBoolean()) {
                return;
            }
            if (System.currentTimeMillis() > end) {
                throw new AssertionError("timed out waiting");
            }
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                throw new AssertionError(e);
            }
        }
    }

    /** The next activity the app started, or null. */
    public static Intent nextStarted(Activity from) {
        return shadowOf(from).getNextStartedActivity();
    }
}
