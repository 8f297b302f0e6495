/*
 * Robolectric tests of the version check that the news screen (MainActivity) runs, against the
 * stub server, whose package is version 1.1. Each test builds the screen and waits with idleUntil
 * for a dialog, because none exists when setup() returns. It then reads the dialog's texts through
 * texts and collect, clicks a button found by find, and checks the AppUpgradeService intent, the
 * saved package and the install intent. setUp resets the static Common.isShowAppVersionDialog so
 * that every test starts like a new process. Tests that serve a changed site.json or stop the
 * server call AppTestSupport.server() again in finally, so later tests get the default data.
 */
package com.nortetec.worldscreen.phone;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Dialog;
import android.content.Intent;
import android.net.Uri;
import android.view.View;
import android.view.ViewGroup;
import android.widget.TextView;

import com.nordavex.mixobserver.GlobalSettingParameter;
import com.nordavex.mixobserver.util.AppUpgradeService;
import com.nortetec.worldscreen.phone.common.Common;

import java.io.File;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 5: the update check the news screen makes once per process; the stub server offers version 1.1. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.FreshProcessApp.class)
public class UpdateCheckJobTest {

    /**
     * The shadow of this application records started services and activities, and each
     * getNextStarted call takes the oldest one not yet read.
     */
    private final Application app = RuntimeEnvironment.getApplication();

    @Before
    public void setUp() {
        AppTestSupport.server();
        // A new process: the flag is static, and the app clears it only when the user leaves.
        Common.isShowAppVersionDialog = false;
    }

    @Test
    public void newerVersionAsksOnceAndUpgradeDownloadsAndInstalls() throws IOException {
        MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
        // The check finishes some time after setup(), so reading getLatestDialog at once could
        // give null.
        NewsJobTest.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
        Dialog dialog = ShadowDialog.getLatestDialog();
        // The order is collect's depth-first walk: title, then the message, built as the label,
        // the version 1.1, a newline and site.json's Message, then the two buttons.
        assertEquals(Arrays.asList("版本更新", "新版本：1.1\n修正了若干问题", "以后再说", "立即更新"), texts(dialog));

        find(dialog, "立即更新").performClick();
        assertFalse(dialog.isShowing());
        // A non-forced update leaves the news screen open; in the forced test the same kind of
        // click finishes it.
        assertFalse(main.isFinishing());
        Intent start = shadowOf(app).getNextStartedService();
        assertEquals(AppUpgradeService.class.getName(), start.getComponent().getClassName());
        assertEquals("1.1", start.getStringExtra("version_name"));
        // The default of true makes this fail when the extra is missing, not only when it is true.
        assertFalse(start.getBooleanExtra("force_update", true));

        // Robolectric only records startService, so the service is built and started by hand from
        // the captured intent.
        AppUpgradeService service = Robolectric.buildService(AppUpgradeService.class, start).create().startCommand(0, 1).get();
        // The package is expected in the download folder as WorldScreenPhone_ plus the version
        // name plus .apk, here WorldScreenPhone_1.1.apk.
        File apk = new File(GlobalSettingParameter.APP_DOWNLOAD_PATH, "WorldScreenPhone_1.1.apk");
        NewsJobTest.idleUntil(() -> shadowOf(service).isStoppedBySelf());
        // Byte equality with the served file shows the whole body was saved; the relative path
        // needs the tests to run from the folder that holds stubs/.
        assertArrayEquals(Files.readAllBytes(Paths.get("stubs/server/data/app/worldscreen.apk")), Files.readAllBytes(apk.toPath()));
        Intent install = shadowOf(app).getNextStartedActivity();
        assertEquals(Intent.ACTION_VIEW, install.getAction());
        assertEquals(Uri.fromFile(apk), install.getData());
        assertEquals("application/vnd.android.package-archive", install.getType());

        // Once per process: the next news screen does not ask again.
        int shown = ShadowDialog.getShownDialogs().size();
        // Counting shown dialogs before and after tells a new dialog apart from the one already on
        // record, which getLatestDialog would still return.
        Robolectric.buildActivity(MainActivity.class).setup();
        // There is no event to wait for here, so a fixed 3000 ms gives a second check time to show
        // a dialog if it were going to.
        NewsJobTest.idle(3000);
        assertEquals(shown, ShadowDialog.getShownDialogs().size());
    }

