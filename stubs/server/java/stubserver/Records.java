/*
 * Stand-in for the app's back end, which can't be had: its records, in memory and thread-safe: accounts
 * (user_id, salt, last device), reset tokens handed out, files served by path, id counters.
 */
package stubserver;

import java.security.SecureRandom;
import java.util.*;

public class Records {
    public static final class Account {
        public final String userId;
        public final String cellphone; // as it arrived: RSA ciphertext
        volatile String salt, deviceId;

        Account(String userId, String cellphone) {
            this.userId = userId;
            this.cellphone = cellphone;
        }

        public String salt() { return salt; }
        public String deviceId() { return deviceId; }
    }

    public record Blob(String contentType, byte[] data) {}

    private static final SecureRandom RANDOM = new SecureRandom();
    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, String> lastUserByDevice = new HashMap<>();
    private final Set<String> resetTokens = new LinkedHashSet<>();
    private final Map<String, Blob> files = new HashMap<>();
    private final Map<String, Integer> counters = new HashMap<>();

    public static String randomHex(int bytes) {
        byte[] b = new byte[bytes];
        RANDOM.nextBytes(b);
        return HexFormat.of().formatHex(b);
    }

    /** The next number of a kind ("user", "order", …) as a string; each kind starts at start. */
    public synchronized String nextId(String kind, int start) {
        return Integer.toString(counters.merge(kind, start, (old, s) -> old + 1));
    }

    /** A new account (new user_id, random salt); it becomes the device's latest account. */
    public synchronized Account createAccount(String cellphone, String deviceId) {
        Account a = new Account(nextId("user", 10001), cellphone);
        accounts.put(a.userId, a);
        signIn(a, deviceId);
        return a;
    }

    /** The account last signed up or in from this device, given a new salt; null if there is none. */
    public synchronized Account signInFromDevice(String deviceId) {
        Account a = accounts.get(lastUserByDevice.get(deviceId));
        return a == null ? null : signIn(a, deviceId);
    }

    private Account signIn(Account a, String deviceId) {
        a.salt = randomHex(16);
        a.deviceId = deviceId;
        lastUserByDevice.put(deviceId, a.userId);
        return a;
    }

    /** The account with this user_id and salt, or null. */
    public synchronized Account authenticate(String userId, String salt) {
        Account a = userId == null ? null : accounts.get(userId);
        return a != null && a.salt.equals(salt) ? a : null;
    }

    public synchronized Account account(String userId) { return accounts.get(userId); }

    public synchronized List<Account> accounts() { return new ArrayList<>(accounts.values()); }

    public synchronized String newResetToken() {
        String t = randomHex(8);
        resetTokens.add(t);
        return t;
    }

    /** Uses up the token if it was handed out and is unused; with token null, the oldest unused one. */
    public synchronized boolean takeResetToken(String token) {
        if (token == null && !resetTokens.isEmpty()) token = resetTokens.iterator().next();
        return token != null && resetTokens.remove(token);
    }

    public synchronized void putFile(String path, String contentType, byte[] data) {
        files.put(trimSlashes(path), new Blob(contentType, data));
    }

    public synchronized Blob file(String path) { return files.get(trimSlashes(path)); }

    static String trimSlashes(String p) { return p.replaceAll("^/+|/+$", ""); }

    /** The grade (优/良/差) a plan's day (yyyy-MM-dd) got, uploaded by the account userId. */
    public record Result(String planId, String date, String score, String userId) {}

    private final List<Result> results = new ArrayList<>();

    /** Records a day's result, replacing an earlier one of the same plan and day. */
    public synchronized void putResult(Result result) {
        results.removeIf(r -> r.planId().equals(result.planId()) && r.date().equals(result.date()));
        results.add(result);
    }

    /** The result of this plan's day, or null. */
    public synchronized Result result(String planId, String date) {
        for (Result r : results) if (r.planId().equals(planId) && r.date().equals(date)) return r;
        return null;
    }

