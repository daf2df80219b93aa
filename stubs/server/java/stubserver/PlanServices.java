/*
 * Part of the stand-in for the app's back end, which can't be had: the home page, plan, shop and
 * order services, computed from CourseData and the records. A course is owned only through a paid
 * order (paid by the payment provider's notice, Pay.notify) and stays valid for 365 days from
 * payment. A plan of M minutes a day takes M/6 new words a day from the course, starts on the day it
 * is made and skips the days it is paused; its days alternate between stage s1 and the stages s2a,
 * s2b, s3a, s3b, and a day is done once a stage result was uploaded for it.
 */
package stubserver;

import java.time.*;
import java.time.format.DateTimeFormatter;
import java.time.temporal.ChronoUnit;
import java.util.*;

public final class PlanServices {
    private static final DateTimeFormatter DAY = DateTimeFormatter.ofPattern("yyyy-MM-dd"),
            SHOP = DateTimeFormatter.ofPattern("yyyy/MM/dd HH:mm"), CLOCK = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss"),
            WEEK = DateTimeFormatter.ofPattern("MM-dd");
    private static final int VALID_DAYS = 365, MAX_PAUSES = 3;
    private static final String[] MINUTES = {"30", "60", "120"};
    private static final Map<String, String> STAGE_NAMES = Map.of("s1", "一步三回头", "s2a", "小循环A", "s2b", "小循环B",
            "s3a", "快速复习", "s3b", "慢速复习");
    private static final Map<String, Integer> SCORES = Map.of("优", 95, "良", 80, "差", 60);

    private PlanServices() {}

    static void install(StandInServer server) {
        server.register("Plan.getPlanNum", PlanServices::planNum);
        server.register("Plan.getCourses", PlanServices::courses);
        server.register("Plan.getStep", PlanServices::step);
        server.register("main.planPreview", PlanServices::preview);
        server.register("Main.planCreate", PlanServices::create);
        // Plan.getuserplan (planinfo=all) and Plan.getUserPlan (planinfo=one) differ only in case
        server.register("Plan.getUserPlan", r -> r.need("planinfo").equals("all") ? userPlans(r) : userPlan(r));
        server.register("Plan.planStatus", PlanServices::planStatus);
        server.register("getstudy_history.php", PlanServices::history);
        server.register("Main.courseDetail", PlanServices::courseDetail);
        server.register("Main.createOrder", PlanServices::createOrder);
        server.registerOpen("Pay.notify", PlanServices::payNotice);
    }

    // ---- ownership -------------------------------------------------------------------------

    /** When the account last paid for the course, or null. */
    private static LocalDateTime paidAt(Records records, String userId, String courseId) {
        LocalDateTime last = null;
        for (Records.Order o : records.orders(userId)) {
            LocalDateTime at = records.plans.paidAt(o.order_no());
            if (o.status() == 1 && o.course_id().equals(courseId) && at != null && (last == null || at.isAfter(last))) last = at;
        }
        return last;
    }

    /** 0 not bought, 1 bought and valid, 2 expired. */
    static int bought(Records records, String userId, String courseId) {
        LocalDateTime at = paidAt(records, userId, courseId);
        return at == null ? 0 : LocalDateTime.now().isBefore(at.plusDays(VALID_DAYS)) ? 1 : 2;
    }

    private static void needOwned(Request r, String courseId) {
        int bought = bought(r.records(), r.account().userId, courseId);
        if (bought != 1) throw new Failure("605", bought == 2 ? "课程已过期，请重新购买" : "请先购买课程");
    }

    private static CourseData.Course course(String courseId) {
        CourseData.Course c = CourseData.course(courseId);
        if (c == null) throw new Failure("404", "没有这门课程");
        return c;
    }

    // ---- plan schedule ---------------------------------------------------------------------

    private static int perDay(int minutes) { return minutes / 6; }

    private static int days(CourseData.Course c, int minutes) {
        return (c.wordTotal() + perDay(minutes) - 1) / perDay(minutes);
    }

