/*
 * Robolectric tests of the rules that a magazine issue download rests on: the state reset run at
 * start, the Wi-Fi-only prompt on mobile data, a book folder that has gone missing, a cached zip
 * that only matches in size, and resuming a half-written zip whether intact or damaged. The tests
 * borrow MagazineJobsTest's helpers and share its static opened list and service controller, so
 * tearDown must call closeAll before the next test. A download only begins when deliverDownloads
 * hands the app's start requests to the service. Each test therefore taps, delivers, and then
 * polls the stored state until it settles.
 */
package com.nortetec.worldscreen.phone;

import static com.nortetec.worldscreen.phone.MagazineJobsTest.ISSUE_2;
import static com.nortetec.worldscreen.phone.MagazineJobsTest.ISSUE_3;
import static com.nortetec.worldscreen.phone.MagazineJobsTest.app;
import static com.nortetec.worldscreen.phone.MagazineJobsTest.bookDir;
import static com.nortetec.worldscreen.phone.MagazineJobsTest.cellText;
import static com.nortetec.worldscreen.phone.MagazineJobsTest.cellView;
import static com.nortetec.worldscreen.phone.MagazineJobsTest.deliverDownloads;
import static com.nortetec.worldscreen.phone.MagazineJobsTest.downloadNewestIssue;
import static com.nortetec.worldscreen.phone.MagazineJobsTest.downloadService;
import static com.nortetec.worldscreen.phone.MagazineJobsTest.onWifi;
import static com.nortetec.worldscreen.phone.MagazineJobsTest.open;
import static com.nortetec.worldscreen.phone.MagazineJobsTest.openMagazineTab;
import static com.nortetec.worldscreen.phone.MagazineJobsTest.row;
import static com.nortetec.worldscreen.phone.MagazineJobsTest.state;
import static com.nortetec.worldscreen.phone.MagazineJobsTest.tapCell;
import static com.nortetec.worldscreen.phone.MagazineJobsTest.until;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.app.Dialog;
import android.database.Cursor;
import android.view.View;
import android.view.ViewGroup;
import android.widget.GridView;
import android.widget.TextView;

import com.nordavex.mixobserver.util.Util;
import com.nortetec.worldscreen.phone.engine.DataEngineContext;
import com.nortetec.worldscreen.phone.engine.database.DatabaseManager;
import com.nortetec.worldscreen.phone.engine.database.MagazineDbWarpper;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.URL;
import java.util.Arrays;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** The rules the magazine download rests on (issue 13). */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.FreshProcessApp.class)
public class MagazineDownloadRulesTest {

    @Before
    public void setUp() {
        // Same preparation as MagazineJobsTest.setUp, so both classes start each test from the
        // same server setup.
        AppTestSupport.server();
    }

    @After
    public void tearDown() {
        // closeAll clears the shared static list and service; without it, destroyed controllers
        // and a stale service would carry into the next test.
        MagazineJobsTest.closeAll();
    }

    @Test
    public void downloadStatesResetAtStart() {
        // Stores one row for each state 0 to 11, with ItemId 100 + s, so state(100 + s) reads back
        // what became of state s.
        for (int s = 0; s <= 11; s++) {
            MagazineDbWarpper m = new MagazineDbWarpper();
            m.ItemId = 100 + s;
            m.state = s;
            m.save(app());
        }
        // what the application does at start: downloads cut off by the last exit show as paused or failed
        DatabaseManager.updateMagazineState(app());
        // Expected value indexed by the stored state: a row saved as 1 or 2 reads back as 3, 6 as
        // 7, and 9 or 11 as 10, while 0, 3, 4, 5, 7, 8 and 10 stay as they were.
        int[] expected = {0, 3, 3, 3, 4, 5, 7, 7, 8, 10, 10, 10};
        for (int s = 0; s <= 11; s++) {
            assertEquals("state " + s, expected[s], state(100 + s));
        }
    }