    public synchronized List<Result> results() { return new ArrayList<>(results); }

    /** An order of a course: status 0 unpaid, 1 paid, 2 closed. */
    public record Order(String order_no, String course_id, String title, String price_amout, String word_total,
                        String creattime, String paytype, int status, String image, String user_id) {
        public Order with(int newStatus, String newPaytype) {
            return new Order(order_no, course_id, title, price_amout, word_total, creattime, newPaytype, newStatus, image, user_id);
        }
    }

    private final List<Order> orders = new ArrayList<>();

    /** Adds a new order or replaces the one with the same order_no in its place. */
    public synchronized void putOrder(Order o) {
        for (int i = 0; i < orders.size(); i++) {
            if (orders.get(i).order_no().equals(o.order_no())) {
                orders.set(i, o);
                return;
            }
        }
        orders.add(o);
    }

    public synchronized Order order(String orderNo) {
        for (Order o : orders) if (o.order_no().equals(orderNo)) return o;
        return null;
    }

    /** The account's orders, oldest first. */
    public synchronized List<Order> orders(String userId) {
        List<Order> out = new ArrayList<>();
        for (Order o : orders) if (o.user_id().equals(userId)) out.add(o);
        return out;
    }

    /** Study plans, payment times and stage results (PlanServices). */
    public final PlanRecords plans = new PlanRecords();

    /** A notice to a user; read_status "0" unread, "1" read. */
    public static final class Message {
        public final String id, title, message, date;
        transient final String userId, orderNo;
        volatile String read_status = "0";

        Message(String id, String userId, String orderNo, String title, String message, String date) {
            this.id = id;
            this.userId = userId;
            this.orderNo = orderNo;
            this.title = title;
            this.message = message;
            this.date = date;
        }

        public String read_status() { return read_status; }
    }

    private final List<Message> messages = new ArrayList<>();

    /** The user's notices, newest first: a welcome when the user is first seen, then one per order. */
    public synchronized List<Message> messages(String userId, String now) {
        List<Message> mine = notices(userId, now);
        Collections.reverse(mine);
        return mine;
    }

    private List<Message> notices(String userId, String now) {
        List<Message> mine = new ArrayList<>();
        for (Message m : messages) if (m.userId.equals(userId)) mine.add(m);
        if (mine.isEmpty()) {
            mine.add(addMessage(userId, null, "(系统消息)欢迎使用", "选择课程，制定每天的学习计划，开始背单词吧", now));
        }
        for (Order o : orders(userId)) {
            boolean told = false;
            for (Message m : mine) told |= o.order_no().equals(m.orderNo);
            if (!told) mine.add(addMessage(userId, o.order_no(), "(订单消息)" + o.title(), "订单" + o.order_no() + "已创建，金额￥" + o.price_amout(), now));
        }
        return mine;
    }

    private Message addMessage(String userId, String orderNo, String title, String text, String date) {
        int n = 1;
        for (Message m : messages) if (m.userId.equals(userId)) n++;
        Message m = new Message(Integer.toString(n), userId, orderNo, title, text, date);
        messages.add(m);
        return m;
    }

    /** Marks the user's notice read; false when the user has no notice with this id. */
    public synchronized boolean readMessage(String userId, String id, String now) {
        for (Message m : notices(userId, now)) {
            if (m.id.equals(id)) {
                m.read_status = "1";
                return true;
            }
        }
        return false;
    }

    /** A feedback as it arrived: its text and pictures (multipart parts with a filename). */
    public record Feedback(String id, String userId, String content, List<Request.Part> images) {}

    private final List<Feedback> feedbacks = new ArrayList<>();

    public synchronized Feedback addFeedback(String userId, String content, List<Request.Part> images) {
        Feedback f = new Feedback(nextId("feedback", 1), userId, content, List.copyOf(images));
        feedbacks.add(f);
        return f;
    }

    public synchronized List<Feedback> feedbacks() { return new ArrayList<>(feedbacks); }
}