    private static boolean paused(PlanRecords.Plan p, LocalDate d, LocalDate today) {
        for (LocalDate[] span : p.pauses) if (!d.isBefore(span[0]) && d.isBefore(span[1])) return true;
        return p.pausedSince != null && !d.isBefore(p.pausedSince) && !d.isAfter(today);
    }

    /** The plan's study days in order; while it is paused, as if it went on tomorrow. */
    private static List<LocalDate> schedule(PlanRecords.Plan p, LocalDate today) {
        int days = days(course(p.courseId), p.minutes);
        List<LocalDate> out = new ArrayList<>();
        for (LocalDate d = p.start; out.size() < days; d = d.plusDays(1)) if (!paused(p, d, today)) out.add(d);
        return out;
    }

    /** The result uploaded for the plan on this day (main.createStudyEvaluate), or null. */
    private static String result(Records records, PlanRecords.Plan p, LocalDate d) {
        Records.Result r = records.result(p.planId, d.format(DAY));
        return r == null ? null : r.score();
    }

    /**
     * Stage 1 ends its day on its own evaluation (it hands on no further stage), so a plan
     * alternates: a day of stage 1, then a day of the cycles and reviews.
     */
    private static List<String> stages(int dayIndex) {
        return dayIndex % 2 == 0 ? List.of("s1") : List.of("s2a", "s2b", "s3a", "s3b");
    }

    /** A plan's counts and state today. */
    private record State(List<LocalDate> days, int done, int missed, int open, String status) {}

    private static State state(Records records, PlanRecords.Plan p) {
        LocalDate today = LocalDate.now();
        List<LocalDate> days = schedule(p, today);
        int done = 0, missed = 0;
        for (LocalDate d : days) {
            if (result(records, p, d) != null) done++;
            else if (d.isBefore(today)) missed++;
        }
        int status = p.status == 1 && done == days.size() ? 2 : p.status;
        return new State(days, done, missed, days.size() - done - missed, Integer.toString(status));
    }

    private static Map<String, Object> planFields(Records records, PlanRecords.Plan p, State s) {
        CourseData.Course c = course(p.courseId);
        LocalDate end = s.days.get(s.days.size() - 1), today = LocalDate.now();
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("planid", p.planId);
        m.put("courseid", p.courseId);
        m.put("coursename", c.name());
        m.put("planstatus", s.status);
        m.put("total_days", Integer.toString(s.days.size()));
        m.put("finish_days", Integer.toString(s.done));
        m.put("stay_days", Integer.toString(s.open));
        m.put("countdown", Long.toString(end.isBefore(today) ? 0 : ChronoUnit.DAYS.between(today, end) + 1));
        m.put("pause_num", Integer.toString(p.pauseNum));
        m.put("deviate_days", Integer.toString(s.missed));
        m.put("starttime", p.start.format(DAY));
        m.put("endtime", end.format(DAY));
        m.put("finish", s.status.equals("2"));
        return m;
    }

    private static PlanRecords.Plan ownPlan(Request r, String planId) {
        PlanRecords.Plan p = r.records().plans.plan(planId);
        if (p == null || !p.userId.equals(r.account().userId)) throw new Failure("404", "没有这个计划");
        return p;
    }

    /** study_status of a course: 1 while a plan studies or pauses it, else 2 once a plan finished it, else 0. */
    private static int studyStatus(Records records, String userId, String courseId) {
        int status = 0;
        for (PlanRecords.Plan p : records.plans.plans(userId)) {
            if (!p.courseId.equals(courseId)) continue;
            String s = state(records, p).status;
            if (s.equals("1") || s.equals("3")) return 1;
            if (s.equals("2")) status = 2;
        }
        return status;
    }

    // ---- services --------------------------------------------------------------------------

    /** → {plan_num (plans not closed), finish_num (done), delay_num (open plans with missed days)}. */
    static Object planNum(Request r) {
        int all = 0, done = 0, late = 0;
        for (PlanRecords.Plan p : r.records().plans.plans(r.account().userId)) {
            State s = state(r.records(), p);
            if (s.status.equals("4")) continue;
            all++;
            if (s.status.equals("2")) done++;
            else if (s.missed > 0) late++;
        }
        return Map.of("plan_num", all, "finish_num", done, "delay_num", late);
    }

