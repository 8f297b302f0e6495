/*
 * Robolectric tests of the login and register screens against the stub server. They cover email
 * login, field checks in order, social login through two buttons, a cancelled social
 * authorization, and registration leading to the profile screen. Each test types into EditTexts by
 * id and clicks a button. It then waits up to 10 s for the screen to finish or for the latest
 * toast to show a given text. Finally it checks the result code and the user info held by
 * DataEngineContext.
 */
package com.nortetec.worldscreen.phone;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.EditText;
import android.widget.TextView;

import com.nortetec.worldscreen.phone.engine.DataEngineContext;

import cn.sharesdk.framework.Platform;
import cn.sharesdk.framework.PlatformActionListener;
import cn.sharesdk.framework.ShareSDK;
import cn.sharesdk.tencent.qzone.QZone;

import java.lang.reflect.Field;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.annotation.Config;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

/** Jobs 22 and 23: log in (email, Sina Weibo, QZone) and register (LoginActivity, RegisterActivity). */
@RunWith(RobolectricTestRunner.class)
@Config(application = AppTestSupport.FreshProcessApp.class)
public class AccountJobTest {

    /**
     * The shared DataEngineContext instance; its getUserInfo shows what the screens stored after a
     * login or registration.
     */
    private DataEngineContext mEngine;
    private LoginActivity mLogin;

    @Before
    public void setUp() {
        // Brings up the stub server the screens talk to, before any screen is built.
        AppTestSupport.server();
        mEngine = DataEngineContext.getInstance(RuntimeEnvironment.getApplication());
        // Opened for result, as the menu, article, comment and picture screens open it.
        mLogin = Robolectric.buildActivity(LoginActivity.class).setup().get();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Compares only the latest toast, so each wait must name the message expected from the click
     * just made.
     */
    private static void waitForToast(String text) {
        AppTestSupport.waitFor(() -> text.equals(ShadowToast.getTextOfLatestToast()), 10000);
    }

    @Test
    public void logsInWithEmailAndPassword() {
        type(mLogin, R.id.email, "demo@example.com");
        type(mLogin, R.id.psw, "123456");
        mLogin.findViewById(R.id.login).performClick();
        AppTestSupport.waitFor(mLogin::isFinishing, 10000);
        waitForToast("登录成功");
        assertEquals(Activity.RESULT_OK, shadowOf(mLogin).getResultCode());
        // The nickname comes from the server's answer for this account.
        assertEquals("演示用户", mEngine.getUserInfo().NickName);
    }

    @Test
    public void checksFieldsAndShowsTheServersMessage() {
        type(mLogin, R.id.email, "demo@example.com");
        mLogin.findViewById(R.id.login).performClick();
        // The three clicks check in turn a missing password, a malformed email, and then the
        // server's refusal of a wrong password, each shown as a toast.
        waitForToast("邮箱和密码不能为空");
        type(mLogin, R.id.email, "demo.example.com");
        type(mLogin, R.id.psw, "123456");
        mLogin.findViewById(R.id.login).performClick();
        waitForToast("邮箱格式不正确");
        type(mLogin, R.id.email, "demo@example.com");
        type(mLogin, R.id.psw, "654321");
        mLogin.findViewById(R.id.login).performClick();
        waitForToast("密码错误");
        // A refused login keeps the screen open and stores no user.
        assertFalse(mLogin.isFinishing());
        assertEquals(null, mEngine.getUserInfo());
    }

    @Test
    public void logsInThroughWeiboAndQZone() {
        mLogin.findViewById(R.id.weibo).performClick();
        AppTestSupport.waitFor(mLogin::isFinishing, 10000);
        assertEquals(Activity.RESULT_OK, shadowOf(mLogin).getResultCode());
        // The weibo button leads to a user name with prefix social_1_, and the qq button to
        // social_6_.
        assertTrue(mEngine.getUserInfo().UserName.startsWith("social_1_"));
        assertFalse(ShadowDialog.getLatestDialog().isShowing());

        // The first user is deleted and a new LoginActivity is built. The first one has finished,
        // and the next assertion must not see the earlier user.
        mEngine.deleteUserInfo();
        LoginActivity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        login.findViewById(R.id.qq).performClick();
        AppTestSupport.waitFor(login::isFinishing, 10000);
        assertTrue(mEngine.getUserInfo().UserName.startsWith("social_6_"));
    }

    @Test
    public void cancelledSocialLoginClosesTheSpinner() throws Exception {
        // The stand-in SDK always authorizes, so the cancel a user makes in the SDK's screen is
        // played by calling the screen's listener as the SDK does.
        mLogin.showProgressDialog("正在登录...");
        // mActionListener is private, so it is read through reflection.
        Field f = LoginActivity.class.getDeclaredField("mActionListener");
        f.setAccessible(true);
        Platform qzone = ShareSDK.getPlatform(mLogin, QZone.NAME);
        ((PlatformActionListener) f.get(mLogin)).onCancel(qzone, Platform.ACTION_AUTHORIZING);
        // The cancel must show the cancel toast, close the spinner opened above, and leave the
        // screen open.
        waitForToast("授权取消");
        assertFalse(ShadowDialog.getLatestDialog().isShowing());
        assertFalse(mLogin.isFinishing());
    }

    @Test
    public void registersThenOpensTheProfile() {
        mLogin.findViewById(R.id.reg).performClick();
        Intent toRegister = AppTestSupport.nextStarted(mLogin);
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, toRegister).setup().get();
        // nanoTime makes the address new on every run, so the server does not refuse it as already
        // registered.
        String email = "new" + System.nanoTime() + "@example.com";
        type(reg, R.id.email, email);
        type(reg, R.id.nickname, "新读者");
        type(reg, R.id.psw, "secret");
        type(reg, R.id.psw_confirm, "secret");
        reg.findViewById(R.id.reg).performClick();
        AppTestSupport.waitFor(reg::isFinishing, 10000);
        waitForToast("注册成功");
        assertEquals(Activity.RESULT_OK, shadowOf(reg).getResultCode());

        // Registration opens the profile screen with is_from_register set, and that screen then
        // shows the new nickname.
        Intent toProfile = AppTestSupport.nextStarted(reg);
        assertEquals(UserDetailInfoActivity.class.getName(), toProfile.getComponent().getClassName());
        assertTrue(toProfile.getBooleanExtra("is_from_register", false));
        UserDetailInfoActivity profile = Robolectric.buildActivity(UserDetailInfoActivity.class, toProfile)
                .setup().get();
        assertEquals("新读者", ((TextView) profile.findViewById(R.id.user_detail_info_nickname_tv)).getText().toString());
        assertEquals(email, mEngine.getUserInfo().UserName);

        // Feeding RESULT_OK from the register screen back to the login screen must make it finish
        // with RESULT_OK too.
        shadowOf(mLogin).receiveResult(toRegister, Activity.RESULT_OK, null);
        assertTrue(mLogin.isFinishing());
        assertEquals(Activity.RESULT_OK, shadowOf(mLogin).getResultCode());
    }

