/*
 * Drives the doodle screen end to end. It writes a white JPEG page into the app's files and starts
 * SPenLauncherActivity with that page's orientation, size and path as extras. It then replays
 * finger strokes and button clicks, checking undo and redo enablement, the pen and eraser panels,
 * the saved JPEG's size and the close button. Every stroke goes through swipe, so the canvas
 * always gets a full down, move and up gesture. The steps must stay in this order, because each
 * assertion depends on the history that the earlier strokes, undos and erasures left behind.
 */
package com.nortetec.worldscreen.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.content.Intent;
import android.content.pm.ActivityInfo;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Color;
import android.os.SystemClock;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.widget.PopupMenu;

import com.nordavex.mixobserver.Constant;
import com.nordavex.mixobserver.activity.SPenLauncherActivity;
import com.nordavex.mixobserver.util.Util;
import com.samsung.android.sdk.pen.engine.SpenSurfaceView;
import com.samsung.android.sdk.pen.settingui.SpenSettingEraserLayout;
import com.samsung.android.sdk.pen.settingui.SpenSettingPenLayout;

import java.io.File;
import java.io.FileOutputStream;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowPopupMenu;
import org.robolectric.shadows.ShadowToast;

/** Job 15: the doodle screen, started with the extras the magazine reader passes for a page. */
@RunWith(RobolectricTestRunner.class)
public class DoodleJobTest {

    /**
     * The page size is sent as extras and checked again on the saved file: its width must equal
     * PAGE_W, and its height is PAGE_H plus the scaled tail.
     */
    private static final int PAGE_W = 300;
    private static final int PAGE_H = 400;

