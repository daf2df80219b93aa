/*
 * Stand-in for the app's back end, which can't be had: the account screens' services (orders list and
 * close, change password, notices, feedback, the evaluation words), each answered from the records of
 * the request's account.
 */
package stubserver;

import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Date;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

public final class AccountServices {
    private AccountServices() {}

    static void install(StandInServer server) {
        server.register("Main.getOrderList", AccountServices::orderList);
        server.register("Main.closeOrder", AccountServices::closeOrder);
        server.register("User.RestPWD", AccountServices::changePassword);
        server.register("User.MessageList", AccountServices::messageList);
        server.register("User.MessageRead", AccountServices::messageRead);
        server.register("Feedback.feedback", AccountServices::feedback);
        server.register("GetWord.getword", AccountServices::evaluationWords);
    }

    /** result: the account's orders, oldest first (the app lists them newest first). */
    static Object orderList(Request r) {
        return r.records().orders(r.account().userId);
    }

    /** order_no of the account's unpaid order → closed (status 2); a paid or closed one can't be closed. */
    static Object closeOrder(Request r) {
        String orderNo = r.need("order_no");
        synchronized (r.records()) {
            Records.Order order = r.records().order(orderNo);
            if (order == null || !order.user_id().equals(r.account().userId)) throw new Failure("404", "没有这个订单");
            if (order.status() != 0) throw new Failure("409", "订单已付款或已关闭");
            r.records().putOrder(order.with(2, order.paytype()));
        }
        return Map.of("order_no", orderNo, "status", 2);
    }

    /** old_password, new_password (RSA-encrypted, so only checked present) → success. */
    static Object changePassword(Request r) {
        r.require("old_password", "new_password");
        return Map.of("message", "修改成功");
    }

    /** result: the account's notices, newest first, with read_status "0"/"1". */
    static Object messageList(Request r) {
        return r.records().messages(r.account().userId, now());
    }

    /** id of one of the account's notices → marked read. */
    static Object messageRead(Request r) {
        String id = r.need("id");
        if (!r.records().readMessage(r.account().userId, id, now())) throw new Failure("404", "没有这条消息");
        return Map.of("id", id, "read_status", "1");
    }

    /** content (text) and pictures (parts with a filename) → recorded; result: its id and picture count. */
    static Object feedback(Request r) {
        String content = r.need("content");
        List<Request.Part> images = new ArrayList<>();
        for (Request.Part p : r.files) if (p.data().length > 0) images.add(p);
        Records.Feedback f = r.records().addFeedback(r.account().userId, content, images);
        return Map.of("feedback_id", f.id(), "images", images.size());
    }

    static final int PAGE_WORDS = 150;

    /**
     * page (from 1; default 1) of the evaluation word bank, 150 words a page → result{allwordnum,
     * words: [{group1..group5}]}: each entry holds five consecutive groups of 5 words (empty lists
     * past the bank's end).
     */
    static Object evaluationWords(Request r) {
        int page;
        try {
            page = Integer.parseInt(r.param("page", "1").trim());
        } catch (NumberFormatException e) {
            throw new Failure("422", "页码不对");
        }
        if (page < 1) throw new Failure("422", "页码不对");
        List<String> bank = CourseData.evaluationWords();
        List<String> shown = bank.subList(Math.min(bank.size(), (page - 1) * PAGE_WORDS), Math.min(bank.size(), page * PAGE_WORDS));
        List<Map<String, Object>> entries = new ArrayList<>();
        for (int i = 0; i < shown.size(); i += 25) {
            Map<String, Object> entry = new LinkedHashMap<>();
            for (int g = 0; g < 5; g++) {
                List<Map<String, String>> words = new ArrayList<>();
                for (int w = i + g * 5; w < Math.min(shown.size(), i + g * 5 + 5); w++) {
                    words.add(Map.of("word", shown.get(w)));
                }
                entry.put("group" + (g + 1), words);
            }
            entries.add(entry);
        }
        return Map.of("allwordnum", bank.size(), "words", entries);
    }

    static String now() {
        return new SimpleDateFormat("yyyy-MM-dd HH:mm:ss", Locale.CHINA).format(new Date());
    }
}
