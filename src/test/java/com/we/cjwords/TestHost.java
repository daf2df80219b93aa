package com.we.cjwords;

import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Looper;
import android.speech.SpeechRecognizer;

import com.we.cjwords.user.UserInfoManager;

import org.json.JSONObject;

import org.robolectric.Robolectric;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowLooper;
import org.robolectric.shadows.ShadowMediaPlayer;
import org.robolectric.shadows.ShadowSpeechRecognizer;
import org.robolectric.shadows.util.DataSource;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.Callable;
import java.util.concurrent.CopyOnWriteArrayList;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import okhttp3.MultipartBody;
import okhttp3.RequestBody;

import stubserver.Service;
import stubserver.StandInServer;

/**
 * The host's part in tests and in the start example: the stand-in server, the settings that point
 * the app at it, and waiting for replies on the main looper.
 */
public final class TestHost {
    /**
     * Shared by every test in the JVM; only the first start() creates it.
     */
    private static StandInServer server;

    private TestHost() {
    }

    /**
     * Starts the stand-in server once and points the app at it; call it before the app's classes
     * load. Retrofit takes its Android platform (callbacks on the main looper) from java.vm.name.
     */
    public static synchronized StandInServer start() throws IOException {
        System.setProperty("java.vm.name", "Dalvik");
        if (server == null) {
            server = StandInServer.start();
            System.setProperty("cjwords.server", server.baseUrl());
        }
        // Runs on every call, not just the first, because the application object can differ from
        // test to test.
        UserInfoManager.getInstance().init(RuntimeEnvironment.getApplication());
        return server;
    }

    /** Runs the main looper until the condition holds, waiting for the server for up to 10 s. */
    public static void waitFor(Callable<Boolean> condition) throws Exception {
        // counted in rounds: the host's clock stands still between looper steps
        for (int round = 0; round < 500; round++) {
            // Runs only the tasks already due. The server answers on its own thread, so the sleep
            // gives it time to post the reply; 500 rounds of 20 ms is about 10 s.
            shadowOf(Looper.getMainLooper()).idle();
            if (condition.call()) {
                return;
            }
            Thread.sleep(20);
        }
        throw new AssertionError("timed out waiting");
    }

    /**
     * Holds the service's replies until close(), as a slow network would: close() runs the main
     * looper, lets the held replies go, puts the service back, and runs the main looper again once
     * the next reply's callback has reached it (waiting up to 10 s).
     */
    public static AutoCloseable holdReplies(String service) throws IOException {
        StandInServer s = start();
        CountDownLatch release = new CountDownLatch(1);
        // A one-element array lets the lambda reach the service it replaced. The slot is filled
        // only after replace returns, and the lambda reads it only when called.
        Service[] held = new Service[1];
        held[0] = s.replace(service, r -> {
            // The server thread blocks until close() or 10 s, whichever comes first. After a
            // timeout the reply still goes out.
            release.await(10, TimeUnit.SECONDS);
            return held[0].call(r);
        });
        return () -> {
            ShadowLooper main = shadowOf(Looper.getMainLooper());
            // Work already queued, such as the screen's destroy, runs before the reply is let go.
            main.idle();
            release.countDown();
            // From here on, requests are no longer held.
            s.replace(service, held[0]);
            // Keep waiting while the looper has nothing queued, up to 10 s. Stop as soon as the
            // released reply's callback is posted.
            for (int round = 0; round < 500 && main.isIdle(); round++) {
                Thread.sleep(20);
            }
            main.idle();
        };
    }

    /** Starts, as the system would, the activity that the given one asked for last. */
    public static Activity follow(Activity from) {
        // Look at the activity's own starts first, then at starts made through the application
        // context.
        Intent next = shadowOf(from).getNextStartedActivity();
        if (next == null) {
            next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity();
        }
        if (next == null) {
            return null;
        }
        try {
            @SuppressWarnings("unchecked")
            Class<Activity> type = (Class<Activity>) Class.forName(next.getComponent().getClassName());
            // The intent is passed along so the new activity sees its extras.
            return Robolectric.buildActivity(type, next).setup().get();
        } catch (ClassNotFoundException e) {
            throw new IllegalStateException(e);
        }
    }

    /** The host's media player: every clip it is given plays for 2 s, prepared at once; the list
     *  fills with the clips given, in order. */
    public static List<DataSource> media() {
        List<DataSource> given = new CopyOnWriteArrayList<>();
        // Replaces any earlier provider, so only the list from the latest call fills.
        ShadowMediaPlayer.setMediaInfoProvider(source -> {
            given.add(source);
            // 2000 ms of duration, 0 ms preparation delay.
            return new ShadowMediaPlayer.MediaInfo(2000, 0);
        });
        return given;
    }

    /**
     * Signs a new user up through the stand-in's user.singup, as RegisterActivity does, and saves
     * the user as the app's; returns the user_id.
     */
    public static String signUp() throws Exception {
        Map<String, RequestBody> params = new HashMap<>();
        for (String[] p : new String[][]{{"service", "user.singup"}, {"cellphone", "13800138000"}, {"code", "1234"},
                {"password", "secret1"}, {"comfirm", "secret1"}, {"device_id", "02:00:00:00:00:00"}}) {
            params.put(p[0], RequestBody.create(MultipartBody.FORM, p[1]));
        }
        // execute() runs synchronously on this thread, so no looper step is needed.
        JSONObject result = new JSONObject(ApiClient.getInstance().postServiceData(params).execute().body()).getJSONObject("result");
        // The phone saved here must match the cellphone that was signed up.
        UserInfoManager.getInstance().saveUesrInfo(RuntimeEnvironment.getApplication(), result.getString("user_id"),
                "13800138000", result.getString("salt"));
        return result.getString("user_id");
    }

    /**
     * Forgets CommonUtils' last accepted tap: the host's clock starts again at every test, so a tap
     * remembered from an earlier test would hold off the taps of this one.
     */
    public static void forgetLastTap() throws ReflectiveOperationException {
        java.lang.reflect.Field last = com.we.cjwords.util.CommonUtils.class.getDeclaredField("lastActionTime");
        last.setAccessible(true);
        // Static field, hence the null instance; 0 counts as no tap remembered.
        last.setLong(null, 0);
    }

    /** The user says these words: the latest SpeechRecognizer reports them as its results. */
    public static void say(String... words) {
        Bundle results = new Bundle();
        // putStringArrayList needs an ArrayList, and Arrays.asList does not return one.
        results.putStringArrayList(SpeechRecognizer.RESULTS_RECOGNITION, new ArrayList<>(Arrays.asList(words)));
        shadowOf(ShadowSpeechRecognizer.getLatestSpeechRecognizer()).triggerOnResults(results);
    }
}
