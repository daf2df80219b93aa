/*
 * Drives the signed-in account screens end to end under Robolectric against a local StandInServer.
 * Each test starts the server through TestHost, creates a fresh account and saves it as the
 * current user. It then opens a screen by clicking its entry on CJViewGroupActivity. Assertions
 * read visible text, toasts and dialogs, and check what the server recorded. Asynchronous replies
 * are awaited with TestHost.waitFor, or by sleeping and then idling the main looper. Tests that
 * take the server offline or replace a service restore it in a finally block.
 */
package com.we.cjwords;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotSame;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.Dialog;
import android.content.Intent;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.net.Uri;
import android.os.Looper;
import android.support.v4.view.ViewPager;
import android.support.v7.widget.RecyclerView;
import android.view.View;
import android.widget.EditText;
import android.widget.FrameLayout;
import android.widget.ImageView;
import android.widget.TextView;

import com.we.cjwords.common.adapter.OrderAdapter;
import com.we.cjwords.common.bean.Order;
import com.we.cjwords.recitewords.EvaluateActivity;
import com.we.cjwords.user.LoginActivity;
import com.we.cjwords.user.UserInfoManager;
import com.we.cjwords.util.AppPaths;

import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowDialog;
import org.robolectric.shadows.ShadowToast;

import java.awt.image.BufferedImage;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.List;
import java.util.Map;
import java.util.UUID;

import javax.imageio.ImageIO;

import stubserver.CourseData;
import stubserver.Records;
import stubserver.Reply;
import stubserver.Service;
import stubserver.StandInServer;

/**
 * The account screens, each opened from the main screen's entries as a signed-in user would:
 * orders, settings, change password, messages, feedback (screen and dialog), word evaluation.
 */
@RunWith(RobolectricTestRunner.class)
@Config(qualifiers = "h1280dp")
public class AccountJobsTest {
    private StandInServer server;
    private Records.Account user;

    @Before
    public void setUp() throws Exception {
        server = TestHost.start();
        // A random device id keeps each test's account apart from accounts made by earlier tests.
        user = server.records().createAccount("cipher", "device-" + UUID.randomUUID());
        // Signs the app in as this account before any screen is built, so requests carry its user
        // id.
        UserInfoManager.getInstance().saveUesrInfo(RuntimeEnvironment.getApplication(), user.userId, "13800138000", user.salt());
    }

    private static Activity open(int entry) {
        // setup() runs the main screen through its full start, so its entries exist before the
        // click.
        Activity main = Robolectric.buildActivity(CJViewGroupActivity.class).setup().get();
        main.findViewById(entry).performClick();
        // The click only records the intent it started; TestHost.follow opens the screen from that
        // intent.
        return TestHost.follow(main);
    }

    private static String toast() {
        // Returns the text of the newest toast, or null if none has been shown yet.
        return ShadowToast.getTextOfLatestToast();
    }

    private static String text(View root, int id) {
        return ((TextView) root.findViewById(id)).getText().toString();
    }

    private Records.Order order(String title, int status) {
        // The "T" prefix plus the server's next id keeps order numbers unique. Status 0, 1 and 2
        // show as unpaid, paid and closed, as the orders test checks.
        Records.Order o = new Records.Order("T" + server.records().nextId("test-order", 1), "1", title, "19.90", "40",
                "2017-03-01 10:00:00", "Alipay", status, "", user.userId);
        server.records().putOrder(o);
        return o;
    }

    private static void pick(Activity screen, int slot) throws IOException {
        pick(screen, slot, ".png");
    }