    /** course_status=all: every course with its state for the account; bought: the valid ones, else 605. */
    static Object courses(Request r) {
        boolean boughtOnly = r.need("course_status").equals("bought");
        String userId = r.account().userId;
        List<Map<String, Object>> out = new ArrayList<>();
        for (CourseData.Course c : CourseData.courses()) {
            int bought = bought(r.records(), userId, c.id());
            if (boughtOnly && bought != 1) continue;
            Map<String, Object> m = new LinkedHashMap<>();
            m.put("course_id", c.id());
            m.put("coursename", c.name());
            m.put("image", Media.courseImage(r.server, c));
            m.put("price", c.price());
            m.put("bought", bought);
            LocalDateTime at = paidAt(r.records(), userId, c.id());
            m.put("start_date", at == null ? "" : at.format(SHOP));
            m.put("expiry_date", at == null ? "" : at.plusDays(VALID_DAYS).format(SHOP));
            m.put("study_status", studyStatus(r.records(), userId, c.id()));
            out.add(m);
        }
        if (boughtOnly && out.isEmpty()) throw new Failure("605", "请先购买课程");
        return out;
    }

    /** course_id, date → {plan_id, stage[]} of the studying plan's day, or {} when there is nothing to study. */
    static Object step(Request r) {
        String courseId = r.need("course_id");
        needOwned(r, courseId);
        LocalDate date = parseDay(r.need("date"));
        for (PlanRecords.Plan p : r.records().plans.plans(r.account().userId)) {
            if (!p.courseId.equals(courseId) || !state(r.records(), p).status.equals("1")) continue;
            int index = schedule(p, LocalDate.now()).indexOf(date);
            if (index >= 0 && result(r.records(), p, date) == null) {
                return Map.of("plan_id", p.planId, "stage", stages(index));
            }
        }
        return Map.of();
    }

    /** course_id → for 30, 60 and 120 minutes a day: {start_date, finish_date, days} of a plan made today. */
    static Object preview(Request r) {
        String courseId = r.need("course_id");
        CourseData.Course c = course(courseId);
        needOwned(r, courseId);
        Map<String, Object> out = new LinkedHashMap<>();
        LocalDate today = LocalDate.now();
        for (String m : MINUTES) {
            int days = days(c, Integer.parseInt(m));
            out.put(m, Map.of("start_date", today.format(DAY), "finish_date", today.plusDays(days - 1).format(DAY),
                    "days", Integer.toString(days)));
        }
        return out;
    }

    /** course_id, minutes (30/60/120) → {plan_id}: a plan starting today; one open plan per course. */
    static Object create(Request r) {
        String courseId = r.need("course_id"), minutes = r.need("minutes");
        course(courseId);
        needOwned(r, courseId);
        if (!Arrays.asList(MINUTES).contains(minutes)) throw new Failure("422", "学习时间只能是30、60或120分钟");
        if (studyStatus(r.records(), r.account().userId, courseId) == 1) throw new Failure("610", "该课程已有学习计划");
        PlanRecords.Plan p = r.records().plans.addPlan(r.records().nextId("plan", 1), r.account().userId, courseId,
                Integer.parseInt(minutes), LocalDate.now());
        return Map.of("plan_id", p.planId);
    }

    /** planinfo=all → the account's plans that are not closed; 605 without a valid course, 600 without plans. */
    static Object userPlans(Request r) {
        String userId = r.account().userId;
        List<Map<String, Object>> out = new ArrayList<>();
        for (PlanRecords.Plan p : r.records().plans.plans(userId)) {
            State s = state(r.records(), p);
            if (s.status.equals("4")) continue;
            Map<String, Object> m = planFields(r.records(), p, s);
            m.put("image", Media.courseImage(r.server, course(p.courseId)));
            out.add(m);
        }
        if (out.isEmpty()) {
            boolean owns = false;
            for (CourseData.Course c : CourseData.courses()) owns |= bought(r.records(), userId, c.id()) == 1;
            throw owns ? new Failure("600", "您还没有创建计划") : new Failure("605", "请先购买课程");
        }
        return out;
    }

