/*
 * Drives the home screen's side menu and its offline download under Robolectric, against the stub
 * server that setUp starts before each test. sideMenuEntries taps each menu row and uses started
 * to check which activity each row launches. Along the way it logs in through a real LoginActivity
 * and hands that screen's result back to the home screen by hand. offlineDownload and
 * offlineDownloadOfAnEmptyListEnds watch the download overlay appear and then go away, and cached
 * reads the image loader's disc cache to tell which pictures were fetched. setUp rebuilds the
 * image loader singleton, so each test reads a disc cache tied to its own application.
 */
package com.nortetec.worldscreen.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.os.Looper;
import android.view.View;
import android.widget.EditText;
import android.widget.ProgressBar;
import android.widget.TextView;

import com.nordavex.mixobserver.MixPlayerApplication;
import com.nortetec.worldscreen.phone.common.Common;
import com.nortetec.worldscreen.phone.engine.downloadservice.ListenNetStateService;
import com.nostra13.universalimageloader.core.ImageLoader;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 6 and 7: the side menu of the home screen and its offline download. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.FreshProcessApp.class)
public class MenuJobTest {

    /**
     * The picture names the download list is expected to fetch; cached turns each one into a
     * picture URL on the stub server.
     */
    private static final String[] PICTURES = {"red", "green", "blue"};

    @Before
    public void setUp() {
        AppTestSupport.server();
        // The image loader is a process singleton (a test artefact): point it at this test's cache folder, as a new
        // process does.
        ImageLoader.getInstance().destroy();
        // Calling init on a live loader keeps its old configuration, which is why destroy must
        // come first.
        MixPlayerApplication.initImageLoader(RuntimeEnvironment.getApplication());
    }

    /**
     * Returns the class name of the next intent the activity started; if nothing was started, the
     * null intent throws NullPointerException and the test fails.
     */
    private static String started(Activity from) {
        return AppTestSupport.nextStarted(from).getComponent().getClassName();
    }

    /**
     * True when the loader's disc cache holds a file for this picture's URL; the cache is keyed by
     * the URL, so it must match the app's request exactly.
     */
    private static boolean cached(String picture) {
        return ImageLoader.getInstance().getDiscCache().get("http://127.0.0.1:18080/pic/" + picture + ".jpg").exists();
    }

    /**
     * Sleeps in real time, not looper time, so background work gets wall-clock time to run; an
     * interrupt becomes an AssertionError so the test fails instead of carrying on.
     */
    private static void pause(long ms) {
        try {
            Thread.sleep(ms);
        } catch (InterruptedException e) {
            throw new AssertionError(e);
        }
    }

    @Test
    public void sideMenuEntries() throws Exception {
        ActivityController<MainActivity> home = AppTestSupport.home();
        MainActivity main = home.get();
        main.findViewById(R.id.btn_menu).performClick();
        // The menu button opens the sliding menu; every click below lands on rows inside it.
        assertTrue(main.getSlidingMenu().isMenuShowing());
        TextView name = (TextView) main.findViewById(R.id.user_name);
        assertEquals(main.getString(R.string.menufragment_login), name.getText().toString());
        // Drains every intent queued so far, stopping when nextStarted yields null, so the next
        // call returns only what the avatar tap starts.
        while (AppTestSupport.nextStarted(main) != null) {
        }

        // Logged out, the header opens the login screen; after logging in there it names the user and opens the
        // user center.
        main.findViewById(R.id.avatar).performClick();
        Intent toLogin = AppTestSupport.nextStarted(main);
        assertEquals(LoginActivity.class.getName(), toLogin.getComponent().getClassName());
        // The login screen runs for real from the intent main started, so its request goes to the
        // stub server.
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class, toLogin).setup().get();
        ((EditText) login.findViewById(R.id.email)).setText("demo@example.com");
        ((EditText) login.findViewById(R.id.psw)).setText("123456");
        login.findViewById(R.id.login).performClick();
        // Login finishes itself once the server answers; waitFor polls for that with 10000 as its
        // limit.
        AppTestSupport.waitFor(login::isFinishing, 10000);
        // Hands the login's own result code to main, as the system would on return; the header
        // name is read only after this.
        shadowOf(main).receiveResult(toLogin, shadowOf(login).getResultCode(), null);
        assertEquals("演示用户", name.getText().toString());
        main.findViewById(R.id.avatar).performClick();
        // Once logged in, the same avatar tap leads to the user center instead of the login
        // screen.
        assertEquals(UserCenterActivity.class.getName(), started(main));

        main.findViewById(R.id.activity_area).performClick();
        assertEquals(WebViewActivity.class.getName(), started(main));
        main.findViewById(R.id.my_magazine_area).performClick();
        assertEquals(MyMagazineActivity.class.getName(), started(main));
        main.findViewById(R.id.setting_area).performClick();
        assertEquals(SettingActivity.class.getName(), started(main));