    /** Picks a new picture whose file name ends so (null: a picture the app can't read). */
    private static void pick(Activity screen, int slot, String ending) throws IOException {
        // The click must request ACTION_GET_CONTENT, and the result is then delivered back to the
        // same screen.
        screen.findViewById(slot).performClick();
        ShadowActivity.IntentForResult asked = shadowOf(screen).getNextStartedActivityForResult();
        assertEquals(Intent.ACTION_GET_CONTENT, asked.intent.getAction());
        // With a null ending the URI points at nothing the app can open.
        Uri picked = Uri.parse("content://nowhere/1");
        if (ending != null) {
            // An empty ending gives a file name with no extension, although the content is still
            // PNG.
            File png = File.createTempFile("photo", ending);
            // Writes a real 40×30 image, so any file the app accepts can be decoded.
            ImageIO.write(new BufferedImage(40, 30, BufferedImage.TYPE_INT_RGB), "png", png);
            picked = Uri.fromFile(png);
        }
        shadowOf(screen).receiveResult(asked.intent, Activity.RESULT_OK, new Intent().setData(picked));
    }

    @Test
    public void ordersListStatesPayAndCancel() throws Exception {
        order("已付课程", 1);
        order("已关课程", 2);
        Records.Order unpaid = order("四级核心词汇", 0);
        Activity orders = open(R.id.entry_orders);
        RecyclerView list = (RecyclerView) orders.findViewById(R.id.recycler_view);
        // The list loads asynchronously, so the test waits for all three rows before reading them.
        TestHost.waitFor(() -> list.getChildCount() == 3);
        View first = list.getChildAt(0);
        // Rows come newest first: the order created last is on top.
        assertEquals("四级核心词汇", text(first, R.id.text_title));
        assertEquals("未付款", text(first, R.id.payinfo));
        // The stored pay type "Alipay" is shown under its Chinese name.
        assertEquals("支付方式:  支付宝", text(first, R.id.text2));
        assertEquals("已关闭", text(list.getChildAt(1), R.id.payinfo));
        assertEquals("已付款", text(list.getChildAt(2), R.id.payinfo));
        // A paid order offers no pay button.
        assertEquals(View.GONE, list.getChildAt(2).findViewById(R.id.pay_view).getVisibility());

        first.findViewById(R.id.pay_view).performClick();
        // Paying opens PayActivity for a result, with the order number and price as extras.
        Intent pay = shadowOf(orders).getNextStartedActivityForResult().intent;
        assertEquals("com.we.cjwords.wordbank.PayActivity", pay.getComponent().getClassName());
        assertEquals(unpaid.order_no(), pay.getStringExtra("order_no"));
        assertEquals("19.90", pay.getStringExtra("price"));

        first.findViewById(R.id.cancel_view).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("确定要取消这个订单吗？", text(ask.getWindow().getDecorView(), R.id.dialog_message));
        // Confirming the dialog closes the order on the server (status 2), and the row's label
        // follows.
        ask.findViewById(R.id.dialog_positive).performClick();
        TestHost.waitFor(() -> "已关闭".equals(text(list.getChildAt(0), R.id.payinfo)));
        assertEquals(2, server.records().order(unpaid.order_no()).status());
        // a reload that fails keeps the orders and ends the loading view
        server.offline();
        try {
            // Returning from PayActivity triggers a reload, which fails here because the server is
            // offline.
            shadowOf(orders).receiveResult(pay, Activity.RESULT_CANCELED, null);
            TestHost.waitFor(() -> orders.findViewById(R.id.ll_loading).getVisibility() == View.GONE);
        } finally {
            // Brings the server back even if the wait fails, so later tests can still reach it.
            server.online();
        }
        // The failed reload left the three rows already shown.
        assertEquals(3, list.getChildCount());

        orders.onBackPressed();
        Intent back = shadowOf(orders).getNextStartedActivity();
        assertEquals(CJViewGroupActivity.class.getName(), back.getComponent().getClassName());
        // Back returns to the main screen as a new task, clearing this one.
        assertTrue((back.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TASK) != 0);
    }

