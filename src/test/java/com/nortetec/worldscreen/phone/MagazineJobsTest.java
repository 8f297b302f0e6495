/*
 * Robolectric tests and shared helpers for the magazine screens: the issue grid with
 * pull-to-refresh, downloading an issue, reading it, and the My Magazines shelf. The helpers play
 * the system's part. downloadService builds one DownloadService and registers its binder for
 * bindService, and deliverDownloads replays the app's startService intents into onStartCommand, so
 * no download runs until a test calls it. Every screen opened through open, and the service, are
 * held in static fields that MagazineDownloadRulesTest shares, and closeAll tears them down. Tests
 * read results back from the content provider through row and state, while until keeps the main
 * looper running so posted work and animations complete.
 */
package com.nortetec.worldscreen.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.ComponentName;
import android.content.Intent;
import android.database.Cursor;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.Looper;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.widget.GridView;
import android.widget.TextView;

import com.handmark.pulltorefresh.library.PullToRefreshBase;
import com.handmark.pulltorefresh.library.PullToRefreshGridView;
import com.nordavex.mixobserver.activity.MagazineContentPageActivity;
import com.nordavex.mixobserver.activity.SPenLauncherActivity;
import com.nordavex.mixobserver.download.DownloadManager;
import com.nortetec.worldscreen.phone.engine.database.MagazineDbWarpper;
import com.nortetec.worldscreen.phone.engine.downloadservice.DownloadService;
import com.nortetec.worldscreen.phone.provider.MagazineContent;

import java.io.File;
import java.time.Duration;
import java.util.ArrayList;
import java.util.List;
import java.util.function.BooleanSupplier;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowNetworkInfo;

