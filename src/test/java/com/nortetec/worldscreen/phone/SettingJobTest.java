/*
 * Drives the settings screen. Each control must write its value where the app reads it back
 * (Configs or PushUtils) and must update what the screen shows. Dialogs are found through
 * Robolectric's shadows and tapped with clickText, which searches a dialog's view tree for a
 * TextView with an exact text. The version check talks to the stub server, so it is awaited with
 * waitTicking, which moves the main looper's clock forward between polls.
 */
package com.nortetec.worldscreen.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.os.Looper;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.TextView;

import com.nordavex.mixobserver.util.AppUpgradeService;
import com.nortetec.worldscreen.phone.common.Configs;
import com.nortetec.worldscreen.phone.util.PushUtils;

import java.time.Duration;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Job 8: the settings screen, opened from the side menu. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.FreshProcessApp.class)
public class SettingJobTest {

    @Before
    public void setUp() {
        AppTestSupport.server();
    }

    /** Taps the view of the dialog whose text is the given one. */
    static boolean clickText(View v, String text) {
        // The whole text must match exactly. The search is depth-first, and the first match in
        // child order wins. Its performClick result is returned, so a matching view with no click
        // listener yields false.
        if (v instanceof TextView && text.equals(((TextView) v).getText().toString())) {
            return v.performClick();
        }
        if (v instanceof ViewGroup) {
            for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
                if (clickText(((ViewGroup) v).getChildAt(i), text)) {
                    return true;
                }
            }
        }
        // False means no view in this subtree has that text.
        return false;
    }

    /** Like AppTestSupport.waitFor, but lets the app's delayed messages come due as well. */
    static void waitTicking(java.util.function.BooleanSupplier condition) {
        AppTestSupport.waitFor(() -> {
            // Each poll moves the main looper's clock forward by 200 ms, so messages the app
            // posted with a delay come due as polling goes on.
            shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(200));
            return condition.getAsBoolean();
        }, 10000);
    }

    private static int imageRes(ImageButton b) {
        // Reads the resource id the button's current drawable was created from, so a switch image
        // can be compared with R.drawable ids.
        return shadowOf(b.getDrawable()).getCreatedFromResId();
    }

    @Test
    public void settings() {
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();

        // Text size: the choice is saved and is what the article page reads back.
        s.findViewById(R.id.setting_content_textsize_rl).performClick();
        AlertDialog sizes = ShadowAlertDialog.getLatestAlertDialog();
        // Item 2 is chosen and then confirmed with the positive button. Idling the looper lets the
        // saved value and the label update before they are checked.
        shadowOf(sizes).clickOnItem(2);
        sizes.getButton(AlertDialog.BUTTON_POSITIVE).performClick();
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals(2, Configs.getSettingContentTextSize(s));
        assertEquals("大", ((TextView) s.findViewById(R.id.setting_content_textsize_display_tv)).getText().toString());

        // Push on/off.
        ImageButton push = (ImageButton) s.findViewById(R.id.setting_push_message_switch);
        // The starting state is read first, so the check holds whichever state the switch began
        // in. After the click, the image must match the new state.
        boolean was = PushUtils.getPushState(s);
        push.performClick();
        assertEquals(!was, PushUtils.getPushState(s));
        assertEquals(was ? R.drawable.switch_off : R.drawable.switch_on, imageRes(push));

        // Wi-Fi only: on by default; turning it off asks first.
        ImageButton wifi = (ImageButton) s.findViewById(R.id.setting_wifi_download_switch);
        assertTrue(Configs.getWifiDownloadStatus(s));
        // The first click only opens a confirm dialog, and the setting stays on until the
        // confirm_close text is tapped.
        wifi.performClick();
        Dialog confirm = ShadowDialog.getLatestDialog();
        assertTrue(confirm.isShowing());
        assertTrue(Configs.getWifiDownloadStatus(s));
        clickText(confirm.getWindow().getDecorView(), s.getString(R.string.confirm_close));
        assertFalse(Configs.getWifiDownloadStatus(s));
        assertEquals(R.drawable.switch_off, imageRes(wifi));
        // Turning the setting back on takes effect at once, with no dialog.
        wifi.performClick();
        assertTrue(Configs.getWifiDownloadStatus(s));

        // Check update: the stub server has 1.1, the app is 1.0 -> the update dialog, then AppUpgradeService.
        s.findViewById(R.id.setting_version_rl).performClick();
        // The checking dialog is showing right after the click. waitTicking then waits until a
        // different dialog becomes the latest one.
        Dialog checking = ShadowDialog.getLatestDialog();
        assertTrue(checking.isShowing());
        waitTicking(() -> ShadowDialog.getLatestDialog() != checking);
        Dialog update = ShadowDialog.getLatestDialog();
        assertFalse(checking.isShowing());
        assertTrue(update.isShowing());
        assertTrue(clickText(update.getWindow().getDecorView(), s.getString(R.string.app_upgrade_confirm)));
        // Confirming the update starts AppUpgradeService with the server's version name in the
        // version_name extra.
        Intent service = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
        assertEquals(AppUpgradeService.class.getName(), service.getComponent().getClassName());
        assertEquals("1.1", service.getStringExtra("version_name"));

        // Feedback entry.
        s.findViewById(R.id.setting_feedback_rl).performClick();
        assertEquals(FeedbackActivity.class.getName(), AppTestSupport.nextStarted(s).getComponent().getClassName());
    }

    @Test
    public void checkUpdateSaysLatestWhenNotNewer() {
        PackageInfo info = shadowOf(RuntimeEnvironment.getApplication().getPackageManager())
                .getInternalMutablePackageInfo(RuntimeEnvironment.getApplication().getPackageName());
        // The installed versionName is set to 1.1, equal to the stub server's, before the activity
        // is built, so the check compares equal versions.
        info.versionName = "1.1";
        SettingActivity s = Robolectric.buildActivity(SettingActivity.class).setup().get();
        s.findViewById(R.id.setting_version_rl).performClick();
        Dialog checking = ShadowDialog.getLatestDialog();
        waitTicking(() -> !checking.isShowing());
        // After the checking dialog closes, three more seconds pass and no new dialog appears;
        // only the "latest" toast is shown.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(checking, ShadowDialog.getLatestDialog());
        assertEquals(s.getString(R.string.setting_version_latest_tip), ShadowToast.getTextOfLatestToast());
    }
}
