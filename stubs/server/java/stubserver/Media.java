/*
 * Part of the stand-in for the app's back end, which can't be had: placeholder media that the server
 * makes itself (nothing is fetched or drawn): a quiet tone as a 16 kHz mono 16-bit PCM WAV, a small
 * solid-colour PNG, a zip. The word/story helpers publish a course's media on a server once, at
 * stable paths under res/, and return their absolute URLs.
 */
package stubserver;

import java.io.*;
import java.nio.charset.StandardCharsets;
import java.util.*;
import java.util.function.Supplier;
import java.util.zip.*;

public final class Media {
    private static final int RATE = 16000;
    /** Picture colours: blue, green, amber, red, grey, cycled by group number. */
    private static final int[] COLOURS = {0x48B6E7, 0x43A047, 0xFCB538, 0xE53935, 0xBDBDBD};

    private Media() {}

    /** A quiet 440 Hz tone of this length as a 16 kHz mono 16-bit PCM WAV. */
    public static byte[] wav(double seconds) {
        int samples = (int) Math.round(Math.max(0, seconds) * RATE), size = samples * 2;
        ByteArrayOutputStream out = new ByteArrayOutputStream(44 + size);
        DataOutputStream d = new DataOutputStream(out);
        try {
            d.writeBytes("RIFF");
            d.writeInt(Integer.reverseBytes(36 + size));
            d.writeBytes("WAVEfmt ");
            d.writeInt(Integer.reverseBytes(16));
            d.writeShort(Short.reverseBytes((short) 1));   // PCM
            d.writeShort(Short.reverseBytes((short) 1));   // mono
            d.writeInt(Integer.reverseBytes(RATE));
            d.writeInt(Integer.reverseBytes(RATE * 2));    // byte rate
            d.writeShort(Short.reverseBytes((short) 2));   // block align
            d.writeShort(Short.reverseBytes((short) 16));  // bits per sample
            d.writeBytes("data");
            d.writeInt(Integer.reverseBytes(size));
            for (int i = 0; i < samples; i++) {
                double fade = Math.min(1, Math.min(i, samples - i) / (RATE * 0.02));
                d.writeShort(Short.reverseBytes((short) (1500 * fade * Math.sin(2 * Math.PI * 440 * i / RATE))));
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** A 24×24 PNG of one colour (0xRRGGBB). */
    public static byte[] png(int rgb) {
        int side = 24;
        byte[] raw = new byte[side * (1 + side * 3)];
        for (int y = 0, p = 0; y < side; y++) {
            raw[p++] = 0; // filter: none
            for (int x = 0; x < side; x++) {
                raw[p++] = (byte) (rgb >> 16);
                raw[p++] = (byte) (rgb >> 8);
                raw[p++] = (byte) rgb;
            }
        }
        ByteArrayOutputStream z = new ByteArrayOutputStream();
        try (DeflaterOutputStream dz = new DeflaterOutputStream(z)) {
            dz.write(raw);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        DataOutputStream d = new DataOutputStream(out);
        try {
            d.write(new byte[]{(byte) 0x89, 'P', 'N', 'G', '\r', '\n', 0x1A, '\n'});
            ByteArrayOutputStream ihdr = new ByteArrayOutputStream();
            DataOutputStream h = new DataOutputStream(ihdr);
            h.writeInt(side);
            h.writeInt(side);
            h.write(new byte[]{8, 2, 0, 0, 0}); // 8-bit RGB, deflate, no filter, no interlace
            chunk(d, "IHDR", ihdr.toByteArray());
            chunk(d, "IDAT", z.toByteArray());
            chunk(d, "IEND", new byte[0]);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    private static void chunk(DataOutputStream d, String type, byte[] data) throws IOException {
        byte[] t = type.getBytes(StandardCharsets.US_ASCII);
        CRC32 crc = new CRC32();
        crc.update(t);
        crc.update(data);
        d.writeInt(data.length);
        d.write(t);
        d.write(data);
        d.writeInt((int) crc.getValue());
    }

    /** A zip holding these entries in the map's order. */
    public static byte[] zip(Map<String, byte[]> entries) {
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        try (ZipOutputStream zip = new ZipOutputStream(out)) {
            for (Map.Entry<String, byte[]> e : entries.entrySet()) {
                zip.putNextEntry(new ZipEntry(e.getKey()));
                zip.write(e.getValue());
                zip.closeEntry();
            }
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        return out.toByteArray();
    }

    /** The word's clip (audioTime long) at res/audio/<course>/<wordId>.wav; its file name is <wordId>.wav. */
    public static String wordAudio(StandInServer server, CourseData.Word w) {
        return once(server, "res/audio/" + w.courseId() + "/" + w.id() + ".wav", "audio/wav", () -> wav(w.audioTime()));
    }

    /** The group's story clip (0.3 s a story word, 2–6 s) at res/story/<course>/<group>.wav. */
    public static String storyAudio(StandInServer server, CourseData.Group g) {
        double seconds = Math.max(2, Math.min(6, 0.3 * g.story().split("\\s+").length));
        return once(server, "res/story/" + g.courseId() + "/" + g.number() + ".wav", "audio/wav", () -> wav(seconds));
    }

    /** The group's story picture at res/img/<course>/<group>.png, its colour cycling by group number. */
    public static String storyImage(StandInServer server, CourseData.Group g) {
        return once(server, "res/img/" + g.courseId() + "/" + g.number() + ".png", "image/png",
                () -> png(COLOURS[(g.number() - 1) % COLOURS.length]));
    }

    /** The course's picture (blue) at res/img/course/<course>.png. */
    public static String courseImage(StandInServer server, CourseData.Course c) {
        return once(server, "res/img/course/" + c.id() + ".png", "image/png", () -> png(COLOURS[0]));
    }

    /** The course's preview at res/video/<course>.wav: a 10 s sound track stands in for its video. */
    public static String courseVideo(StandInServer server, CourseData.Course c) {
        return once(server, "res/video/" + c.id() + ".wav", "audio/wav", () -> wav(10));
    }

    /**
     * A zip of these words' clips, entries named <wordId>.wav (the last segment of wordAudio's URL),
     * at res/zip/<name>.zip; name should say which words (e.g. "1_s3b_2").
     */
    public static String audioZip(StandInServer server, String name, List<CourseData.Word> words) {
        return once(server, "res/zip/" + name + ".zip", "application/zip", () -> {
            Map<String, byte[]> entries = new LinkedHashMap<>();
            for (CourseData.Word w : words) entries.put(w.id() + ".wav", wav(w.audioTime()));
            return zip(entries);
        });
    }

    private static String once(StandInServer server, String path, String contentType, Supplier<byte[]> maker) {
        synchronized (server) {
            if (server.records().file(path) == null) return server.publish(path, contentType, maker.get());
        }
        return server.baseUrl() + path;
    }
}
