/*
 * Stand-in for the app's back end, which can't be had: the study stages' services. plan.inplan
 * answers a course's word groups for a stage (s1, s2a, s2b, s3a, s3b) with every key the stage
 * screens read (one shape serves Gson's WordGroup and the org.json parsers), word audio, story audio
 * and pictures, and the zip of the stage's word audio ("resource"); Plan.explainAudio answers the
 * stage's explanation clip; main.createStudyEvaluate records the grade a plan's day got.
 */
package stubserver;

import java.time.*;
import java.util.*;

public final class StudyServices {
    static final List<String> STAGES = List.of("s1", "s2a", "s2b", "s3a", "s3b");

    private StudyServices() {}

    static void install(StandInServer server) {
        server.register("plan.inplan", StudyServices::inPlan);
        server.register("Plan.explainAudio", StudyServices::explainAudio);
        server.register("main.createStudyEvaluate", StudyServices::createStudyEvaluate);
    }

    /** course_id, stage, date → the course's groups for the stage, the zip of their word audio. */
    static Object inPlan(Request r) {
        String stage = stage(r);
        r.require("date");
        CourseData.Course course = CourseData.course(r.need("course_id"));
        if (course == null) throw new Failure("605", "课程不存在");
        List<Object> groups = new ArrayList<>();
        for (CourseData.Group g : course.groups()) groups.add(group(r.server, g));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("success", "true");
        m.put("totalgroup", String.valueOf(groups.size()));
        m.put("totalPage", "1");
        m.put("resource", Media.audioZip(r.server, course.id() + "_" + stage, course.words()));
        m.put("result", groups);
        return Reply.json(m);
    }

    private static Map<String, Object> group(StandInServer server, CourseData.Group g) {
        String img = Media.storyImage(server, g), story = Media.storyAudio(server, g);
        List<Object> words = new ArrayList<>();
        for (CourseData.Word w : g.words()) words.add(word(server, w));
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("groupid", g.number());
        m.put("bankid", g.courseId());
        m.put("image", img);
        m.put("audio", story);
        m.put("story_img", img);
        m.put("story_audio", story);
        m.put("groupword", words);
        return m;
    }

    /** A word as the stage and free-mode lists read it: its text, timed symbols, clip and sentences. */
    static Map<String, Object> word(StandInServer server, CourseData.Word w) {
        String audio = Media.wordAudio(server, w), time = String.valueOf(w.audioTime());
        List<Object> symbols = new ArrayList<>();
        for (int i = 0; i < w.symbols().size(); i++) {
            CourseData.Symbol s = w.symbols().get(i);
            symbols.add(Map.of("id", w.id() + "_" + (i + 1), "word_id", w.id(), "symbol", s.symbol(), "symbol_point", s.point()));
        }
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", w.id());
        m.put("word", w.word());
        m.put("soundmark", w.soundmark());
        m.put("translate", w.translate());
        m.put("pos", w.pos());
        m.put("pronunciation", w.pronunciation());
        m.put("syllable", w.syllable());
        m.put("symbol", symbols);
        m.put("symbol_quick", symbols);
        m.put("audio", audio);
        m.put("audio_quick", audio);
        m.put("audio_quick_time", time);
        m.put("audio_slow", audio);
        m.put("audio_slow_time", time);
        m.put("backwardpath", "");
        List<Object> sentences = new ArrayList<>();
        for (CourseData.Sentence s : w.sentences()) sentences.add(Map.of("sentence", s.sentence(), "translate", s.translate()));
        m.put("sentences", sentences);
        return m;
    }

    /** stage → result{radio}: the stage's explanation clip. */
    static Object explainAudio(Request r) {
        String stage = stage(r), path = "res/explain/" + stage + ".wav";
        synchronized (r.server) {
            if (r.records().file(path) == null) r.server.publish(path, "audio/wav", Media.wav(3));
        }
        return Map.of("radio", r.server.baseUrl() + path);
    }

    /** plan_id, date (Unix seconds or yyyy-MM-dd), score_result (优/良/差) → recorded for the day. */
    static Object createStudyEvaluate(Request r) {
        String planId = r.need("plan_id"), date = r.need("date"), score = r.need("score_result");
        if (!List.of("优", "良", "差").contains(score)) throw new Failure("422", "未知的成绩 " + score);
        String day;
        if (date.matches("\\d{1,12}")) {
            day = LocalDate.ofInstant(Instant.ofEpochSecond(Long.parseLong(date)), ZoneId.systemDefault()).toString();
        } else if (date.matches("\\d{4}-\\d{1,2}-\\d{1,2}")) {
            day = PlanServices.parseDay(date).toString();
        } else {
            throw new Failure("422", "日期格式不对 " + date);
        }
        r.records().putResult(new Records.Result(planId, day, score, r.account().userId));
        return Map.of("plan_id", planId, "date", day, "score_result", score);
    }

    private static String stage(Request r) {
        String stage = r.need("stage").toLowerCase(Locale.ROOT);
        if (!STAGES.contains(stage)) throw new Failure("422", "未知的阶段 " + stage);
        return stage;
    }
}
