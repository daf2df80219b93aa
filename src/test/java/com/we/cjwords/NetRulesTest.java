/*
 * Checks, with no server, the rules behind every call: Gson reads reply envelopes through the
 * registered WordTypeAdapter and ResultDeserializer, and AuthInterceptor adds or leaves out
 * sign-in query parameters. The phone-number check and the Base642 codec are tested as well. The
 * sent() helper runs a real OkHttp chain whose last interceptor answers the request itself, so the
 * rewritten request can be inspected without any network traffic.
 */
package com.we.cjwords;

import static org.junit.Assert.assertArrayEquals;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.google.gson.reflect.TypeToken;
import com.we.cjwords.base.AuthInterceptor;
import com.we.cjwords.common.bean.ApiResponse;
import com.we.cjwords.common.bean.ApiResult;
import com.we.cjwords.common.bean.Course;
import com.we.cjwords.common.bean.ListResponse;
import com.we.cjwords.common.bean.PlanStats;
import com.we.cjwords.common.bean.ResultDeserializer;
import com.we.cjwords.common.bean.WordTypeAdapter;
import com.we.cjwords.user.UserInfoManager;
import com.we.cjwords.util.Base642;
import com.we.cjwords.util.CommonUtils;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.io.ByteArrayInputStream;
import java.io.ByteArrayOutputStream;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.nio.charset.StandardCharsets;
import java.util.ArrayList;
import java.util.List;

import okhttp3.Interceptor;
import okhttp3.MediaType;
import okhttp3.OkHttpClient;
import okhttp3.Protocol;
import okhttp3.Request;
import okhttp3.Response;
import okhttp3.ResponseBody;

/**
 * The rules every server call rests on: the reply envelopes, the sign-in parameters the
 * interceptor adds, the phone-number check and the Base64 codec.
 */
@RunWith(RobolectricTestRunner.class)
public class NetRulesTest {
    /**
     * Registering the adapters makes ListResponse and ApiResult go through the app's own
     * deserializers rather than plain reflection.
     */
    private final Gson gson = new GsonBuilder()
            .registerTypeAdapter(ListResponse.class, new WordTypeAdapter())
            .registerTypeAdapter(ApiResult.class, new ResultDeserializer()).create();

    private ApiResult<PlanStats> result(String json) {
        // The anonymous TypeToken subclass keeps the PlanStats type argument at runtime, so the
        // result object is built as PlanStats.
        return gson.fromJson(json, new TypeToken<ApiResult<PlanStats>>() { }.getType());
    }

    private ListResponse<Course> list(String json) {
        return gson.fromJson(json, new TypeToken<ListResponse<Course>>() { }.getType());
    }

    @Test
    public void envelopesKeepCodeAndTextApart() {
        // success accepts a JSON boolean as well as the string forms used below.
        ApiResult<PlanStats> ok = result("{\"success\":true,\"result\":{\"plan_num\":3}}");
        assertTrue(ok.getSuccess());
        assertEquals(3, (int) ok.getResult().getPlan_num());

        // When only errorcode is present, error reads as "" rather than null, and the reverse case
        // below works the same way.
        ApiResult<PlanStats> codeOnly = result("{\"success\":\"false\",\"errorcode\":\"400\"}");
        assertFalse(codeOnly.getSuccess());
        assertEquals("400", codeOnly.getErrorcode());
        assertEquals("", codeOnly.getError());

        ApiResult<PlanStats> textOnly = result("{\"success\":\"false\",\"error\":\"计划不存在\"}");
        assertEquals("计划不存在", textOnly.getError());
        assertEquals("", textOnly.getErrorcode());

        ListResponse<Course> listCodeOnly = list("{\"success\":\"false\",\"errorcode\":\"605\"}");
        assertEquals("605", listCodeOnly.getErrorcode());
        ListResponse<Course> listTextOnly = list("{\"success\":\"false\",\"error\":\"没有课程\"}");
        assertEquals("没有课程", listTextOnly.getError());
    }

    @Test
    public void envelopesDropEmptyAndMessageOnlyResults() {
        assertNull(result("{\"success\":\"true\",\"result\":{}}").getResult());
        assertNull(result("{\"success\":\"true\",\"result\":{\"message\":\"ok\"}}").getResult());
        // Only "true" counts as success, so "yes" reads as false.
        assertFalse(result("{\"success\":\"yes\",\"result\":{\"plan_num\":1}}").getSuccess());
        // A result object holding a message field is dropped, even when it has other keys.
        assertNull(list("{\"success\":\"true\",\"result\":{\"message\":\"none\",\"x\":1}}").getResult());
        // An array result becomes a list, two courses here.
        assertEquals(2, list("{\"success\":\"true\",\"result\":[{\"course_id\":\"1\"},{\"course_id\":\"2\"}]}").getResult().size());
    }