    @Test
    public void reboundOrderRowLoadsItsOwnCover() {
        List<Order> list = new ArrayList<>();
        for (String id : new String[] {"1", "2"}) {
            Order order = new Order();
            order.setPaytype("Alipay");
            order.setImage(ApiClient.BASE_URL + "res/img/course/" + id + ".png");
            list.add(order);
        }
        OrderAdapter adapter = new OrderAdapter(RuntimeEnvironment.getApplication(), list);
        OrderAdapter.OrderViewHolder holder = adapter.onCreateViewHolder(new FrameLayout(RuntimeEnvironment.getApplication()), 0);
        // Binding position 0 and then 1 on one holder mimics a recycled row.
        adapter.onBindViewHolder(holder, 0);
        ImageView cover = holder.itemView.findViewById(R.id.image_view);
        ColorDrawable first = new ColorDrawable(Color.RED);
        cover.setImageDrawable(first);
        adapter.onBindViewHolder(holder, 1);
        // The red drawable set between the binds must be replaced, so a recycled row never shows
        // the earlier order's cover.
        assertNotSame(first, cover.getDrawable());
    }

    @Test
    public void settingsShowAndClearCacheThenSignOut() throws Exception {
        // The nested folder proves that the size counts files below the top level.
        File nested = new File(AppPaths.CACHE_PATH, "audio/s1");
        nested.mkdirs();
        try (FileOutputStream out = new FileOutputStream(new File(AppPaths.CACHE_PATH, "a.zip"))) {
            out.write(new byte[1024 * 1024]);
        }
        try (FileOutputStream out = new FileOutputStream(new File(nested, "b.mp3"))) {
            out.write(new byte[512 * 1024]);
        }
        Activity settings = open(R.id.entry_setting);
        // 1 MiB plus 0.5 MiB shows as 1.50M.
        assertEquals("1.50M", text(settings.getWindow().getDecorView(), R.id.tv_memory_size));
        settings.findViewById(R.id.clear_memory).performClick();
        Dialog ask = ShadowDialog.getLatestDialog();
        assertEquals("您确定要清除缓存吗？", text(ask.getWindow().getDecorView(), R.id.dialog_message));
        ask.findViewById(R.id.dialog_positive).performClick();
        // Runs the work the confirm click posted before the label and toast are read.
        shadowOf(Looper.getMainLooper()).idle();
        assertEquals("0.00M", text(settings.getWindow().getDecorView(), R.id.tv_memory_size));
        assertEquals("为您清除了1.50M缓存", toast());
        // Clearing removes the cache folder itself, not just its files.
        assertFalse(new File(AppPaths.CACHE_PATH).exists());
        Activity reopened = open(R.id.entry_setting);
        // A newly opened settings screen measures again and finds nothing.
        assertEquals("0.00M", text(reopened.getWindow().getDecorView(), R.id.tv_memory_size));

        settings.findViewById(R.id.layout2).performClick();
        assertEquals(LoginActivity.class.getName(), shadowOf(settings).getNextStartedActivity().getComponent().getClassName());
        // Signing out clears the saved user id and opens the login screen.
        assertEquals("", UserInfoManager.getInstance().getUserid());
    }

    @Test
    public void changePasswordRefusesShortAndStopsAtItsKey() throws Exception {
        Activity settings = open(R.id.entry_setting);
        settings.findViewById(R.id.layout1).performClick();
        Activity modify = TestHost.follow(settings);
        ((EditText) modify.findViewById(R.id.old_password)).setText("secret1");
        ((EditText) modify.findViewById(R.id.new_password)).setText("abc");
        modify.findViewById(R.id.right_textview).performClick();
        // "abc" is under six characters, so the screen refuses it with a toast.
        TestHost.waitFor(() -> "新密码最少六位".equals(toast()));
        ((EditText) modify.findViewById(R.id.new_password)).setText("secret2");
        modify.findViewById(R.id.right_textview).performClick();
        // the key literal is used as the code holds it: encryption fails, its catch only logs
        Thread.sleep(300);
        shadowOf(Looper.getMainLooper()).idle();
        // The toast is still the earlier one, so no new message was shown.
        assertEquals("新密码最少六位", toast());
        // The screen stays open.
        assertFalse(modify.isFinishing());
    }

