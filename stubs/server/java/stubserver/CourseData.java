/*
 * Part of the stand-in for the app's back end, which can't be had: the shared course data that the
 * study, free-mode, shop, plan and evaluation services answer from. It is read once with Gson from
 * stubs/server/data/course-data.json (on the classpath as /course-data.json). Each course lists its
 * words in order; groups are consecutive runs of 5 words, the n-th of which tells the n-th story.
 * Syllables: "·" between syllables, "*…*" around the stressed part, optionally "~…~" around a
 * reduced part (never inside the stars); without markup they spell the word. A word's symbols are
 * growing tails of its soundmark (for reading it backwards), the last being the whole soundmark,
 * each with its time point in seconds; audioTime is its clip length in seconds.
 */
package stubserver;

import com.google.gson.Gson;
import com.google.gson.JsonArray;
import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;

public final class CourseData {
    public record Symbol(String symbol, double point) {}

    public record Sentence(String sentence, String translate) {}

    public record Word(String courseId, String id, String word, String soundmark, String pos, String translate,
                       String pronunciation, String syllable, List<Symbol> symbols, double audioTime,
                       List<Sentence> sentences) {}

    /** number counts from 1 within the course; words are its 5 words. */
    public record Group(String courseId, int number, String story, List<Word> words) {}

    public record Course(String id, String name, String price, int wordTotal, String contents,
                         List<Word> words, List<Group> groups) {
        /** The group with this 1-based number, or null. */
        public Group group(int number) {
            return number >= 1 && number <= groups.size() ? groups.get(number - 1) : null;
        }
    }

    /** The word bank of the vocabulary evaluation, from easy to hard. */
    private static final List<String> EVALUATION_WORDS = new ArrayList<>();
    private static final List<Course> COURSES = load();

    private CourseData() {}

    public static List<Course> courses() { return COURSES; }

    public static List<String> evaluationWords() { return EVALUATION_WORDS; }

    /** The course with this course_id, or null. */
    public static Course course(String courseId) {
        for (Course c : COURSES) if (c.id.equals(courseId)) return c;
        return null;
    }

    /** The course's words in order, or an empty list for an unknown course. */
    public static List<Word> words(String courseId) {
        Course c = course(courseId);
        return c == null ? List.of() : c.words;
    }

    /** The course's groups of 5 in order, or an empty list for an unknown course. */
    public static List<Group> groups(String courseId) {
        Course c = course(courseId);
        return c == null ? List.of() : c.groups;
    }

    /** The word with this id in any course, or null. */
    public static Word word(String wordId) {
        for (Course c : COURSES) for (Word w : c.words) if (w.id.equals(wordId)) return w;
        return null;
    }

    private static List<Course> load() {
        InputStream in = CourseData.class.getResourceAsStream("/course-data.json");
        if (in == null) throw new IllegalStateException("course-data.json is not on the classpath");
        JsonObject root;
        try (Reader r = new InputStreamReader(in, StandardCharsets.UTF_8)) {
            root = new Gson().fromJson(r, JsonObject.class);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        for (JsonElement e : root.getAsJsonArray("evaluation_words")) EVALUATION_WORDS.add(e.getAsString());
        List<Course> courses = new ArrayList<>();
        for (JsonElement ce : root.getAsJsonArray("courses")) {
            JsonObject c = ce.getAsJsonObject();
            String id = str(c, "course_id");
            List<Word> words = new ArrayList<>();
            for (JsonElement we : c.getAsJsonArray("words")) {
                JsonObject w = we.getAsJsonObject();
                List<Symbol> symbols = new ArrayList<>();
                for (JsonElement s : w.getAsJsonArray("symbols")) {
                    symbols.add(new Symbol(str(s.getAsJsonObject(), "symbol"),
                            s.getAsJsonObject().get("symbol_point").getAsDouble()));
                }
                List<Sentence> sentences = new ArrayList<>();
                for (JsonElement s : w.getAsJsonArray("sentences")) {
                    sentences.add(new Sentence(str(s.getAsJsonObject(), "sentence"), str(s.getAsJsonObject(), "translate")));
                }
                words.add(new Word(id, str(w, "id"), str(w, "word"), str(w, "soundmark"), str(w, "pos"),
                        str(w, "translate"), str(w, "pronunciation"), str(w, "syllable"), List.copyOf(symbols),
                        w.get("audio_time").getAsDouble(), List.copyOf(sentences)));
            }
            JsonArray stories = c.getAsJsonArray("stories");
            if (words.size() != 5 * stories.size() || words.size() != c.get("word_total").getAsInt()) {
                throw new IllegalStateException("course " + id + ": words, word_total and stories disagree");
            }
            List<Group> groups = new ArrayList<>();
            for (int g = 0; g < stories.size(); g++) {
                groups.add(new Group(id, g + 1, stories.get(g).getAsString(), List.copyOf(words.subList(5 * g, 5 * g + 5))));
            }
            courses.add(new Course(id, str(c, "coursename"), str(c, "price"), words.size(), str(c, "contents"),
                    List.copyOf(words), List.copyOf(groups)));
        }
        return List.copyOf(courses);
    }

    private static String str(JsonObject o, String key) {
        return o.get(key).getAsString();
    }
}
