/*
 * Builds the Retrofit service through which the app talks to its server. The constructor sets up
 * three things: a Gson instance with custom adapters, an OkHttp client with a 60-second connect
 * timeout and an auth interceptor, and a Retrofit builder bound to BASE_URL. createService turns
 * the shared static builder into an ApiService proxy. The static initializer creates that proxy
 * when the class loads, and getInstance hands it out. ApiService declares each endpoint as a path
 * resolved against BASE_URL, mostly multipart form posts and query-string GETs.
 */
package com.we.cjwords;

import com.google.gson.Gson;
import com.google.gson.GsonBuilder;
import com.we.cjwords.base.AuthInterceptor;
import com.we.cjwords.base.HttpHelper;
import com.we.cjwords.common.bean.ApiResponse;
import com.we.cjwords.common.bean.ApiResult;
import com.we.cjwords.common.bean.Course;
import com.we.cjwords.common.bean.ListResponse;
import com.we.cjwords.common.bean.Order;
import com.we.cjwords.common.bean.Plan;
import com.we.cjwords.common.bean.Plan2;
import com.we.cjwords.common.bean.PlanStats;
import com.we.cjwords.common.bean.PlanStatusResult;
import com.we.cjwords.common.bean.ResultDeserializer;
import com.we.cjwords.common.bean.VideoInfo;
import com.we.cjwords.common.bean.WordGroup;
import com.we.cjwords.common.bean.WordListResponse;
import com.we.cjwords.common.bean.WordTypeAdapter;

import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.OkHttpClient;
import okhttp3.RequestBody;
import okhttp3.ResponseBody;
import retrofit2.Call;
import retrofit2.Retrofit;
import retrofit2.converter.gson.GsonConverterFactory;
import retrofit2.http.GET;
import retrofit2.http.Headers;
import retrofit2.http.Multipart;
import retrofit2.http.POST;
import retrofit2.http.Part;
import retrofit2.http.PartMap;
import retrofit2.http.Query;
import retrofit2.http.QueryMap;
import retrofit2.http.Streaming;
import retrofit2.http.Url;

public class ApiClient {
    /**
     * This is read from the cjwords.server system property, with the default used as a fallback.
     * Retrofit rejects a base URL that does not end in a slash. The proxy is built during class
     * initialization, so assigning a new value later only affects ApiClient instances constructed
     * afterwards.
     */
    public static String BASE_URL = System.getProperty("cjwords.server", "https://api.service.example/");
    /**
     * This field is static, so each constructor call overwrites it, and createService on any
     * instance builds from the most recently constructed configuration.
     */
    private static Retrofit.Builder retrofitBuilder;
    private static ApiService instance;

    static {
        // Because the service is created eagerly here, the lazy branch in getInstance only runs if
        // the field is null at call time.
        instance = new ApiClient().createService();
    }

    private OkHttpClient.Builder okHttpBuilder;

    /**
     * Creation is double-checked under the class lock, so concurrent first callers that find no
     * service build only one.
     */
    public static ApiService getInstance() {
        if (instance == null) {
            synchronized (ApiClient.class) {
                if (instance == null) {
                    instance = new ApiClient().createService();
                }
            }
        }
        return instance;
    }

    public ApiClient() {
        GsonBuilder builder = new GsonBuilder();
        // Lenient parsing accepts loosely formed JSON instead of failing. Disabling HTML escaping
        // leaves characters such as < and = unescaped in any JSON Gson writes.
        builder.setLenient();
        builder.disableHtmlEscaping();
        // These adapters take over conversion of the ListResponse and ApiResult wrapper types that
        // most endpoints below return.
        builder.registerTypeAdapter(ListResponse.class, new WordTypeAdapter());
        builder.registerTypeAdapter(ApiResult.class, new ResultDeserializer());
        Gson gson = builder.create();

        okHttpBuilder = new OkHttpClient.Builder();

        okHttpBuilder.connectTimeout(60L, TimeUnit.SECONDS);
        // This is an application interceptor, so it sees every request made through this client,
        // including resource downloads.
        okHttpBuilder.addInterceptor(new AuthInterceptor());

        retrofitBuilder = new Retrofit.Builder()
                .baseUrl(ApiClient.BASE_URL)
                .client(okHttpBuilder.build())
                .addConverterFactory(HttpHelper.create())
                .addConverterFactory(GsonConverterFactory.create(gson));
    }

    /**
     * Each call builds a new Retrofit and proxy from the static builder. The returned Calls must
     * be executed or enqueued, and each Call can run only once.
     */
    public ApiService createService() {
        return retrofitBuilder.build().create(ApiService.class);
    }

    public static interface ApiService {
        @GET("getstudy_history.php/")
        Call<ApiResponse> getStudyHistory(@QueryMap Map<String, String> params);


        /**
         * Each map entry becomes one multipart part, named by its key.
         */
        @Multipart
        @POST("v2/")
        Call<String> postV2Data(@PartMap Map<String, RequestBody> params);