    @Test
    public void messagesListAndFirstIsMarkedRead() throws Exception {
        Activity messages = open(R.id.entry_messages);
        assertEquals("消息通知", text(messages.getWindow().getDecorView(), R.id.title_name));
        // Opening the list makes the app mark message 1 as read on the server.
        TestHost.waitFor(() -> server.records().messages(user.userId, "").stream()
                .anyMatch(m -> m.id.equals("1") && m.read_status().equals("1")));
        RecyclerView list = (RecyclerView) messages.findViewById(R.id.recycler_view);
        assertEquals(2, list.getAdapter().getItemCount());
        // The API call runs synchronously on the test thread to confirm that the server's reply
        // now carries the read mark.
        String reply = ApiClient.getInstance().getMessageList().execute().body();
        assertTrue(reply, reply.contains("\"id\":\"1\"") && reply.contains("\"read_status\":\"1\""));
    }

    @Test
    public void feedbackRefusesEmptyTextAndUploadsTextWithPicture() throws Exception {
        Activity feedback = open(R.id.entry_feedback);
        assertEquals("意见反馈", text(feedback.getWindow().getDecorView(), R.id.title_name));
        feedback.findViewById(R.id.relayout_commit).performClick();
        // Committing with no text is refused before any upload.
        TestHost.waitFor(() -> "请输入描述信息".equals(toast()));
        ((EditText) feedback.findViewById(R.id.edit_message)).append("发音打分太严格");
        // The counter shows the seven characters typed against the 300 limit.
        assertEquals("7/300", text(feedback.getWindow().getDecorView(), R.id.tv_number));
        pick(feedback, R.id.img_feed2);
        feedback.findViewById(R.id.relayout_commit).performClick();
        TestHost.waitFor(() -> "上传成功".equals(toast()));
        // A successful upload closes the screen.
        assertTrue(feedback.isFinishing());
        // The newest feedback the server recorded is the last in its list.
        Records.Feedback sent = server.records().feedbacks().get(server.records().feedbacks().size() - 1);
        assertEquals(user.userId, sent.userId());
        assertEquals("发音打分太严格", sent.content());
        assertEquals(1, sent.images().size());
    }

    @Test
    public void feedbackTextStopsAt300AndOddPicturesAreHandled() throws Exception {
        Activity feedback = open(R.id.entry_feedback);
        EditText message = (EditText) feedback.findViewById(R.id.edit_message);
        message.append("好".repeat(300));
        message.append("多");
        // The 301st character is rejected, and the cursor stays at the end of the text.
        assertEquals("好".repeat(300), message.getText().toString());
        assertEquals(300, message.getSelectionStart());
        // One pick can't be read and the other has no extension.
        pick(feedback, R.id.img_feed1, null);
        pick(feedback, R.id.img_feed2, "");
        feedback.findViewById(R.id.relayout_commit).performClick();
        TestHost.waitFor(() -> "上传成功".equals(toast()));
        // Only one of the two pictures reaches the server.
        assertEquals(1, server.records().feedbacks().get(server.records().feedbacks().size() - 1).images().size());

        Activity dialog = open(R.id.entry_feedback_dialog);
        // The dialog version gets the same two odd pictures in its single slot.
        pick(dialog, R.id.img_feed, null);
        pick(dialog, R.id.img_feed, "");
        ((EditText) dialog.findViewById(R.id.edit_message)).setText("很好用");
        dialog.findViewById(R.id.btn_commit).performClick();
        TestHost.waitFor(() -> "上传成功".equals(toast()) && dialog.isFinishing());
        assertEquals(1, server.records().feedbacks().get(server.records().feedbacks().size() - 1).images().size());
    }

