/*
 * Part of the stand-in for the app's back end, which can't be had: the records of PlanServices:
 * study plans with their pauses and when each order was paid. Thread-safe.
 */
package stubserver;

import java.time.LocalDate;
import java.time.LocalDateTime;
import java.util.*;

public final class PlanRecords {
    /** A study plan; status 1 studying, 2 done, 3 paused, 4 closed. */
    public static final class Plan {
        public final String planId, userId, courseId;
        public final int minutes;
        public final LocalDate start;
        int status = 1, pauseNum;
        LocalDate pausedSince;
        /** Closed pauses as [from, to): from the day paused to the day resumed. */
        final List<LocalDate[]> pauses = new ArrayList<>();

        Plan(String planId, String userId, String courseId, int minutes, LocalDate start) {
            this.planId = planId;
            this.userId = userId;
            this.courseId = courseId;
            this.minutes = minutes;
            this.start = start;
        }
    }

    private final List<Plan> plans = new ArrayList<>();
    private final Map<String, LocalDateTime> paidAt = new HashMap<>();

    public synchronized Plan addPlan(String planId, String userId, String courseId, int minutes, LocalDate start) {
        Plan p = new Plan(planId, userId, courseId, minutes, start);
        plans.add(p);
        return p;
    }

    public synchronized Plan plan(String planId) {
        for (Plan p : plans) if (p.planId.equals(planId)) return p;
        return null;
    }

    /** The account's plans, oldest first. */
    public synchronized List<Plan> plans(String userId) {
        List<Plan> out = new ArrayList<>();
        for (Plan p : plans) if (p.userId.equals(userId)) out.add(p);
        return out;
    }

    /** Records when an order was paid (a test may set an earlier time to let the course expire). */
    public synchronized void setPaidAt(String orderNo, LocalDateTime when) {
        paidAt.put(orderNo, when);
    }

    public synchronized LocalDateTime paidAt(String orderNo) {
        return paidAt.get(orderNo);
    }
}
