/*
 * Tests the profile screen of a logged-in user, the single-field screen it opens, and the avatar
 * upload, against the stub server. Before each test, setUp logs in and builds the profile with no
 * extras. openField taps a row, builds the field screen from the intent it started, and passes
 * that intent back through a one-element array; the test then uses it to deliver the field's
 * result to the profile with receiveResult. Saved values are checked both in what the profile
 * shows and in the user info DataEngineContext holds, and the avatar test checks the uploads the
 * stub server records.
 */
package com.nortetec.worldscreen.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.net.Uri;
import android.widget.EditText;
import android.widget.TextView;

import com.google.gson.JsonObject;
import com.nortetec.worldscreen.phone.engine.DataEngineContext;

import java.io.File;
import java.nio.file.Files;
import java.util.List;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** Job 25: the profile (UserDetailInfoActivity), one field edited (UserInfoSettingActivity), avatar upload. */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.FreshProcessApp.class)
public class ProfileJobTest {

    private DataEngineContext mEngine;
    /**
     * Built in setUp with a user already logged in; every test reads and taps this screen.
     */
    private UserDetailInfoActivity mProfile;

    @Before
    public void setUp() {
        AppTestSupport.server();
        mEngine = DataEngineContext.getInstance(RuntimeEnvironment.getApplication());
        AppTestSupport.logIn("demo@example.com", "123456");
        // Opened from the user center's avatar row, without extras.
        mProfile = Robolectric.buildActivity(UserDetailInfoActivity.class).setup().get();
    }

    @After
    public void tearDown() {
        // The edits stay on the server; the tests that follow get it as its data files start it.
        AppTestSupport.stopServer();
    }

    private String shown(int id) {
        return ((TextView) mProfile.findViewById(id)).getText().toString();
    }

    private static void waitForToast(String text) {
        // Polls the latest toast until its text equals text, with 10000 passed as the limit.
        AppTestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    /** Taps a profile row and opens the field screen it starts. */
    private UserInfoSettingActivity openField(int rowId, Intent[] started) {
        mProfile.findViewById(rowId).performClick();
        // A Java method returns only one value, so the started intent goes out through started[0];
        // the caller needs it to deliver the result back.
        started[0] = AppTestSupport.nextStarted(mProfile);
        return Robolectric.buildActivity(UserInfoSettingActivity.class, started[0]).setup().get();
    }

    @Test
    public void editsTheNicknameAndSaves() {
        assertEquals("演示用户", shown(R.id.user_detail_info_nickname_tv));
        assertEquals("男", shown(R.id.user_detail_info_sex_tv));
        assertEquals("13800000000", shown(R.id.user_detail_info_tel_tv));
        assertEquals("长安街1号", shown(R.id.user_detail_info_address_tv));
        assertEquals("北京", shown(R.id.user_detail_info_city_tv));

        Intent[] started = new Intent[1];
        UserInfoSettingActivity field = openField(R.id.user_detail_info_nickname_rl, started);
        EditText edit = (EditText) field.findViewById(R.id.user_info_setting_et);
        // The field screen opens prefilled with the current nickname.
        assertEquals("演示用户", edit.getText().toString());
        edit.setText("小演");
        field.findViewById(R.id.base_header_right_button).performClick();
        // Saving a valid value finishes the field screen with RESULT_OK.
        assertTrue(field.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(field).getResultCode());
        // The field's result intent is handed to the profile by hand, and the profile updates its
        // row from it before anything is saved.
        shadowOf(mProfile).receiveResult(started[0], Activity.RESULT_OK, shadowOf(field).getResultIntent());
        assertEquals("小演", shown(R.id.user_detail_info_nickname_tv));

        // The profile's own save button sends the change; DataEngineContext holds the new name
        // only after the success toast.
        mProfile.findViewById(R.id.base_header_right_button).performClick();
        waitForToast("修改成功");
        assertEquals("小演", mEngine.getUserInfo().NickName);
        assertEquals("小演", shown(R.id.user_detail_info_nickname_tv));
    }

    @Test
    public void fieldScreenChecksItsValue() {
        Intent[] started = new Intent[1];
        UserInfoSettingActivity tel = openField(R.id.user_detail_info_tel_rl, started);
        EditText edit = (EditText) tel.findViewById(R.id.user_info_setting_et);
        // A value of only spaces counts as empty, so the empty message shows rather than the
        // format one.
        edit.setText("  ");
        tel.findViewById(R.id.base_header_right_button).performClick();
        assertEquals("联系电话不能为空", ShadowToast.getTextOfLatestToast());
        // Five digits are rejected as a malformed number, and the screen stays open.
        edit.setText("12345");
        tel.findViewById(R.id.base_header_right_button).performClick();
        assertEquals("请输入正确的联系电话", ShadowToast.getTextOfLatestToast());
        assertFalse(tel.isFinishing());
        // The left button leaves with RESULT_CANCELED; delivering that with no data must leave the
        // shown number unchanged.
        tel.findViewById(R.id.base_header_left_button).performClick();
        assertEquals(Activity.RESULT_CANCELED, shadowOf(tel).getResultCode());
        shadowOf(mProfile).receiveResult(started[0], Activity.RESULT_CANCELED, null);
        assertEquals("13800000000", shown(R.id.user_detail_info_tel_tv));

        UserInfoSettingActivity sex = openField(R.id.user_detail_info_sex_rl, started);
        // The sex screen takes a choice by tapping a row instead of typing; the result carries the
        // choice in info_detail.
        sex.findViewById(R.id.user_info_setting_sex_woman_rl).performClick();
        sex.findViewById(R.id.base_header_right_button).performClick();
        assertEquals("女", shadowOf(sex).getResultIntent().getStringExtra("info_detail"));
        shadowOf(mProfile).receiveResult(started[0], Activity.RESULT_OK, shadowOf(sex).getResultIntent());
        assertEquals("女", shown(R.id.user_detail_info_sex_tv));
    }

    @Test
    public void uploadsAPickedAvatarThenUpdates() throws Exception {
        // The count is taken before the action, because the recorded list may already hold
        // uploads.
        int before = AppTestSupport.server().recorded("uploads").size();
        mProfile.findViewById(R.id.user_detail_info_avatar_rl).performClick();
        Intent pick = AppTestSupport.nextStarted(mProfile);
        // Tapping the avatar row asks for content with ACTION_GET_CONTENT, as a picker request
        // does.
        assertEquals(Intent.ACTION_GET_CONTENT, pick.getAction());
        File picture = File.createTempFile("avatar", ".png");
        // A few bytes are written to a temp file so the picked Uri has a real file behind it.
        Files.write(picture.toPath(), new byte[] {(byte) 0x89, 'P', 'N', 'G', 13, 10, 26, 10, 0, 0});
        // The picked file comes back as the result's data Uri, the way a picker returns it.
        shadowOf(mProfile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(Uri.fromFile(picture)));

        waitForToast("修改成功");
        List<JsonObject> uploads = AppTestSupport.server().recorded("uploads");
        assertEquals(before + 1, uploads.size());
        // The newest recorded upload is sent for user id 1.
        assertEquals(1, uploads.get(uploads.size() - 1).get("UserId").getAsLong());
        String avatar = mEngine.getUserInfo().Avatar;
        // The stored avatar path ends with /upload/ followed by the name the server recorded for
        // that upload.
        assertTrue(avatar, avatar.endsWith("/upload/" + uploads.get(uploads.size() - 1).get("name").getAsString()));
    }
}