    @Test
    public void fingerDoodleUndoRedoEraseAndSaveWithBarcodeTail() throws Exception {
        Application app = RuntimeEnvironment.getApplication();
        // The reader's current page picture (a white page), as MagazineContentPageActivity.startDoodle passes it.
        File page = new File(app.getFilesDir(), "1_1.jpg");
        // An ARGB_8888 bitmap painted white and compressed at JPEG quality 90 gives the screen a
        // real background file to load from the path extra.
        Bitmap white = Bitmap.createBitmap(PAGE_W, PAGE_H, Bitmap.Config.ARGB_8888);
        white.eraseColor(Color.WHITE);
        try (FileOutputStream out = new FileOutputStream(page)) {
            white.compress(Bitmap.CompressFormat.JPEG, 90, out);
        }
        Intent intent = new Intent(app, SPenLauncherActivity.class);
        intent.putExtra("current_spen_orientation", "portrait");
        intent.putExtra("current_spen_width", PAGE_W);
        intent.putExtra("current_spen_height", PAGE_H);
        intent.putExtra("current_spen_background", page.getPath());
        // setup() runs create, start and resume, so the views are laid out before the canvas size
        // check below.
        ActivityController<SPenLauncherActivity> screen = Robolectric.buildActivity(SPenLauncherActivity.class, intent).setup();
        SPenLauncherActivity a = screen.get();

        // No S-Pen here: the finger draws, and the user is told so.
        assertEquals("设备不支持S-Pen\n您可以尝试使用手指涂鸦", ShadowToast.getTextOfLatestToast());
        assertEquals(ActivityInfo.SCREEN_ORIENTATION_SENSOR_PORTRAIT, a.getRequestedOrientation());
        View undo = a.findViewById(R.id.spenUndoBtn);
        View redo = a.findViewById(R.id.spenRedoBtn);
        View pen = a.findViewById(R.id.spenPenBtn);
        View eraser = a.findViewById(R.id.spenEraserBtn);
        assertTrue(pen.isSelected());
        assertFalse(undo.isEnabled());
        assertFalse(redo.isEnabled());
        // The canvas is taken as the first child of spenViewLayout, and the pen and eraser panels
        // as children 1 and 2 of spenViewContainer, so the test depends on that child order.
        SpenSurfaceView canvas = (SpenSurfaceView) ((ViewGroup) a.findViewById(R.id.spenViewLayout)).getChildAt(0);
        ViewGroup container = a.findViewById(R.id.spenViewContainer);
        SpenSettingPenLayout penPanel = (SpenSettingPenLayout) container.getChildAt(1);
        SpenSettingEraserLayout eraserPanel = (SpenSettingEraserLayout) container.getChildAt(2);
        assertTrue(canvas.getWidth() > 0 && canvas.getHeight() > 0);

        // Two finger strokes, one step each; undo takes the second back, redo restores it.
        float cx = canvas.getWidth() / 2f;
        float cy = canvas.getHeight() / 2f;
        swipe(canvas, cx - 60, cy, cx + 60, cy);
        assertTrue(undo.isEnabled());
        swipe(canvas, cx - 60, cy + 60, cx + 60, cy + 60);
        // History trace: two strokes, then undo leaves 1 done and 1 redoable; redo gives 2 and 0,
        // so redo is disabled; two undos give 0 and 2; two redos give 2 and 0; a final undo leaves
        // 1 and 1, so both buttons are enabled.
        undo.performClick();
        assertTrue(redo.isEnabled());
        redo.performClick();
        assertFalse(redo.isEnabled());
        undo.performClick();
        undo.performClick();
        assertFalse(undo.isEnabled());
        redo.performClick();
        redo.performClick();
        undo.performClick();
        assertTrue(undo.isEnabled() && redo.isEnabled());

        // Pen again opens the pen panel; the eraser button switches the finger to erasing.
        pen.performClick();
        assertEquals(View.VISIBLE, penPanel.getVisibility());
        eraser.performClick();
        assertTrue(eraser.isSelected());
        assertFalse(pen.isSelected());
        assertEquals(View.GONE, penPanel.getVisibility());
        // Erasing off the stroke removes nothing (no step: redo stays); across it removes it (a new step).
        swipe(canvas, cx, cy - 150, cx + 10, cy - 150);
        assertTrue(redo.isEnabled());
        // A vertical swipe at cx from cy-20 to cy+20 crosses the stroke at cy. Erasing it is a new
        // step, which drops the redo history.
        swipe(canvas, cx, cy - 20, cx, cy + 20);
        assertFalse(redo.isEnabled());
        // Undo brings back the erased stroke, so the canvas has content again for clear-all.
        undo.performClick();
        // Eraser again opens its panel, whose "clear all" removes every stroke as one step.
        eraser.performClick();
        assertEquals(View.VISIBLE, eraserPanel.getVisibility());
        // Child 1 of the eraser panel is clicked as its clear-all control, and the new step clears
        // redo as before.
        eraserPanel.getChildAt(1).performClick();
        assertFalse(redo.isEnabled());
        undo.performClick();
        assertTrue(redo.isEnabled());

        // Save: the page with the barcode tail below it, as a JPEG under BASE_PATH/spen.
        a.findViewById(R.id.spenSaveShareBtn).performClick();
        PopupMenu menu = ShadowPopupMenu.getLatestPopupMenu();
        assertNotNull(menu);
        // The listener returns true for the save item, meaning the click is consumed.
        assertTrue(shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.spen_save)));
        assertEquals(View.GONE, eraserPanel.getVisibility());
        // Exactly one file is expected, so the spen directory under BASE_PATH must hold nothing
        // from earlier runs.
        File[] saved = new File(Constant.BASE_PATH, Util.SPEN_DIR).listFiles();
        assertNotNull(saved);
        assertEquals(1, saved.length);
        assertTrue(saved[0].getName().endsWith(".jpg"));
        // The toast shows the saved path with the SD card path prefix removed by replaceAll.
        assertEquals("涂鸦已保存到 " + saved[0].getPath().replaceAll(Util.getSDCardPath(), ""),
                ShadowToast.getTextOfLatestToast());
        // inJustDecodeBounds fills only outWidth and outHeight, so the tail's size is read without
        // decoding its pixels.
        BitmapFactory.Options tail = new BitmapFactory.Options();
        tail.inJustDecodeBounds = true;
        BitmapFactory.decodeResource(a.getResources(), R.drawable.tail_2d_barcode, tail);
        Bitmap jpeg = BitmapFactory.decodeFile(saved[0].getPath());
        assertEquals(PAGE_W, jpeg.getWidth());
        // The tail is scaled to the page width. For a 600x200 tail: 200*300/600 = 100, so the
        // expected height is 500. The multiplication runs before the integer division, which
        // truncates.
        assertEquals(PAGE_H + tail.outHeight * PAGE_W / tail.outWidth, jpeg.getHeight());

        // The share items do nothing and leave the click unconsumed; close ends the screen.
        assertFalse(shadowOf(menu).getOnMenuItemClickListener().onMenuItemClick(menu.getMenu().findItem(R.id.spen_share2weixin)));
        a.findViewById(R.id.spenCloseBtn).performClick();
        assertTrue(a.isFinishing());
        // finish() only marks the activity; the lifecycle is ended by hand through the controller.
        screen.pause().stop().destroy();
    }

    /**
     * All three events share downTime t and are stamped t, t+10 and t+20, with one MOVE at the
     * midpoint, so each call makes one complete stroke with metaState 0.
     */
    private static void swipe(View v, float x1, float y1, float x2, float y2) {
        long t = SystemClock.uptimeMillis();
        v.dispatchTouchEvent(MotionEvent.obtain(t, t, MotionEvent.ACTION_DOWN, x1, y1, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 10, MotionEvent.ACTION_MOVE, (x1 + x2) / 2, (y1 + y2) / 2, 0));
        v.dispatchTouchEvent(MotionEvent.obtain(t, t + 20, MotionEvent.ACTION_UP, x2, y2, 0));
    }
}
