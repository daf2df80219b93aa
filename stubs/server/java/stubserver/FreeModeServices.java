/*
 * Stand-in for the app's back end, which can't be had: the free-mode services, answered from the
 * shared course data. The directory lists keys: s1 keys of 30 words (one word a group, five groups
 * a page, six pages a key), cycle menus of 5 groups (s2a: five groups a page, s2b: one), s3 keys of
 * 30 groups (ten groups a page, three pages a key). Each key's audio comes as a zip of its clips,
 * named as the last segment of each clip's URL.
 */
package stubserver;

import java.util.*;
import java.util.function.Supplier;

public final class FreeModeServices {
    static final int S1_KEY_WORDS = 30, CYCLE_MENU_GROUPS = 5, S3_KEY_GROUPS = 30;

    private FreeModeServices() {}

    static void install(StandInServer server) {
        server.register("main.S1Contents", r -> contents(r, r.need("course_id"), words(r.need("course_id")).size(), S1_KEY_WORDS));
        server.register("main.s3aContents", r -> contents(r, r.need("course_id"), groups(r.need("course_id")).size(), S3_KEY_GROUPS));
        server.register("main.s3bContents", r -> contents(r, r.need("course_id"), groups(r.need("course_id")).size(), S3_KEY_GROUPS));
        server.register("Plan.getCycleMenu", FreeModeServices::cycleMenu);
        server.register("Plan.getCycleWord", FreeModeServices::cycleWord);
        server.register("Main.S1ContentDetail", FreeModeServices::s1Detail);
        server.register("main.s3aContentDetail", r -> s3Detail(r, "s3a"));
        server.register("main.s3bContentDetail", r -> s3Detail(r, "s3b"));
    }

    private static List<CourseData.Word> words(String courseId) {
        if (CourseData.course(courseId) == null) throw new Failure("422", "没有这门课程");
        return CourseData.words(courseId);
    }

    private static List<CourseData.Group> groups(String courseId) {
        if (CourseData.course(courseId) == null) throw new Failure("422", "没有这门课程");
        return CourseData.groups(courseId);
    }

    private static int keys(int items, int perKey) { return (items + perKey - 1) / perKey; }

    /** The items of a 1-based key, perKey a key; Failure 422 for a key outside the list. */
    private static <T> List<T> ofKey(List<T> items, String key, int perKey) {
        int k;
        try {
            k = Integer.parseInt(key);
        } catch (NumberFormatException e) {
            k = 0;
        }
        if (k < 1 || k > keys(items.size(), perKey)) throw new Failure("422", "没有这一部分 " + key);
        return items.subList((k - 1) * perKey, Math.min(items.size(), k * perKey));
    }

    /** result: [{key, part}], part naming the items' numbers, e.g. "31-40". */
    private static Object contents(Request r, String courseId, int items, int perKey) {
        List<Map<String, Object>> list = new ArrayList<>();
        for (int k = 1; k <= keys(items, perKey); k++) {
            list.add(Map.of("key", k, "part", ((k - 1) * perKey + 1) + "-" + Math.min(items, k * perKey)));
        }
        return list;
    }

    /** courseid → result{menunum, menus: [{key, title}]}, a menu for each 5 groups. */
    static Object cycleMenu(Request r) {
        List<CourseData.Group> groups = groups(r.need("courseid"));
        List<Map<String, Object>> menus = new ArrayList<>();
        int n = keys(groups.size(), CYCLE_MENU_GROUPS);
        for (int k = 1; k <= n; k++) {
            menus.add(Map.of("key", k, "title", "第" + ((k - 1) * CYCLE_MENU_GROUPS + 1) + "-"
                    + Math.min(groups.size(), k * CYCLE_MENU_GROUPS) + "组"));
        }
        return Map.of("menunum", n, "menus", menus);
    }