    @Test
    public void wifiOnlyDownloadAsksOnMobileUntilTurnedOff() {
        // Robolectric's network is mobile; the Wi-Fi-only setting is on by default
        downloadService();
        // Three issues must show before the tap; cell 0 is ISSUE_3, the newest.
        GridView grid = openMagazineTab(3).getRefreshableView();
        tapCell(grid, 0);
        // On mobile data with the setting on, the tap opens a prompt instead of queueing a
        // download.
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertTrue(dialog.isShowing());
        assertTrue(hasText(dialog.getWindow().getDecorView(), app().getString(R.string.setting_gprs_tip_content)));
        // Confirming the prompt still starts nothing: no request reaches the service and the row
        // stays at 0.
        click(dialog, app().getString(R.string.alert_dialog_ok));
        assertEquals(0, deliverDownloads());
        assertEquals(0, state(ISSUE_3));

        // turned off in the settings (with its confirmation), the same tap downloads on mobile
        SettingActivity settings = open(Robolectric.buildActivity(SettingActivity.class));
        // Turning the switch off asks for confirmation, and that confirmation is the latest
        // dialog.
        settings.findViewById(R.id.setting_wifi_download_switch).performClick();
        click(ShadowDialog.getLatestDialog(), app().getString(R.string.confirm_close));
        // The grid from the main screen is still attached, so the same cell is tapped again, and
        // this time exactly one request is delivered.
        tapCell(grid, 0);
        assertEquals(1, deliverDownloads());
        // The download and unzip finish off the main thread, while until keeps the looper
        // advancing for up to 15 s.
        until(() -> state(ISSUE_3) == 8, 15000);
    }

    @Test
    public void missingBookIsReportedNotFoundAndDownloadedAgain() {
        // Leaves ISSUE_3 fully downloaded at state 8, with MainActivity as the first entry in
        // opened.
        GridView grid = downloadNewestIssue();
        MainActivity main = (MainActivity) MagazineJobsTest.opened.get(0).get();
        // Waits for the grid adapter's cursor, not only the database, to show 8, so the tap below
        // takes the downloaded-book path.
        until(() -> new MagazineDbWarpper().restore((Cursor) grid.getAdapter().getItem(0)).state == 8, 5000);
        File book = bookDir(ISSUE_3);
        // Removes the unzipped book while the row still says 8.
        Util.delFolder(book.getPath());

        tapCell(grid, 0);
        // With no book on disk, the tap shows a toast, starts no reader and drops the row to 5,
        // which the cell shows with its paused label.
        assertEquals(app().getString(R.string.magazine_not_find), ShadowToast.getTextOfLatestToast());
        assertNull(AppTestSupport.nextStarted(main));
        assertEquals(5, state(ISSUE_3));
        until(() -> "已暂停".equals(cellText(grid, 0, R.id.magazine_issue)), 5000);

        // A second tap on the paused cell queues a new download, which recreates the book folder
        // with its MIX.xml.
        tapCell(grid, 0);
        assertEquals(1, deliverDownloads());
        until(() -> state(ISSUE_3) == 8, 15000);
        assertTrue(new File(book, "MIX.xml").isFile());
    }

    @Test
    public void zipWithWrongMd5IsDownloadedAgain() throws IOException {
        onWifi();
        downloadService();
        GridView grid = openMagazineTab(3).getRefreshableView();
        // a stale package of the same size lies where the issue's zip goes
        MagazineDbWarpper m = row(ISSUE_3);
        // Built by hand to match where the app keeps magazine 36, item 3603, the same layout that
        // resumeHalfDownloadedZip sets for 3602.
        File zip = new File(app().getFilesDir(), "FormalCache/36/3603/36_3603.zip");
        // OnlineMixLength sizes the stale file, so a size check alone cannot tell it from the real
        // package, and it is filled with 'x' so its bytes differ.
        byte[] stale = new byte[(int) m.OnlineMixLength];
        Arrays.fill(stale, (byte) 'x');
        write(zip, stale);

        tapCell(grid, 0);
        assertEquals(1, deliverDownloads());
        // Stops on either done (8) or failure (7), so a failure ends the wait at once and is
        // reported by the assert below rather than as a timeout.
        until(() -> state(ISSUE_3) == 8 || state(ISSUE_3) == 7, 15000);
        assertEquals(8, state(ISSUE_3));
        // pages/1_1.jpg exists only if the real zip was fetched and unzipped.
        assertTrue(new File(bookDir(ISSUE_3), "pages/1_1.jpg").isFile());
    }