    /**
     * planid, date (y-M-d) → the plan's fields and planinfo: one entry per day of date's month,
     * status 0 done (test_result = its result), 1 missed, 2 no study, 3 still to study.
     */
    static Object userPlan(Request r) {
        PlanRecords.Plan p = ownPlan(r, r.need("planid"));
        LocalDate first = parseDay(r.need("date")).withDayOfMonth(1), today = LocalDate.now();
        State s = state(r.records(), p);
        Map<String, Object> out = planFields(r.records(), p, s);
        CourseData.Course c = course(p.courseId);
        List<Map<String, Object>> info = new ArrayList<>();
        for (LocalDate d = first; d.getMonth() == first.getMonth(); d = d.plusDays(1)) {
            int index = s.days.indexOf(d);
            String result = index < 0 ? null : result(r.records(), p, d);
            Map<String, Object> day = new LinkedHashMap<>();
            day.put("date", d.format(DAY));
            day.put("day", Integer.toString(d.getDayOfMonth()));
            day.put("status", index < 0 ? 2 : result != null ? 0 : d.isBefore(today) ? 1 : 3);
            day.put("title", index < 0 ? "" : title(c, p, index));
            day.put("time", index < 0 ? "0" : Integer.toString(p.minutes));
            day.put("test_result", result == null ? "" : result);
            day.put("start", index == 0);
            day.put("end", index == s.days.size() - 1);
            info.add(day);
        }
        out.put("planinfo", info);
        return out;
    }

    private static String title(CourseData.Course c, PlanRecords.Plan p, int index) {
        int from = index * perDay(p.minutes) + 1, to = Math.min(c.wordTotal(), (index + 1) * perDay(p.minutes));
        StringBuilder sb = new StringBuilder();
        for (String stage : stages(index)) {
            sb.append(sb.length() == 0 ? STAGE_NAMES.get(stage) + "：第" + from + "-" + to + "词" : ";" + STAGE_NAMES.get(stage));
        }
        return sb.toString();
    }

    /** planid, planstatus: 3 pauses a studying plan (at most 3 times, else 613), 1 resumes it, 4 closes it. */
    static Object planStatus(Request r) {
        PlanRecords.Plan p = ownPlan(r, r.need("planid"));
        String want = r.need("planstatus"), now = state(r.records(), p).status;
        LocalDate today = LocalDate.now();
        synchronized (r.records().plans) {
            switch (want) {
                case "3" -> {
                    if (!now.equals("1")) throw new Failure("613", "只有学习中的计划可以暂停");
                    if (p.pauseNum >= MAX_PAUSES) throw new Failure("613", "每个计划最多暂停" + MAX_PAUSES + "次");
                    p.pauseNum++;
                    p.pausedSince = today;
                    p.status = 3;
                }
                case "1" -> {
                    if (!now.equals("3")) throw new Failure("614", "只有暂停的计划可以继续");
                    if (p.pausedSince.isBefore(today)) p.pauses.add(new LocalDate[]{p.pausedSince, today});
                    p.pausedSince = null;
                    p.status = 1;
                }
                case "4" -> {
                    if (now.equals("4")) throw new Failure("614", "计划已关闭");
                    p.status = 4;
                }
                default -> throw new Failure("422", "未知的计划状态 " + want);
            }
        }
        return Map.of("planstatus", want);
    }