    /**
     * courseid, key → the menu's groups with their words' s2a and s2b clips; recourse: the zip of
     * both; s2a/s2a_page_num: pages in all/in a menu at five groups a page; s2b/s2b_page_num: the
     * same at one group a page.
     */
    static Object cycleWord(Request r) {
        String courseId = r.need("courseid");
        List<CourseData.Group> all = groups(courseId), menu = ofKey(all, r.need("key"), CYCLE_MENU_GROUPS);
        List<Map<String, Object>> result = new ArrayList<>();
        for (CourseData.Group g : menu) {
            List<Map<String, Object>> words = new ArrayList<>();
            for (CourseData.Word w : g.words()) {
                Map<String, Object> m = word(w);
                m.put("s2a_audio", Media.wordAudio(r.server, w));
                m.put("s2b_audio", publish(r.server, "res/audio/" + courseId + "/" + w.id() + "_s2b.wav", "audio/wav",
                        () -> Media.wav(w.audioTime())));
                words.add(m);
            }
            result.add(group(r.server, g, words));
        }
        int pages = 0;
        for (int k = 1; k <= keys(all.size(), CYCLE_MENU_GROUPS); k++) {
            pages += keys(Math.min(CYCLE_MENU_GROUPS, all.size() - (k - 1) * CYCLE_MENU_GROUPS), 5);
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("success", "true");
        reply.put("totalgroup", String.valueOf(menu.size()));
        reply.put("recourse", publish(r.server, "res/zip/" + courseId + "_s2_" + r.need("key") + ".zip",
                "application/zip", () -> {
                    Map<String, byte[]> zip = new LinkedHashMap<>();
                    for (CourseData.Group g : menu) {
                        for (CourseData.Word w : g.words()) {
                            zip.put(w.id() + ".wav", Media.wav(w.audioTime()));
                            zip.put(w.id() + "_s2b.wav", Media.wav(w.audioTime()));
                        }
                    }
                    return Media.zip(zip);
                }));
        reply.put("s2a", pages);
        reply.put("s2a_page_num", keys(CYCLE_MENU_GROUPS, 5));
        reply.put("s2b", all.size());
        reply.put("s2b_page_num", CYCLE_MENU_GROUPS);
        reply.put("result", result);
        return Reply.json(reply);
    }

    /** key, course_id → the key's words, one a group, with timed symbols; totalPage (text): pages at
     *  five groups a page; resource: the zip of the key's clips. */
    static Object s1Detail(Request r) {
        String courseId = r.need("course_id"), key = r.need("key");
        List<CourseData.Word> all = words(courseId), words = ofKey(all, key, S1_KEY_WORDS);
        List<Map<String, Object>> result = new ArrayList<>();
        for (CourseData.Word w : words) {
            Map<String, Object> m = StudyServices.word(r.server, w);
            result.add(Map.of("groupid", all.indexOf(w) + 1, "audio", m.get("audio"), "groupword", List.of(m)));
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("success", "true");
        reply.put("totalPage", String.valueOf(keys(all.size(), 5)));
        reply.put("resource", Media.audioZip(r.server, courseId + "_s1_" + key, words));
        reply.put("result", result);
        return Reply.json(reply);
    }

    /** key, course_id → the key's groups with words and sentences; totalPage: pages at ten groups a
     *  page; resource: the zip of the key's clips (named per stage and key). */
    static Object s3Detail(Request r, String stage) {
        String courseId = r.need("course_id"), key = r.need("key");
        List<CourseData.Group> all = groups(courseId), groups = ofKey(all, key, S3_KEY_GROUPS);
        List<Map<String, Object>> result = new ArrayList<>();
        List<CourseData.Word> clips = new ArrayList<>();
        for (CourseData.Group g : groups) {
            List<Map<String, Object>> words = new ArrayList<>();
            for (CourseData.Word w : g.words()) {
                words.add(StudyServices.word(r.server, w));
                clips.add(w);
            }
            result.add(group(r.server, g, words));
        }
        int pages = 0;
        for (int k = 1; k <= keys(all.size(), S3_KEY_GROUPS); k++) {
            pages += keys(Math.min(S3_KEY_GROUPS, all.size() - (k - 1) * S3_KEY_GROUPS), 10);
        }
        Map<String, Object> reply = new LinkedHashMap<>();
        reply.put("success", "true");
        reply.put("totalgroup", String.valueOf(groups.size()));
        reply.put("totalPage", pages);
        reply.put("resource", Media.audioZip(r.server, courseId + "_" + stage + "_" + key, clips));
        reply.put("result", result);
        return Reply.json(reply);
    }

    private static Map<String, Object> word(CourseData.Word w) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("id", w.id());
        m.put("word", w.word());
        m.put("soundmark", w.soundmark());
        m.put("pos", w.pos());
        m.put("translate", w.translate());
        m.put("pronunciation", w.pronunciation());
        m.put("syllable", w.syllable());
        return m;
    }

    private static Map<String, Object> group(StandInServer server, CourseData.Group g, List<Map<String, Object>> words) {
        Map<String, Object> m = new LinkedHashMap<>();
        m.put("groupid", String.valueOf(g.number()));
        m.put("bankid", g.courseId());
        m.put("image", Media.storyImage(server, g));
        m.put("audio", Media.storyAudio(server, g));
        m.put("groupword", words);
        return m;
    }

    /** Publishes the file at path once, made when first asked for; its URL. */
    private static String publish(StandInServer server, String path, String contentType, Supplier<byte[]> maker) {
        synchronized (server) {
            if (server.records().file(path) == null) return server.publish(path, contentType, maker.get());
        }
        return server.baseUrl() + path;
    }
}
