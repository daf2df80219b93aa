/*
 * Endpoint addresses built from baseUrl, which comes from the cjwords.server system property or a
 * default. The constants are concatenated once at class load, so assigning baseUrl later does not
 * change them.
 */
package com.we.cjwords.common;

public class ApiUrls {
    public static String baseUrl = System.getProperty("cjwords.server", "http://api.service.example/");

    public static final String STUDY_HISTORY_URL = ApiUrls.baseUrl + "getstudy_history.php?request={request}&userid={userid}&stageid={stageid}";
    public static final String GROUP_WORD_URL = ApiUrls.baseUrl + "getgroupword.php?page={page}";
    public static final String WORD_URL = ApiUrls.baseUrl + "getword.php?page={page}";
    /**
     * 反馈处理
     */
    public static final String FEEDBACK_URL = ApiUrls.baseUrl + "app/index.php?service=Feedback.feedback";
}