    @Test
    public void studyReportPassesOnWithItsTimesAndStatuses() throws Exception {
        ApiResponse report = gson.fromJson("{\"success\":\"true\",\"result\":{\"userid\":\"7\",\"time\":{\"s1\":5},"
                + "\"studyStatus\":[{\"date\":\"2026-1-2\",\"score\":80}]}}", ApiResponse.class);
        // A Java serialization round trip fails with NotSerializableException if ApiResponse or
        // any nested type it holds is not Serializable.
        ByteArrayOutputStream bytes = new ByteArrayOutputStream();
        new ObjectOutputStream(bytes).writeObject(report);
        ApiResponse copy = (ApiResponse) new ObjectInputStream(new ByteArrayInputStream(bytes.toByteArray())).readObject();
        assertEquals(5, copy.result.time.s1);
        assertEquals(80, copy.result.studyStatus.get(0).score);
    }

    /** Sends a request through AuthInterceptor and returns the request that would leave. */
    private Request sent(Request request) throws Exception {
        // `seen` collects the request as it reaches the second interceptor, after AuthInterceptor
        // has rewritten it.
        final List<Request> seen = new ArrayList<>();
        OkHttpClient client = new OkHttpClient.Builder()
                .addInterceptor(new AuthInterceptor())
                .addInterceptor(new Interceptor() {
                    @Override
                    public Response intercept(Chain chain) {
                        seen.add(chain.request());
                        return new Response.Builder().request(chain.request()).protocol(Protocol.HTTP_1_1)
                                .code(200).message("OK")
                                .body(ResponseBody.create(MediaType.parse("text/plain"), "body")).build();
                    }
                }).build();
        // Closing the response releases its body.
        client.newCall(request).execute().close();
        return seen.get(0);
    }

    @Test
    public void interceptorSignsRequestsButNotResources() throws Exception {
        // The stored user id "17" and salt "abc" are what the interceptor must append.
        UserInfoManager.getInstance().saveUesrInfo(RuntimeEnvironment.getApplication(), "17", "13800138000", "abc");
        Request plain = sent(new Request.Builder().url("http://127.0.0.1:9/app_service/index.php?service=Plan.getPlanNum").build());
        assertEquals("abc", plain.url().queryParameter("salt"));
        assertEquals("17", plain.url().queryParameter("user_id"));
        assertEquals("Plan.getPlanNum", plain.url().queryParameter("service"));

        // The "Resource" header marks a file fetch. Such a request leaves with no sign-in
        // parameters and without the header itself.
        Request resource = sent(new Request.Builder().url("http://127.0.0.1:9/files/a.mp3").header("Resource", "true").build());
        assertNull(resource.url().queryParameter("salt"));
        assertNull(resource.url().queryParameter("user_id"));
        assertNull(resource.header("Resource"));
    }

    @Test
    public void phoneNumbersAreMainlandMobiles() {
        // Eleven digits starting with 1 and a valid second digit pass; 3 and 9 are shown here,
        // while 2 fails. Ten digits, twelve digits or a letter fail.
        assertTrue(CommonUtils.isPhoneNumber("13800138000"));
        assertTrue(CommonUtils.isPhoneNumber("19912345678"));
        assertFalse(CommonUtils.isPhoneNumber("12800138000"));
        assertFalse(CommonUtils.isPhoneNumber("1380013800"));
        assertFalse(CommonUtils.isPhoneNumber("138001380001"));
        assertFalse(CommonUtils.isPhoneNumber("1380013800a"));
    }

    @Test
    public void base642RoundTripsWithPaddingAndWhitespace() {
        // Every 3 input bytes give 4 characters. A 2-byte tail gets one '=' and a 1-byte tail gets
        // two.
        assertEquals("", Base642.encode(new byte[0]));
        assertEquals("TWFu", Base642.encode("Man".getBytes(StandardCharsets.UTF_8)));
        assertEquals("TWE=", Base642.encode("Ma".getBytes(StandardCharsets.UTF_8)));
        assertEquals("TQ==", Base642.encode("M".getBytes(StandardCharsets.UTF_8)));
        byte[] all = new byte[256];
        for (int i = 0; i < all.length; i++) {
            all[i] = (byte) i;
        }
        String text = Base642.encode(all);
        // All 256 byte values must encode exactly as java.util.Base64's basic encoder does.
        assertEquals(java.util.Base64.getEncoder().encodeToString(all), text);
        // The newline and space inserted after character 40 must be skipped when decoding.
        assertArrayEquals(all, Base642.decode(text.substring(0, 40) + "\n " + text.substring(40)));
        assertArrayEquals("M".getBytes(StandardCharsets.UTF_8), Base642.decode("TQ=="));
    }
}
