/*
 * Holds a study-progress report as plain public fields: an envelope with error and success text
 * wraps one StudyReport, which carries a user id, a list of per-date StudyStatus rows and a
 * StudyTime block of integer counters.
 */
package com.we.cjwords.common.bean;

import java.io.Serializable;
import java.util.List;

/**
 * 学习进度报表数据解析类
 */

public class ApiResponse implements Serializable {
    public String error;

    public StudyReport result;

    /**
     * Held as text, not as a boolean, so a caller must compare its string value.
     */
    public String success;

    public class StudyReport implements Serializable {
        public String userid;
        public List<StudyStatus> studyStatus;
        public StudyTime time;

        public class StudyTime implements Serializable {
            public int totalTime;
            public int learnTime;
            public int reviewTime;
            public int wordTime;
            public int pauseTime;
            public int restTime;

            public int s1;
            public int s2a;
            public int s2b;
            public int s3a;
            public int s3b;
            public int test;
        }

        public class StudyStatus implements Serializable {
            public String date;
            public String status;
            public int score;
            public String count;
        }
    }
}