/** Jobs 11-14: the magazine grid, downloading an issue, reading it, and My Magazines. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.FreshProcessApp.class)
public class MagazineJobsTest {

    /**
     * periodical_id values of the three issues; ISSUE_3 is the newest and appears in grid cell 0,
     * ISSUE_1 in cell 2.
     */
    static final int ISSUE_3 = 3603, ISSUE_2 = 3602, ISSUE_1 = 3601;

    /** Screens and the download service a test opened; closed after it, so their listeners go as in the app. */
    static final List<ActivityController<?>> opened = new ArrayList<>();
    /**
     * Set by downloadService and null until a test builds one; deliverDownloads dereferences it,
     * so it must be set before delivering.
     */
    static ServiceController<DownloadService> service;

    @Before
    public void setUp() {
        AppTestSupport.server();
    }

    @After
    public void tearDown() {
        closeAll();
    }

    static void closeAll() {
        // Closes screens in reverse order of opening, so a screen opened later, such as the reader
        // or shelf, goes before MainActivity.
        for (int i = opened.size() - 1; i >= 0; i--) {
            opened.get(i).pause().stop().destroy();
        }
        opened.clear();
        if (service != null) {
            // Destroyed after the screens that bound to it, then cleared so the next test starts
            // without one.
            service.destroy();
            service = null;
        }
    }

    static Application app() {
        return RuntimeEnvironment.getApplication();
    }

    /** Like AppTestSupport.waitFor, but lets the clock run, so the pull animations end. */
    static void until(BooleanSupplier condition, long timeoutMs) {
        AppTestSupport.waitFor(() -> {
            // Each poll advances the paused main looper by 50 ms of fake time, running posted work
            // and animation frames before the condition is checked; AppTestSupport.waitFor applies
            // the timeout.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(50));
            return condition.getAsBoolean();
        }, timeoutMs);
    }

    /** Waits while the main looper stands still (what it would run next stays queued). */
    static void waitOffLooper(BooleanSupplier condition, long timeoutMs) {
        // Measures wall-clock time and never idles the looper, so anything posted to the main
        // thread stays queued until a later until; useful when the test must act before that
        // follow-up runs.
        long end = System.currentTimeMillis() + timeoutMs;
        while (!condition.getAsBoolean()) {
            // Fails with a timed-out message once the deadline passes.
            assertTrue("timed out waiting", System.currentTimeMillis() < end);
            try {
                Thread.sleep(20);
            } catch (InterruptedException e) {
                // Turns an interrupt into a test failure.
                throw new AssertionError(e);
            }
        }
    }

    /** The device is on Wi-Fi (Robolectric's default network is mobile). */
    static void onWifi() {
        ConnectivityManager cm = (ConnectivityManager) app().getSystemService(Application.CONNECTIVITY_SERVICE);
        // Replaces the active network with a connected TYPE_WIFI network for the rest of the test.
        shadowOf(cm).setActiveNetworkInfo(ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED,
                ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
    }

    /** Plays the system's part for DownloadService: one instance, bound and started as the app asks. */
    static DownloadService.SimpleBinder downloadService() {
        // Only created, never started by the system; the app reaches it through the registered
        // binder and through the intents that deliverDownloads hands over.
        service = Robolectric.buildService(DownloadService.class).create();
        DownloadService.SimpleBinder binder = (DownloadService.SimpleBinder) service.get().onBind(new Intent());
        // Every bindService call for DownloadService now connects to this binder, so the app and
        // the test share one instance.
        shadowOf(app()).setComponentNameAndServiceForBindService(
                new ComponentName(app(), DownloadService.class), binder);
        return binder;
    }

    static int deliverDownloads() {
        // With no cap, drains every pending request.
        return deliverDownloads(Integer.MAX_VALUE);
    }

    /** Hands (up to max of) the download requests the app made to the service; the number handed. */
    static int deliverDownloads(int max) {
        int n = 0;
        Intent i;
        // getNextStartedService removes each intent from the queue, even one that is skipped, so a
        // skipped intent is never seen again.
        while (n < max && (i = shadowOf(app()).getNextStartedService()) != null) {
            // bindService is listed here too, without extras
            if (DownloadService.class.getName().equals(i.getComponent().getClassName()) && i.getExtras() != null) {
                // startId counts up from 1 within a call; for example, two queued requests get ids
                // 1 and 2, and the method returns 2.
                service.get().onStartCommand(i, 0, ++n);
            }
        }
        return n;
    }

    static <T extends android.app.Activity> T open(ActivityController<T> c) {
        // Recorded before setup, so closeAll still destroys the controller if setup throws.
        opened.add(c);
        // setup drives the activity through create, start, postCreate, resume and visible.
        return c.setup().get();
    }

    /** The stored row of an issue. */
    static MagazineDbWarpper row(int itemId) {
        // Matches on periodical_id, the same value the tests store as ItemId.
        Cursor c = app().getContentResolver().query(MagazineContent.Magazine.CONTENT_URI,
                MagazineContent.Magazine.CONTENT_PROJECTION, "periodical_id = ?",
                new String[] {String.valueOf(itemId)}, null);
        try {
            // Returns null when no row matches; otherwise restore reads the cursor's current row.
            return c.moveToFirst() ? new MagazineDbWarpper().restore(c) : null;
        } finally {
            // Closed in finally so a failing restore does not leak the cursor.
            c.close();
        }
    }

    static int state(int itemId) {
        MagazineDbWarpper m = row(itemId);
        // -1 marks a missing row and differs from every state the tests check (0 to 11).
        return m == null ? -1 : m.state;
    }

    /** The folder an issue's book is unzipped into. */
    static File bookDir(int itemId) {
        MagazineDbWarpper m = row(itemId);
        // path ends in a separator, as resumeHalfDownloadedZip sets it, so path and folder join
        // directly; with no row this throws.
        return new File(m.path + m.folder);
    }

    /** A finger drag on the pull-to-refresh view, dy pixels (down > 0, up < 0). */
    static void pull(View v, int dy) {
        long t = SystemClock.uptimeMillis();
        float x = v.getWidth() / 2f;
        // Starts 10 px inside the edge the drag moves away from: the top for a pull down, the
        // bottom for a pull up.
        float y = dy > 0 ? 10 : v.getHeight() - 10;
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x, y, 0));
        // Ten moves of dy/10 each; for example, dy = 600 moves y from 10 through 70, 130 and so on
        // up to 610, so the view sees a gradual drag.
        for (int i = 1; i <= 10; i++) {
            v.dispatchTouchEvent(MotionEvent.obtain(t, t + i * 10, MotionEvent.ACTION_MOVE, x, y + dy * i / 10f, 0));
        }
        // Releases at the full distance, 120 ms after the down event.
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 120, MotionEvent.ACTION_UP, x, y + dy, 0));
    }

    /** Opens the home screen's magazine tab and waits until the grid shows rows cells. */
    static PullToRefreshGridView openMagazineTab(int rows) {
        MainActivity main = open(Robolectric.buildActivity(MainActivity.class));
        main.findViewById(R.id.btn_main_magazine).performClick();
        // The grid exists only once the tab's fragment is attached, hence the wait before looking
        // it up.
        until(() -> main.findViewById(R.id.fragment_magazine_gridview) != null, 5000);
        PullToRefreshGridView ptr = (PullToRefreshGridView) main.findViewById(R.id.fragment_magazine_gridview);
        // Waits for the exact count and the end of any refresh, so callers get a settled grid; any
        // other count times out after 10 s.
        until(() -> ptr.getRefreshableView().getCount() == rows && !ptr.isRefreshing(), 10000);
        return ptr;
    }

    static void tapCell(GridView grid, int position) {
        // Treats position as the child index, so it holds only while the grid's first visible
        // position is 0.
        grid.performItemClick(grid.getChildAt(position), position, grid.getItemIdAtPosition(position));
    }

    static View cell(GridView grid, int position) {
        // A fresh view from the adapter with no convertView, so it reflects the adapter's current
        // data rather than what is on screen.
        return grid.getAdapter().getView(position, null, grid);
    }

    static String cellText(GridView grid, int position, int id) {
        return ((TextView) cell(grid, position).findViewById(id)).getText().toString();
    }

    /** Downloads the grid's first issue (2024 no. 3) as a user does on Wi-Fi; returns the grid. */
    static GridView downloadNewestIssue() {
        onWifi();
        downloadService();
        GridView grid = openMagazineTab(3).getRefreshableView();
        tapCell(grid, 0);
        // Fails unless exactly one request reaches the service.
        assertEquals(1, deliverDownloads());
        until(() -> state(ISSUE_3) == 8, 15000);
        return grid;
    }

    @Test
    public void magazineGridFetchesIssuesAndPullsDown() {
        PullToRefreshGridView ptr = openMagazineTab(3);
        GridView grid = ptr.getRefreshableView();
        // Cell 0 holds the newest issue and cell 2 the oldest.
        assertEquals("2024年第3期", cellText(grid, 0, R.id.magazine_name));
        assertEquals("2024年第3期", cellText(grid, 0, R.id.magazine_issue));
        assertEquals("2024年第1期", cellText(grid, 2, R.id.magazine_name));
        // BOTH enables pulling down from the start as well as pulling up from the end.
        assertEquals(PullToRefreshBase.Mode.BOTH, ptr.getMode());

        // A 600 px downward drag starts a refresh from the start, and the count is still 3 once it
        // ends.
        pull(ptr, 600);
        assertTrue(ptr.isRefreshing());
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_START, ptr.getCurrentMode());
        until(() -> !ptr.isRefreshing(), 10000);
        assertEquals(3, grid.getCount());
    }

    @Test
    public void magazineGridPullUpLoadsOlderIssues() {
        // A grid that holds the newest issue only (stored on an earlier run) asks for nothing at start
        MagazineDbWarpper newest = new MagazineDbWarpper();
        newest.ItemId = ISSUE_3;
        newest.MagazineId = 36;
        newest.Title = "2024年第3期";
        newest.Issue = 3;
        newest.ItemYear = 2024;
        newest.PublishDate = "2024-06-01 08:00:00";
        newest.save(app());
        PullToRefreshGridView ptr = openMagazineTab(1);

        // Dragging up 600 px loads from the end: the two older issues join, and 2024 no. 2 lands
        // in cell 1.
        pull(ptr, -600);
        assertTrue(ptr.isRefreshing());
        assertEquals(PullToRefreshBase.Mode.PULL_FROM_END, ptr.getCurrentMode());
        until(() -> ptr.getRefreshableView().getCount() == 3 && !ptr.isRefreshing(), 10000);
        assertEquals("2024年第2期", cellText(ptr.getRefreshableView(), 1, R.id.magazine_name));
    }

    @Test
    public void downloadIssueFromGrid() {
        onWifi();
        downloadService();
        GridView grid = openMagazineTab(3).getRefreshableView();
        tapCell(grid, 0);
        // Even before any delivery, the cell's issue text changes from the title to a status
        // label.
        until(() -> "等待下载".equals(cellText(grid, 0, R.id.magazine_issue)), 5000);
        assertEquals(1, deliverDownloads());
        until(() -> state(ISSUE_3) == 8, 15000);
        // Once the row reaches 8, the title comes back in the downloaded colour.
        until(() -> "2024年第3期".equals(cellText(grid, 0, R.id.magazine_issue)), 5000);
        assertEquals(app().getResources().getColor(R.color.magazine_issue_downloaded),
                ((TextView) cell(grid, 0).findViewById(R.id.magazine_issue)).getCurrentTextColor());
        // the zip's MIX.xml and chapter 1, then the book's other pages; the zip itself is gone
        File book = bookDir(ISSUE_3);
        assertTrue(new File(book, "MIX.xml").isFile());
        assertTrue(new File(book, "pages/1_2.jpg").isFile());
        assertTrue(new File(book, "pages/3_1.jpg").isFile());
        // The row still keeps the zip's path in fileName, but the file must be gone after
        // unzipping.
        assertFalse(new File(row(ISSUE_3).fileName).exists());
        // Six pages, matching the reader's "1 / 6" in openIssueAtLastReadChapter.
        assertEquals(6, row(ISSUE_3).PageCount);

        // two more queued; a page of the first can't be written (storage error), the next still downloads
        tapCell(grid, 2);
        tapCell(grid, 1);
        assertEquals(1, deliverDownloads(1));
        // Polls without running the main looper, so the app's main-thread follow-up to state 11
        // stays pending while the blocker below is created.
        waitOffLooper(() -> state(ISSUE_1) == 11, 10000);
        // A directory at the page's .tmp path keeps pages/2_1.jpg from being written; mkdirs
        // returning true shows that the path was free.
        assertTrue(new File(bookDir(ISSUE_1), "pages/2_1.jpg.tmp/x").mkdirs());
        assertEquals(1, deliverDownloads());
        until(() -> state(ISSUE_2) == 8, 15000);
        // ISSUE_1 ends at 10, and its cell shows the paused label, while ISSUE_2 still finishes.
        assertEquals(10, state(ISSUE_1));
        until(() -> "已暂停".equals(cellText(grid, 2, R.id.magazine_issue)), 5000);
    }

    @Test
    public void openIssueAtLastReadChapter() {
        GridView grid = downloadNewestIssue();
        // opened.get(0) is the MainActivity that openMagazineTab opened inside
        // downloadNewestIssue.
        MainActivity main = (MainActivity) opened.get(0).get();
        until(() -> "2024年第3期".equals(cellText(grid, 0, R.id.magazine_issue)), 5000);
        tapCell(grid, 0);
        Intent intent = AppTestSupport.nextStarted(main);
        assertEquals(MagazineContentPageActivity.class.getName(), intent.getComponent().getClassName());
        // The started intent is only recorded, so the reader is built from it here.
        ActivityController<MagazineContentPageActivity> c =
                Robolectric.buildActivity(MagazineContentPageActivity.class, intent);
        MagazineContentPageActivity reader = open(c);
        assertEquals("封面故事", text(reader, R.id.mix_page_title));
        assertEquals("1 / 6", text(reader, R.id.mix_page_number));
        // Two taps on next go from page 1 to page 3.
        reader.findViewById(R.id.mix_page_next).performClick();
        reader.findViewById(R.id.mix_page_next).performClick();
        assertEquals("图片故事", text(reader, R.id.mix_page_title));
        assertEquals("3 / 6", text(reader, R.id.mix_page_number));

        // the doodle screen opens on this page
        reader.findViewById(R.id.mix_page_doodle).performClick();
        Intent doodle = AppTestSupport.nextStarted(reader);
        assertEquals(SPenLauncherActivity.class.getName(), doodle.getComponent().getClassName());
        // The doodle intent carries the current page's image, and page 3 is pages/2_1.jpg.
        assertTrue(doodle.getStringExtra("current_spen_background").endsWith("pages/2_1.jpg"));

        // leaving saves the chapter; the next open starts there
        reader.finish();
        // Removed from opened first, so closeAll does not destroy it a second time.
        opened.remove(c);
        c.pause().stop().destroy();
        // By the time destroy returns, the chapter is saved as lastReadPosition 2.
        assertEquals(2, row(ISSUE_3).lastReadPosition);
        // The tap reads the adapter's cursor, so the test waits until that cursor has reloaded the
        // saved position.
        until(() -> new MagazineDbWarpper().restore((Cursor) grid.getAdapter().getItem(0)).lastReadPosition == 2, 5000);
        tapCell(grid, 0);
        intent = AppTestSupport.nextStarted(main);
        // The saved position travels to the reader as current_chapter.
        assertEquals(2, intent.getIntExtra("current_chapter", 0));
        reader = open(Robolectric.buildActivity(MagazineContentPageActivity.class, intent));
        assertEquals("图片故事", text(reader, R.id.mix_page_title));
        assertEquals("3 / 6", text(reader, R.id.mix_page_number));
    }

    @Test
    public void myMagazinesPauseResumeAndDelete() {
        GridView grid = downloadNewestIssue();
        MyMagazineActivity shelf = open(Robolectric.buildActivity(MyMagazineActivity.class));
        GridView cells = (GridView) shelf.findViewById(R.id.gridview);
        until(() -> cells.getCount() == 1, 5000);
        assertEquals("2024年第3期", cellText(cells, 0, R.id.magazine_name));
        tapCell(cells, 0);
        assertEquals(MagazineContentPageActivity.class.getName(),
                AppTestSupport.nextStarted(shelf).getComponent().getClassName());

        // the next issue: the user pauses it while its pages download, then resumes it (holding the
        // book downloader's lock keeps it from ending the book before the tap, as a slow network would)
        DownloadManager books = DownloadManager.getInstance();
        // Everything inside runs while the lock is held; the resume after the block runs with the
        // lock released.
        synchronized (books) {
            tapCell(grid, 1);
            deliverDownloads();
            // Two cells: the finished ISSUE_3 and ISSUE_2, whose download-state text must show it
            // in progress.
            until(() -> cells.getCount() == 2 && "下载中".equals(cellText(cells, 1, R.id.magazine_download_state)), 10000);
            View cell = cellView(cells, 1);
            assertEquals(View.VISIBLE, cell.findViewById(R.id.magazine_download_progress).getVisibility());
            // The download button on a cell that is downloading pauses it.
            cell.findViewById(R.id.magazine_download_button).performClick();
            until(() -> "已暂停".equals(cellText(cells, 1, R.id.magazine_download_state)), 5000);
        }
        // Pausing leaves ISSUE_2 at 10, a value the start-up reset keeps as it is.
        assertEquals(10, state(ISSUE_2));
        // The same button on a paused cell resumes it, and with nothing held now, it runs to 8.
        cellView(cells, 1).findViewById(R.id.magazine_download_button).performClick();
        until(() -> state(ISSUE_2) == 8 && "2024年第2期".equals(cellText(cells, 1, R.id.magazine_issue)), 10000);

        // delete mode: tick both, delete; the books' files go and the rows leave the shelf
        File book3 = bookDir(ISSUE_3), book2 = bookDir(ISSUE_2);
        assertTrue(new File(book2, "pages/2_2.jpg").isFile());
        // The first press turns on delete mode, and the header label changes to delete.
        shelf.findViewById(R.id.base_header_right_button).performClick();
        assertEquals(shelf.getString(R.string.delete), text(shelf, R.id.base_header_right_button));
        // a ticked cell's view, recycled for the other issue and back, shows each issue's own choice
        View first = cellView(cells, 0);
        ((android.widget.CheckBox) first.findViewById(R.id.check_box)).setChecked(true);
        // Binding the ticked view to position 1 must clear the box, and binding it back to 0 must
        // tick it again, so each tick follows its issue rather than the view.
        cells.getAdapter().getView(1, first, cells);
        assertFalse(((android.widget.CheckBox) first.findViewById(R.id.check_box)).isChecked());
        cells.getAdapter().getView(0, first, cells);
        assertTrue(((android.widget.CheckBox) first.findViewById(R.id.check_box)).isChecked());
        for (int i = 0; i < 2; i++) {
            ((android.widget.CheckBox) cellView(cells, i).findViewById(R.id.check_box)).setChecked(true);
        }
        // The second press deletes the ticked issues, and once the empty-shelf view shows, the
        // header is back to edit.
        shelf.findViewById(R.id.base_header_right_button).performClick();
        until(() -> shelf.findViewById(R.id.no_magazine).getVisibility() == View.VISIBLE, 10000);
        assertEquals(shelf.getString(R.string.edit), text(shelf, R.id.base_header_right_button));
        assertFalse(book3.exists());
        assertFalse(book2.exists());
        // The rows stay in the table at state 0; a removed row would read -1.
        assertEquals(0, state(ISSUE_3));
        assertEquals(0, state(ISSUE_2));
    }

    @Test
    public void pausedIssueTappedWhileAnotherDownloadsGoesFirstAndBothFinish() {
        onWifi();
        downloadService();
        GridView grid = openMagazineTab(3).getRefreshableView();
        MyMagazineActivity shelf = open(Robolectric.buildActivity(MyMagazineActivity.class));
        GridView cells = (GridView) shelf.findViewById(R.id.gridview);
        DownloadManager books = DownloadManager.getInstance();
        synchronized (books) {
            // issue 2 is paused while its pages download; issue 1 then downloads and stands in its pages
            tapCell(grid, 1);
            // Delivers ISSUE_2's request; the held lock stops its pages part-way, so the shelf
            // shows it as downloading.
            deliverDownloads();
            until(() -> cells.getCount() == 1 && "下载中".equals(cellText(cells, 0, R.id.magazine_download_state)), 10000);
            cellView(cells, 0).findViewById(R.id.magazine_download_button).performClick();
            // ISSUE_1 is queued and delivered while ISSUE_2 sits paused.
            tapCell(grid, 2);
            deliverDownloads();
            // Waits for ISSUE_1 to reach 9 and for the grid's cursor to show ISSUE_2 at 10, so the
            // next tap sees the paused row.
            until(() -> state(ISSUE_1) == 9
                    && new MagazineDbWarpper().restore((Cursor) grid.getAdapter().getItem(1)).state == 10, 10000);
            // the paused issue tapped in the grid is moved to the head of the queue
            tapCell(grid, 1);
        }
        // Once the lock is released, both issues run to 8; 20 s leaves room for the two downloads
        // in turn.
        until(() -> state(ISSUE_2) == 8 && state(ISSUE_1) == 8, 20000);
    }

    /** The cell view the grid shows (laid out), so its buttons work as tapped. */
    static View cellView(GridView grid, int position) {
        // The child index is the position minus the first visible position; when no child is
        // there, an adapter-made view is returned instead.
        View v = grid.getChildAt(position - grid.getFirstVisiblePosition());
        return v != null ? v : cell(grid, position);
    }

    static String text(android.app.Activity a, int id) {
        return ((TextView) a.findViewById(id)).getText().toString();
    }
}