    /**
     * The week's report (today and the 6 days before) of the signed-in account: per day the mean score
     * of its results (优 95, 良 80, 差 60) and the new words of its done plan days; the week's time per
     * stage in seconds (each done day's minutes: 10 % test, the rest shared by its stages).
     */
    static Object history(Request r) {
        LocalDate today = LocalDate.now();
        Map<String, Integer> time = new LinkedHashMap<>();
        for (String k : List.of("s1", "s2a", "s2b", "s3a", "s3b", "test")) time.put(k, 0);
        List<Map<String, Object>> week = new ArrayList<>();
        List<PlanRecords.Plan> plans = r.records().plans.plans(r.account().userId);
        for (LocalDate d = today.minusDays(6); !d.isAfter(today); d = d.plusDays(1)) {
            int scoreSum = 0, results = 0, words = 0;
            for (PlanRecords.Plan p : plans) {
                String result = result(r.records(), p, d);
                int index = schedule(p, today).indexOf(d);
                if (result == null || index < 0) continue;
                scoreSum += SCORES.getOrDefault(result, 0);
                results++;
                CourseData.Course c = course(p.courseId);
                words += Math.min(c.wordTotal(), (index + 1) * perDay(p.minutes)) - index * perDay(p.minutes);
                int seconds = p.minutes * 60, test = seconds / 10;
                time.merge("test", test, Integer::sum);
                for (String stage : stages(index)) time.merge(stage, (seconds - test) / stages(index).size(), Integer::sum);
            }
            Map<String, Object> day = new LinkedHashMap<>();
            day.put("date", d.format(WEEK));
            day.put("status", results > 0 ? "1" : "0");
            day.put("score", results > 0 ? scoreSum / results : 0);
            day.put("count", Integer.toString(words));
            week.add(day);
        }
        return Map.of("userid", r.account().userId, "studyStatus", week, "time", time);
    }

    /** course_id → the course's detail. */
    static Object courseDetail(Request r) {
        CourseData.Course c = course(r.need("course_id"));
        String image = Media.courseImage(r.server, c);
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", c.id());
        m.put("courseid", c.id());
        m.put("coursename", c.name());
        m.put("contents", c.contents());
        m.put("content_picture", image);
        m.put("thumb", image);
        m.put("price", c.price());
        m.put("expiry_time", Integer.toString(VALID_DAYS));
        m.put("createtime", LocalDate.now().format(DAY));
        m.put("source", "大嘴吧");
        m.put("video", Media.courseVideo(r.server, c));
        return m;
    }

    /** course_id → {order_no, order_id}: a new unpaid order; 606 while the course is owned and valid. */
    static Object createOrder(Request r) {
        CourseData.Course c = course(r.need("course_id"));
        String userId = r.account().userId;
        if (bought(r.records(), userId, c.id()) == 1) throw new Failure("606", "您已购买该课程");
        String id = r.records().nextId("order", 1);
        String orderNo = LocalDateTime.now().format(DateTimeFormatter.ofPattern("yyyyMMdd")) + String.format("%06d", Integer.parseInt(id));
        r.records().putOrder(new Records.Order(orderNo, c.id(), c.name(), c.price(), Integer.toString(c.wordTotal()),
                LocalDateTime.now().format(CLOCK), "", 0, Media.courseImage(r.server, c), userId));
        return Map.of("order_no", orderNo, "order_id", id);
    }

    /** The payment provider's notice: order_no, total_amount (must be the order's price) → the order is paid, by Alipay as the stand-in provider reports. */
    static Object payNotice(Request r) {
        Records.Order o = r.records().order(r.need("order_no"));
        if (o == null) throw new Failure("404", "没有这个订单");
        if (o.status() != 0) throw new Failure("607", "订单不是待支付状态");
        if (!o.price_amout().equals(r.need("total_amount"))) throw new Failure("608", "支付金额与订单不符");
        r.records().putOrder(o.with(1, "Alipay"));
        r.records().plans.setPaidAt(o.order_no(), LocalDateTime.now());
        return Map.of("message", "success");
    }

    /** "2017-03-01" or "2017-3-1". */
    static LocalDate parseDay(String s) {
        String[] p = s.trim().split("-");
        try {
            return LocalDate.of(Integer.parseInt(p[0]), Integer.parseInt(p[1]), Integer.parseInt(p[2]));
        } catch (RuntimeException e) {
            throw new Failure("422", "日期格式不对 " + s);
        }
    }
}