    @Test
    public void feedbackDialogUploadsOneImageAndReplyCodesDecide() throws Exception {
        Activity dialog = open(R.id.entry_feedback_dialog);
        pick(dialog, R.id.img_feed);
        // A second pick into the same slot replaces the first, so one image is sent.
        pick(dialog, R.id.img_feed);
        ((EditText) dialog.findViewById(R.id.edit_message)).setText("很好用");
        dialog.findViewById(R.id.btn_commit).performClick();
        TestHost.waitFor(() -> "上传成功".equals(toast()));
        assertEquals(1, server.records().feedbacks().get(server.records().feedbacks().size() - 1).images().size());

        // a blank text passes the screen's check; the server's 422 is a plain failure
        Activity again = open(R.id.entry_feedback_dialog);
        ((EditText) again.findViewById(R.id.edit_message)).setText("   ");
        again.findViewById(R.id.btn_commit).performClick();
        TestHost.waitFor(() -> "上传失败".equals(toast()));
        // After the failure the dialog stays open, so the same screen can send again.
        assertFalse(again.isFinishing());

        // signed in elsewhere: 400 opens the login-conflict dialog
        server.records().signInFromDevice(user.deviceId());
        ((EditText) again.findViewById(R.id.edit_message)).setText("很好用");
        again.findViewById(R.id.btn_commit).performClick();
        // Waits for a dialog that has a content view, meaning the login-conflict dialog rather
        // than an earlier one.
        TestHost.waitFor(() -> ShadowDialog.getLatestDialog() != null
                && ShadowDialog.getLatestDialog().findViewById(R.id.content) != null);
        assertEquals("您的账号已在其他设备登录", text(ShadowDialog.getLatestDialog().getWindow().getDecorView(), R.id.content));
    }

    @Test
    public void evaluationGridLoadsWordsAndScorePageShowsScore() throws Exception {
        Activity evaluate = open(R.id.entry_evaluate);
        RecyclerView grid = (RecyclerView) evaluate.findViewById(R.id.content_recycler_view);
        TestHost.waitFor(() -> grid.getChildCount() > 0);
        // The default word service supplies 150 words.
        assertEquals(150, grid.getAdapter().getItemCount());
        // The first cell shows the first word from the course data.
        assertEquals(CourseData.evaluationWords().get(0), text(grid.getChildAt(0), R.id.text_view));
        evaluate.findViewById(R.id.start_button).performClick();
        Activity score = TestHost.follow(evaluate);
        ViewPager pages = (ViewPager) score.findViewById(R.id.viewpager);
        assertEquals(2, pages.getAdapter().getCount());
        // Shows the score page's text for a score of 96.
        assertEquals("经综合评分为“96”有待提高", text(pages.getChildAt(0), R.id.tv_score));
    }

    @Test
    public void evaluationGridShowsAnyNumberOfWordsAndOutlivesAServerError() throws Exception {
        // Keeps the original service so the finally block can put it back.
        Service words = server.replace("GetWord.getword", r -> new Reply(500, "text/plain", "down".getBytes()));
        try {
            Robolectric.buildActivity(EvaluateActivity.class).setup();
            // Lets the failing reply arrive and its callback run; the screen must survive it.
            Thread.sleep(500);
            shadowOf(Looper.getMainLooper()).idle();
            List<Map<String, String>> five = List.of(Map.of("word", "one"), Map.of("word", "two"), Map.of("word", "three"),
                    Map.of("word", "four"), Map.of("word", "five"));
            server.replace("GetWord.getword", r -> {
                Thread.sleep(300); // after the empty grid's first layout
                // Five groups of five words make 25 entries, matching "allwordnum".
                return Map.of("allwordnum", 25, "words", List.of(Map.of("group1", five, "group2", five, "group3", five, "group4", five, "group5", five)));
            });
            Activity evaluate = Robolectric.buildActivity(EvaluateActivity.class).setup().get();
            RecyclerView grid = (RecyclerView) evaluate.findViewById(R.id.content_recycler_view);
            TestHost.waitFor(() -> grid.getChildCount() > 0);
            // The grid sizes itself to the 25 words received, not to a fixed count.
            assertEquals(25, grid.getAdapter().getItemCount());
        } finally {
            // Restores the word service for later tests.
            server.replace("GetWord.getword", words);
        }
    }
}
