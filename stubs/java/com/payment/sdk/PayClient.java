/*
 * Stand-in for the payment provider's SDK that PayActivity pays through (the app's real one is
 * unknown and no package registry serves one). It takes no money: pay() answers UNPAID for every
 * order, except one that a test has confirmed with its own call to confirm(), which, as a
 * provider's payment notice would, also posts the payment to the shop's notice URL.
 */
package com.payment.sdk;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.util.Set;
import java.util.concurrent.ConcurrentHashMap;

public final class PayClient {
    public static final int UNPAID = 0, PAID = 1;

    private static final Set<String> confirmed = ConcurrentHashMap.newKeySet();

    private PayClient() {
    }

    /** Asks the provider to pay an order of the given amount: PAID or UNPAID. */
    public static int pay(String orderNo, String amount) {
        return orderNo != null && confirmed.contains(orderNo + "|" + amount) ? PAID : UNPAID;
    }

    /**
     * For tests only: the payer has paid the order. Sends the payment notice (order_no,
     * total_amount) to noticeUrl and, once the shop answers success, lets pay() answer PAID.
     */
    public static void confirm(String noticeUrl, String orderNo, String amount) throws IOException {
        HttpURLConnection http = (HttpURLConnection) new URL(noticeUrl).openConnection();
        http.setRequestMethod("POST");
        http.setDoOutput(true);
        http.setRequestProperty("Content-Type", "application/x-www-form-urlencoded");
        String form = "order_no=" + URLEncoder.encode(orderNo, "UTF-8") + "&total_amount=" + URLEncoder.encode(amount, "UTF-8");
        try (OutputStream out = http.getOutputStream()) {
            out.write(form.getBytes(StandardCharsets.UTF_8));
        }
        String answer;
        try (InputStream in = http.getInputStream()) {
            answer = new String(in.readAllBytes(), StandardCharsets.UTF_8);
        }
        if (!answer.contains("\"success\":\"true\"")) {
            throw new IOException("payment notice refused: " + answer);
        }
        confirmed.add(orderNo + "|" + amount);
    }
}