        @Multipart
        @POST("app_service/")
        Call<String> postServiceData(@PartMap Map<String, RequestBody> params);

        // v2接口
        @Multipart
        @POST("v2/")
        Call<String> postV2Form(@PartMap Map<String, RequestBody> params);

        // 课程详情
        @Multipart
        @POST("app_service/index.php?service=Main.courseDetail")
        Call<String> postCourseDetail(@PartMap Map<String, RequestBody> params);

        // 创建订单
        @Multipart
        @POST("app_service/index.php?service=Main.createOrder")
        Call<String> postCreateOrder(@PartMap Map<String, RequestBody> params);

        // 创建学习计划
        @Multipart
        @POST("app_service/index.php?service=Main.planCreate")
        Call<String> postPlanCreate(@PartMap Map<String, RequestBody> params);

        // 预览学习计划
        @Multipart
        @POST("app_service/index.php?service=main.planPreview")
        Call<String> postPlanPreview(@PartMap Map<String, RequestBody> params);

        // 已经存在的学习计划
        @GET("app_service/index.php?service=Plan.getUserPlan&planinfo=one")
        Call<String> getUserPlan(@Query("planid") String planid, @Query("date") String date);

        @Multipart
        @POST("app_service/")
        Call<String> postServiceForm(@PartMap Map<String, RequestBody> params);

        // 获取学习计划状态
        @GET("app_service/index.php?service=Plan.planStatus")
        Call<ApiResult<PlanStatusResult>> getPlanStatus(@Query("planid") String planid, @Query("planstatus") String planstatus);

        @Multipart
        @POST("app_service/")
        Call<String> postServicePlan(@PartMap Map<String, RequestBody> params);

        /**
         * 获取学习计划
         */
        @GET("app_service/index.php?service=Plan.getuserplan&planinfo=all")
        Call<ListResponse<Plan2>> getAllUserPlans();

        /**
         * 获取学习课程数量
         */
        @GET("app_service/index.php?service=Plan.getPlanNum")
        Call<ApiResult<PlanStats>> getPlanCount();

        /**
         * 获取已购课程
         */
        @GET("app_service/index.php?service=Plan.getCourses&course_status=bought")
        Call<ListResponse<Course>> getBoughtCourses();

        @POST("app_service/index.php?service=Main.getOrderList")
        Call<ListResponse<Order>> getOrderList();

        /**
         * 获取所有课程
         */
        @GET("app_service/index.php?service=Plan.getCourses&course_status=all")
        Call<ListResponse<Course>> getAllCourses();

        @POST("app_service/index.php?service=User.MessageList")
        Call<String> getMessageList();

        @Multipart
        @POST("app_service/index.php?service=User.MessageRead")
        Call<String> readMessage(@Part("id") RequestBody id);

        @GET("app_service/index.php?service=Plan.getCycleMenu")
        Call<String> getCycleMenu(@Query("courseid") String courseId);

        @GET("app_service/index.php?service=Plan.getCycleWord")
        Call<String> getCycleWords(@Query("courseid") String courseId, @Query("key") String key);

        @Multipart
        @POST("app_service/?service=plan.inplan")
        Call<String> checkInPlan(@Part("course_id") RequestBody courseId, @Part("stage") RequestBody stage, @Part("date") RequestBody date);

        @GET("app_service/index.php?service=GetWord.getword")
        Call<WordListResponse> getWordPage(@Query("page") Integer page);

        @GET("app_service/index.php?service=Plan.getCourses")
        Call<String> getCoursesByStatus(@Query("course_status") String status);

        @Multipart
        @POST("app_service/index.php?service=Plan.getStep")
        Call<ApiResult<Plan>> getPlanStep(@Part("course_id") RequestBody courseId, @Part("date") RequestBody date);

        @Headers("Resource:true")
        @GET
        @Streaming
        Call<ResponseBody> downloadResource(@Url String url);

        @Multipart
        @POST("app_service/index.php?service=Main.closeOrder")
        Call<ApiResult> closeOrder(@Part("order_no") RequestBody orderNo);

        @Multipart
        @POST("app_service/index.php?service=User.RestPWD")
        Call<ApiResult<Object>> resetPassword(@Part("old_password") RequestBody oldPassword, @Part("new_password") RequestBody newPassword);

        @GET("app_service/?service=Plan.explainAudio")
        Call<ApiResult<VideoInfo>> explainAudio(@Query("stage") String stage);

        @Multipart
        @POST("app_service/index.php?service=Main.S1ContentDetail")
        Call<ListResponse<WordGroup>> getS1ContentDetail(@Part("key") RequestBody key, @Part("course_id") RequestBody courseId);

        @Multipart
        @POST("app_service/")
        Call<String> postServiceRequest(@PartMap Map<String, RequestBody> params);
    }
}