    @Test
    public void forcedUpdateOffersOnlyOkAndClosesScreens() throws IOException {
        String site = new String(Files.readAllBytes(Paths.get("stubs/server/data/site.json")), "UTF-8");
        // The replace needs the exact text "Force": 0 in site.json; if the spacing differs nothing
        // changes, the dialog keeps two buttons and the first assertion fails.
        AppTestSupport.serverWith("site.json", site.replace("\"Force\": 0", "\"Force\": 1"));
        try {
            MainActivity main = Robolectric.buildActivity(MainActivity.class).setup().get();
            NewsJobTest.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
            Dialog dialog = ShadowDialog.getLatestDialog();
            assertEquals(Arrays.asList("版本更新", "新版本：1.1\n修正了若干问题", "确定"), texts(dialog));
            // A dialog that is not cancelable cannot be dismissed with BACK, so OK is the only way
            // out.
            assertFalse(shadowOf(dialog).isCancelable());

            find(dialog, "确定").performClick();
            // Here the default is false, so a missing extra fails the assertion.
            assertTrue(shadowOf(app).getNextStartedService().getBooleanExtra("force_update", false));
            assertTrue(main.isFinishing());
        } finally {
            // Runs even when an assertion fails, so the forced flag never reaches later tests.
            AppTestSupport.stopServer();
            AppTestSupport.server();
        }
    }

    @Test
    public void newerVersionWithoutMessageStillAsks() throws IOException {
        String site = new String(Files.readAllBytes(Paths.get("stubs/server/data/site.json")), "UTF-8");
        // The Message line is removed with its trailing comma so the JSON stays valid; the message
        // text then ends right after the newline, as asserted below.
        AppTestSupport.serverWith("site.json", site.replace("\"Message\": \"修正了若干问题\",", ""));
        try {
            Robolectric.buildActivity(MainActivity.class).setup();
            NewsJobTest.idleUntil(() -> ShadowDialog.getLatestDialog() != null);
            assertEquals(Arrays.asList("版本更新", "新版本：1.1\n", "以后再说", "立即更新"), texts(ShadowDialog.getLatestDialog()));
        } finally {
            AppTestSupport.stopServer();
            AppTestSupport.server();
        }
    }

    @Test
    public void latestVersionShowsNoDialogAndFailedDownloadSaysSo() {
        // Making the installed versionName equal the offered 1.1 leaves no newer version, so no
        // dialog should appear.
        shadowOf(app.getPackageManager()).getInternalMutablePackageInfo(app.getPackageName()).versionName = "1.1";
        Robolectric.buildActivity(MainActivity.class).setup();
        // The check sets this flag even when it shows no dialog, so waiting on it rather than on a
        // dialog tells when the check has run.
        NewsJobTest.idleUntil(() -> Common.isShowAppVersionDialog);
        // A further 500 ms gives a late dialog time to appear before the check that none did.
        NewsJobTest.idle(500);
        assertNull(ShadowDialog.getLatestDialog());

        // The download fails while the server is unreachable: a toast, no package, the service stops.
        AppTestSupport.stopServer();
        try {
            // The service is started directly, as the dialog would start it; force_update is left
            // out.
            Intent start = new Intent(app, AppUpgradeService.class).putExtra("version_name", "1.2");
            AppUpgradeService service = Robolectric.buildService(AppUpgradeService.class, start).create().startCommand(0, 1).get();
            NewsJobTest.idleUntil(() -> shadowOf(service).isStoppedBySelf());
            assertEquals("新版本下载失败", ShadowToast.getTextOfLatestToast());
            // After the failed download no package file remains under the version's name.
            assertFalse(new File(GlobalSettingParameter.APP_DOWNLOAD_PATH, "WorldScreenPhone_1.2.apk").exists());
            assertNull(shadowOf(app).getNextStartedActivity());
        } finally {
            // Only server() is called because the server was already stopped above.
            AppTestSupport.server();
        }
    }

    /** The texts of the dialog: title, message and buttons. */
    static List<String> texts(Dialog dialog) {
        List<String> out = new ArrayList<String>();
        // Starting at the decor view includes the window's title and buttons, not only the content
        // view.
        collect(dialog.getWindow().getDecorView(), out);
        return out;
    }

    /**
     * Pre-order walk: a view's own text comes before its children's, so the list follows the tree.
     * Buttons count because Button extends TextView, and a TextView without text adds an empty
     * entry that the asserted lists would have to include.
     */
    private static void collect(View v, List<String> out) {
        if (v instanceof TextView) {
            out.add(((TextView) v).getText().toString());
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                collect(((ViewGroup) v).getChildAt(i), out);
            }
        }
    }

    /**
     * findViewsWithText matches text that contains the search, ignoring case, so a longer label
     * holding the same words can match; the first match wins, and when nothing matches get(0)
     * throws IndexOutOfBoundsException.
     */
    static View find(Dialog dialog, String text) {
        ArrayList<View> found = new ArrayList<View>();
        dialog.getWindow().getDecorView().findViewsWithText(found, text, View.FIND_VIEWS_WITH_TEXT);
        return found.get(0);
    }
}