    @Test
    public void pausedZipResumesFromItsPart() throws IOException {
        // Ends at 8 with a page on disk, so the download resumed from the intact half completed.
        resumeHalfDownloadedZip(false);
        assertEquals(8, state(ISSUE_2));
        assertTrue(new File(bookDir(ISSUE_2), "pages/1_2.jpg").isFile());
    }

    @Test
    public void damagedZipEndsInTheFailureState() throws IOException {
        // With the zip's first four bytes overwritten, the resumed download ends at 7 and leaves
        // no MIX.xml.
        resumeHalfDownloadedZip(true);
        assertEquals(7, state(ISSUE_2));
        assertFalse(new File(bookDir(ISSUE_2), "MIX.xml").isFile());
    }

    /** Resumes issue 2 from the half of its zip that a paused download left, its first bytes damaged or not. */
    private static void resumeHalfDownloadedZip(boolean damaged) throws IOException {
        onWifi();
        downloadService();
        // Fetching the three issues into the database makes row(ISSUE_2) exist.
        openMagazineTab(3);
        // what a download cut off half-way leaves: state 3, the bytes so far and their count
        MagazineDbWarpper m = row(ISSUE_2);
        byte[] whole;
        // Reads the real zip from its online path, so the part written below is a true prefix of
        // it.
        try (InputStream in = new URL(m.OnlineMixPath).openStream()) {
            whole = in.readAllBytes();
        }
        // Sets the fields as a download cut off half-way leaves them: for example, a 1000-byte zip
        // gives a 500-byte part, downloadSize 500 and progress 50.
        m.state = 3;
        m.folder = "FormalCache/36/3602";
        m.path = app().getFilesDir().getPath() + "/";
        // path ends in '/', so path + folder + the name gives <files
        // dir>/FormalCache/36/3602/36_3602.zip.
        m.fileName = m.path + m.folder + "/36_3602.zip";
        m.downloadSize = whole.length / 2;
        m.downloadProgress = 50;
        byte[] part = Arrays.copyOf(whole, whole.length / 2);
        if (damaged) {
            // Overwrites bytes 0 to 3, the start of the zip, and leaves its length unchanged.
            Arrays.fill(part, 0, 4, (byte) 'x');
        }
        write(new File(m.fileName), part);
        // Writes the edited row back so the shelf and the service both read the half-done state.
        DataEngineContext.getInstance(app()).updateMagazineInfo(m);

        MyMagazineActivity shelf = open(Robolectric.buildActivity(MyMagazineActivity.class));
        GridView cells = (GridView) shelf.findViewById(R.id.gridview);
        until(() -> cells.getCount() == 1, 5000);
        // The shelf lists only the started issue and marks it paused; its download button resumes
        // it.
        assertEquals("已暂停", cellText(cells, 0, R.id.magazine_download_state));
        cellView(cells, 0).findViewById(R.id.magazine_download_button).performClick();
        assertEquals(1, deliverDownloads());
        // Returns on 8 (done), 7 (failed) or 3 (paused again), so each caller asserts which of
        // them it got.
        until(() -> state(ISSUE_2) == 8 || state(ISSUE_2) == 7 || state(ISSUE_2) == 3, 15000);
    }

    private static void write(File f, byte[] b) throws IOException {
        // Creates any missing folders, for example FormalCache/36/3603 under a fresh files dir.
        f.getParentFile().mkdirs();
        try (FileOutputStream out = new FileOutputStream(f)) {
            out.write(b);
        }
    }

    private static boolean hasText(View v, String text) {
        return find(v, text) != null;
    }

    /** Taps the dialog's button with this label. */
    private static void click(Dialog d, String label) {
        // Dialog buttons are TextViews, so find reaches them by label; if no view has the label,
        // find returns null and performClick throws, failing the test.
        find(d.getWindow().getDecorView(), label).performClick();
    }

    /**
     * Depth-first search of the view tree for the first TextView whose text equals text exactly;
     * returns null when none matches.
     */
    private static View find(View v, String text) {
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v;
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                View f = find(((ViewGroup) v).getChildAt(i), text);
                if (f != null) {
                    return f;
                }
            }
        }
        return null;
    }
}