    @Test
    public void registerChecksFieldsInOrder() {
        mLogin.findViewById(R.id.reg).performClick();
        RegisterActivity reg = Robolectric.buildActivity(RegisterActivity.class, AppTestSupport.nextStarted(mLogin))
                .setup().get();
        // Each click fixes only the field the previous toast named, so the toasts show the order
        // of checks. A missing confirmation counts as an empty email or password; then come
        // nickname, email format and mismatch, and last the server's refusal.
        type(reg, R.id.email, "reader@example.com");
        type(reg, R.id.psw, "123456");
        reg.findViewById(R.id.reg).performClick();
        waitForToast("邮箱和密码不能为空");
        type(reg, R.id.psw_confirm, "123456");
        reg.findViewById(R.id.reg).performClick();
        waitForToast("昵称不能为空");
        type(reg, R.id.nickname, "读者");
        type(reg, R.id.email, "reader");
        reg.findViewById(R.id.reg).performClick();
        waitForToast("邮箱格式不正确");
        type(reg, R.id.email, "reader@example.com");
        type(reg, R.id.psw_confirm, "1234567");
        reg.findViewById(R.id.reg).performClick();
        waitForToast("两次输入的密码不一致");
        // An address already registered: the server refuses it.
        type(reg, R.id.psw_confirm, "123456");
        reg.findViewById(R.id.reg).performClick();
        waitForToast("注册失败");
        assertFalse(reg.isFinishing());
    }
}
