/*
 * Drives the account screens end to end under Robolectric against the local server. Each test
 * builds a real activity, types into its fields and taps, then turns the main looper through
 * TestHost.waitFor until a toast or a view change shows the reply has come back. The server is
 * started once and shared by every test, so a test that replaces a service puts the old one back
 * in a finally block or when its hold is closed.
 */
package com.we.cjwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.os.Looper;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.TextView;

import com.we.cjwords.common.bean.ApiResult;
import com.we.cjwords.common.bean.PlanStats;
import com.we.cjwords.user.ForgetPasswordActivity;
import com.we.cjwords.user.LoginActivity;
import com.we.cjwords.user.RegisterActivity;
import com.we.cjwords.user.UserInfoManager;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.time.Duration;

import retrofit2.Response;
import stubserver.Reply;
import stubserver.Service;
import stubserver.StandInServer;

/**
 * The start and the account jobs: sign-in, sign-up, password recovery and the login-conflict
 * dialog, against the stand-in server.
 */
@RunWith(RobolectricTestRunner.class)
public class UserJobsTest {

    @Before
    public void setUp() throws Exception {
        // TestHost.start starts the server only the first time but runs UserInfoManager's init on
        // every call, so each test's new application gets set up again.
        TestHost.start();
    }

    private static void type(Activity a, int id, String text) {
        ((EditText) a.findViewById(id)).setText(text);
    }

    /**
     * Only the newest toast counts, so a wait passes only once the expected text is the latest
     * message, not merely shown at some point earlier.
     */
    private static String toast() {
        return ShadowToast.getTextOfLatestToast();
    }