        // Clear cache: the label shows the image cache's size, then 0 once cleared.
        File cacheDir = new File(Common.getBasePath() + Common.IMAGE_CACHE_DIR);
        cacheDir.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(cacheDir, "picture"))) {
            // 1024 * 1024 zero bytes make exactly 1048576 bytes, which the label shows as 1.00M
            // (1048576 / 1024 / 1024 = 1.00).
            out.write(new byte[1024 * 1024]);
        }
        // Pausing and resuming the home screen makes it read the cache size again; the label is
        // checked only after this.
        home.pause().resume();
        TextView size = (TextView) main.findViewById(R.id.clear_cache_value_tv);
        assertEquals("1.00M", size.getText().toString());
        main.findViewById(R.id.clear_cache_area).performClick();
        // Clearing shows a dialog while it works; the test waits for the dialog to close before it
        // reads the label again.
        assertTrue(ShadowDialog.getLatestDialog().isShowing());
        AppTestSupport.waitFor(() -> !ShadowDialog.getLatestDialog().isShowing(), 10000);
        assertEquals("0.00M", size.getText().toString());
        // list() would return null if the folder were gone, so this also shows the folder stays
        // and only its files go.
        assertEquals(0, cacheDir.list().length);
    }

    @Test
    public void offlineDownload() {
        MainActivity main = AppTestSupport.home().get();
        // The news list has put its pictures in the cache; start from an empty one.
        AppTestSupport.waitFor(() -> cached("red") && cached("green") && cached("blue"), 10000);
        // After this clear, any picture found in the cache can only have come from the offline
        // download.
        ImageLoader.getInstance().clearDiscCache();
        View overlay = main.findViewById(R.id.rl_downloading);
        ProgressBar progress = (ProgressBar) main.findViewById(R.id.progress);
        main.findViewById(R.id.btn_menu).performClick();
        main.findViewById(R.id.outline_download_area).performClick();
        // Starting the download closes the menu and shows the overlay at once, before any picture
        // arrives.
        assertFalse(main.getSlidingMenu().isMenuShowing());
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // The list (code 10) names three distinct pictures; all land in the image cache, then the overlay goes.
        AppTestSupport.waitFor(() -> overlay.getVisibility() != View.VISIBLE, 20000);
        // The progress maximum equals the number of pictures to fetch: three for the stub list.
        assertEquals(3, progress.getMax());
        for (String picture : PICTURES) {
            assertTrue(picture, cached(picture));
        }

        // Cancel, even when the list is already on its way: nothing more is fetched.
        ImageLoader.getInstance().clearDiscCache();
        main.findViewById(R.id.btn_menu).performClick();
        main.findViewById(R.id.outline_download_area).performClick();
        // One second of real time lets the list request get under way before the cancel.
        pause(1000);
        main.findViewById(R.id.btn_cancel).performClick();
        assertEquals(View.GONE, overlay.getVisibility());
        // Running queued main-thread work, sleeping, and running it again gives any callback the
        // cancelled download posted a chance to land; the overlay must still be gone and no
        // picture cached.
        shadowOf(Looper.getMainLooper()).idle();
        pause(1000);
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, overlay.getVisibility());
        for (String picture : PICTURES) {
            assertFalse(picture, cached(picture));
        }

        // Losing the network during a download: ListenNetStateService tells the home screen, which cancels.
        ServiceController<ListenNetStateService> net = Robolectric.buildService(ListenNetStateService.class).create();
        // This first broadcast goes out while the shadow still reports an active network, before
        // the download starts.
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        main.findViewById(R.id.btn_menu).performClick();
        main.findViewById(R.id.outline_download_area).performClick();
        assertEquals(View.VISIBLE, overlay.getVisibility());
        // With the active network info cleared, the shadow ConnectivityManager reports no
        // connection to anyone who asks after the next broadcast.
        shadowOf((ConnectivityManager) main.getSystemService(Context.CONNECTIVITY_SERVICE)).setActiveNetworkInfo(null);
        main.sendBroadcast(new Intent(ConnectivityManager.CONNECTIVITY_ACTION));
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(View.GONE, overlay.getVisibility());
        assertEquals(main.getString(R.string.check_network), ShadowToast.getTextOfLatestToast());
        net.destroy();
    }

    @Test
    public void offlineDownloadOfAnEmptyListEnds() {
        // The stub now serves an empty JSON array as the article list, so there is nothing to
        // fetch; the test passes only if the overlay still goes away.
        AppTestSupport.serverWith("articles.json", "[]");
        try {
            MainActivity main = AppTestSupport.home().get();
            View overlay = main.findViewById(R.id.rl_downloading);
            main.findViewById(R.id.btn_menu).performClick();
            main.findViewById(R.id.outline_download_area).performClick();
            assertEquals(View.VISIBLE, overlay.getVisibility());
            AppTestSupport.waitFor(() -> overlay.getVisibility() != View.VISIBLE, 10000);
        } finally {
            // The server is restarted with its default data even when an assertion above fails, so
            // later tests never see the empty list.
            AppTestSupport.stopServer();
            AppTestSupport.server();
        }
    }
}