    @Test
    public void startWithoutUserOpensSignIn() {
        // With no saved user the launcher finishes at once and asks for LoginActivity; the test
        // reads that intent and starts nothing.
        Activity main = Robolectric.buildActivity(CJViewGroupActivity.class).setup().get();
        assertTrue(main.isFinishing());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(main).getNextStartedActivity().getComponent().getClassName());
    }

    @Test
    public void signInChecksInputThenEncryptsWithItsKey() throws Exception {
        Activity login = Robolectric.buildActivity(LoginActivity.class).setup().get();
        View submit = login.findViewById(R.id.relayoutlogin);
        submit.performClick();
        // The three taps walk the input checks in order: empty fields give the missing-phone
        // toast, "12345" fails the phone format check, and the 11-digit "13800138000" gets past
        // them to the encryption step.
        TestHost.waitFor(() -> "请输入手机号".equals(toast()));
        type(login, R.id.user_et_logo, "12345");
        type(login, R.id.password_et_logo, "secret1");
        submit.performClick();
        TestHost.waitFor(() -> "手机号格式不正确".equals(toast()));
        type(login, R.id.user_et_logo, "13800138000");
        submit.performClick();
        // the key literal is used as the code holds it; its own catch answers
        TestHost.waitFor(() -> "网络出错，请检查网络设置".equals(toast()));
    }

    @Test
    public void signUpOpensMainScreenAndIsRemembered() throws Exception {
        Activity reg = Robolectric.buildActivity(RegisterActivity.class).setup().get();
        type(reg, R.id.edit_phone, "13800138000");
        Button getCode = (Button) reg.findViewById(R.id.btn_getcode);
        getCode.performClick();
        TestHost.waitFor(() -> "发送成功".equals(toast()));
        // The button label ending with the resend suffix shows that a successful send started the
        // countdown.
        assertTrue(getCode.getText().toString().endsWith("S后重新获取"));

        EditText code = (EditText) reg.findViewById(R.id.edit_code);
        // The code field is checked when it loses focus, so two digits are typed and focus then
        // moves to the password field; the error tip must become visible with the error drawable.
        code.requestFocus();
        code.setText("12");
        reg.findViewById(R.id.edit_password).requestFocus();
        TextView tip = (TextView) reg.findViewById(R.id.tv_error);
        assertEquals(View.VISIBLE, tip.getVisibility());
        assertEquals(R.drawable.error, shadowOf(tip.getBackground()).getCreatedFromResId());

        code.setText("1234");
        // A three-character password passes the code check but fails the six-character minimum,
        // which gives the password-format toast.
        type(reg, R.id.edit_password, "123");
        type(reg, R.id.edit_password_again, "123");
        reg.findViewById(R.id.register_button).performClick();
        TestHost.waitFor(() -> "密码格式不对，长度至少为6位".equals(toast()));

        type(reg, R.id.edit_password, "secret1");
        type(reg, R.id.edit_password_again, "secret1");
        reg.findViewById(R.id.register_button).performClick();
        View success = reg.findViewById(R.id.register_success);
        TestHost.waitFor(() -> success.getVisibility() == View.VISIBLE);
        assertTrue(UserInfoManager.getInstance().getUserid().length() > 0);
        // Advancing the main looper's clock by 3 s runs work posted with a delay, so the intent
        // for the main screen can be read afterwards.
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertEquals(CJViewGroupActivity.class.getName(),
                shadowOf(reg).getNextStartedActivity().getComponent().getClassName());

        // A fresh launch now finds the saved user, so it stays open, starts nothing else and shows
        // the pager.
        Activity next = Robolectric.buildActivity(CJViewGroupActivity.class).setup().get();
        assertTrue(!next.isFinishing());
        assertNull(shadowOf(next).getNextStartedActivity());
        assertNotNull(next.findViewById(R.id.viewpager));
    }

    @Test
    public void forgottenPasswordIsReset() throws Exception {
        Activity forget = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
        type(forget, R.id.user_et_phone, "13800138000");
        forget.findViewById(R.id.btn_getcode).performClick();
        TestHost.waitFor(() -> "验证码已发送".equals(toast()));
        type(forget, R.id.edit_code, "5678");
        forget.findViewById(R.id.relayout_next).performClick();
        View step2 = forget.findViewById(R.id.ll_forget_pw2);
        TestHost.waitFor(() -> step2.getVisibility() == View.VISIBLE);
        assertEquals("重新设置密码", ((TextView) forget.findViewById(R.id.forgetpw_text)).getText().toString());
        type(forget, R.id.et_newPassword, "newpass1");
        type(forget, R.id.pre_edit_newpw, "newpass1");
        forget.findViewById(R.id.relayout_over).performClick();
        TestHost.waitFor(() -> "密码修改成功".equals(toast()));
        // A successful reset closes the screen itself.
        assertTrue(forget.isFinishing());

        // a code sent by a reply that carries no result
        StandInServer server = TestHost.start();
        // replace returns the service it removes, and the finally block restores it, so later
        // tests get the normal reply again.
        Service check = server.replace("Resetpwd.check", r -> Reply.ok(null));
        try {
            Activity again = Robolectric.buildActivity(ForgetPasswordActivity.class).setup().get();
            type(again, R.id.user_et_phone, "13800138000");
            again.findViewById(R.id.btn_getcode).performClick();
            // The latest toast is still the reset-success message here, so this wait passes only
            // when the new send shows its own toast, even though the reply's result is null.
            TestHost.waitFor(() -> "验证码已发送".equals(toast()));
        } finally {
            server.replace("Resetpwd.check", check);
        }
    }

    @Test
    public void accountScreensLeftBeforeTheirReplyStayClosed() throws Exception {
        ActivityController<ForgetPasswordActivity> forget = Robolectric.buildActivity(ForgetPasswordActivity.class).setup();
        type(forget.get(), R.id.user_et_phone, "13800138000");
        // The held reply is let go only when the block closes, after the screen has been
        // destroyed; the test passes as long as handling that late reply raises nothing.
        try (AutoCloseable late = TestHost.holdReplies("Resetpwd.check")) {
            forget.get().findViewById(R.id.btn_getcode).performClick();
            forget.pause().stop().destroy();
        }

        ActivityController<RegisterActivity> reg = Robolectric.buildActivity(RegisterActivity.class).setup();
        type(reg.get(), R.id.edit_phone, "13800138000");
        reg.get().findViewById(R.id.btn_getcode).performClick();
        TestHost.waitFor(() -> "发送成功".equals(toast()));
        type(reg.get(), R.id.edit_code, "1234");
        type(reg.get(), R.id.edit_password, "secret1");
        type(reg.get(), R.id.edit_password_again, "secret1");
        reg.get().findViewById(R.id.register_button).performClick();
        TestHost.waitFor(() -> reg.get().findViewById(R.id.register_success).getVisibility() == View.VISIBLE);
        // The screen is destroyed after the success view shows but before the 3 s delay has run,
        // so no main-screen intent may follow.
        reg.pause().stop().destroy();
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofSeconds(3));
        assertNull(shadowOf(reg.get()).getNextStartedActivity());

        ActivityController<RegisterActivity> again = Robolectric.buildActivity(RegisterActivity.class).setup();
        type(again.get(), R.id.edit_phone, "13800138001");
        // A second number is used so the verify-code request is a fresh one, held in the same way
        // until the screen is gone.
        try (AutoCloseable late = TestHost.holdReplies("user.VerifyCode")) {
            again.get().findViewById(R.id.btn_getcode).performClick();
            again.pause().stop().destroy();
        }
    }

    @Test
    public void conflictReplyOpensDialogThatSignsOut() throws Exception {
        // With this saved user, the plan-count request is answered with error code "400", which
        // the assertion below checks.
        UserInfoManager.getInstance().saveUesrInfo(RuntimeEnvironment.getApplication(), "10001", "13800138000", "stale");
        Response<ApiResult<PlanStats>> reply = ApiClient.getInstance().getPlanCount().execute();
        assertEquals("400", reply.body().getErrorcode());

        GuideActivity screen = Robolectric.buildActivity(GuideActivity.class).setup().get();
        // The code arrives as a string and is parsed, so "400" becomes 400 before it reaches the
        // dialog.
        screen.showLoginConflictDialog(Integer.parseInt(reply.body().getErrorcode()));
        shadowOf(Looper.getMainLooper()).idle();
        Dialog dialog = ShadowDialog.getLatestDialog();
        assertEquals("您的账号已在其他设备登录", ((TextView) dialog.findViewById(R.id.content)).getText().toString());
        // The positive button clears the saved user, so getUserid returns an empty string; it also
        // asks for LoginActivity and finishes the screen.
        dialog.findViewById(R.id.positiveBtn).performClick();
        assertEquals("", UserInfoManager.getInstance().getUserid());
        assertEquals(LoginActivity.class.getName(),
                shadowOf(screen).getNextStartedActivity().getComponent().getClassName());
        assertTrue(screen.isFinishing());
    }
}
