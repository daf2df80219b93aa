/*
 * Tests the speech engine's audio path under Robolectric. The recorder classes run instrumented,
 * BDSRecorder's native callbacks land in ShadowBDSRecorder's static lists, and ShadowAudioRecord
 * sources replace the microphone. Each test clears those shared lists, drives a recorder or an
 * input source directly, and then checks chunk lengths, levels and error codes. Work on the
 * recorder's own thread is awaited by polling. Audio comes from a steady tone, a failing
 * microphone, temporary PCM files, or a stream reached through the BROKEN path.
 */
package com.baidu.speech.audio;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;

import android.content.Context;
import android.media.AudioRecord;

import com.baidu.speech.EventManagerFactory;
import com.baidu.speech.asr.EventManagerAsr;
import com.baidu.speech.asr.EventManagerSlot;
import com.baidu.speech.asr.EventManagerWp;
import com.baidu.speech.core.BDSParamBase;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.annotation.Config;
import org.robolectric.shadows.ShadowAudioRecord;

import java.io.ByteArrayInputStream;
import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.function.BooleanSupplier;

/**
 * The speech engine's recorder layer, with the test as the engine: it builds the features, starts
 * and stops BDSRecorder and receives its native callbacks through ShadowBDSRecorder.
 */
@RunWith(RobolectricTestRunner.class)
@Config(instrumentedPackages = "com.baidu.speech.audio", shadows = ShadowBDSRecorder.class)
public class SpeechAudioTest {
    /**
     * Gives each test its own files, deleted when the test ends.
     */
    @Rule
    public TemporaryFolder tmp = new TemporaryFolder();

    @Before
    public void setUp() {
        // The callback lists are static and shared by all tests; clearing them keeps one test's
        // chunks and errors out of the next test's assertions.
        ShadowBDSRecorder.clear();
    }

    /** Microphone audio: 20 ms a read, every sample at amplitude 1000. */
    private static void micTone() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Writes 16-bit little-endian samples alternating between +1000 and -1000; an odd
                // trailing byte is left untouched.
                for (int i = 0; i + 1 < size; i += 2) {
                    short s = (short) ((i / 2) % 2 == 0 ? 1000 : -1000);
                    data[offset + i] = (byte) s;
                    data[offset + i + 1] = (byte) (s >> 8);
                }
                try {
                    // Sleeping size/32 ms paces reads like a live microphone at 32 bytes a
                    // millisecond, so a 640-byte read takes 20 ms.
                    Thread.sleep(size / 32);
                } catch (InterruptedException e) {
                    // Restores the interrupt flag that sleep cleared, so the reading thread can
                    // still see that it was interrupted.
                    Thread.currentThread().interrupt();
                }
                return size;
            }
        });
    }

    /** A microphone that fails every read. */
    private static void micBroken() {
        ShadowAudioRecord.setSource(new ShadowAudioRecord.AudioRecordSource() {
            @Override
            public int readInByteArray(byte[] data, int offset, int size, boolean blocking) {
                // Every read returns the AudioRecord error code instead of a byte count.
                return AudioRecord.ERROR_INVALID_OPERATION;
            }
        });
    }

    /** A stream whose reads and close fail; sources reach it by the path "#...brokenStream(". */
    public static InputStream brokenStream() {
        return new InputStream() {
            @Override
            public int read() throws IOException {
                // Read and close both throw, which gives the file source tests a way to reach the
                // read-failed and close-failed codes.
                throw new IOException("read failed");
            }

            @Override
            public void close() throws IOException {
                throw new IOException("close failed");
            }
        };
    }

    /**
     * A source given this path opens normally and then reads through brokenStream, as
     * fileSourceReportsFileErrorCodes checks.
     */
    private static final String BROKEN = "#" + SpeechAudioTest.class.getName() + ".brokenStream()";

    private static HashMap<String, BDSParamBase> features(String audioPath) {
        HashMap<String, BDSParamBase> features = new HashMap<>();
        // Asks for 20 ms packets; the recorder tests expect this to produce 640-byte chunks.
        BDSParamBase.BDSFloatParam duration = new BDSParamBase.BDSFloatParam();
        duration.iValue = 20f;
        features.put("mic_package_duration.float", duration);
        // Null leaves the path key out entirely, which
        // recorderReportsOpenErrorWhenAFeatureIsMissing expects to fail at open.
        if (audioPath != null) {
            BDSParamBase.BDSObjectParam path = new BDSParamBase.BDSObjectParam();
            path.iValue = audioPath;
            features.put("mic_audio_file_path.string", path);
        }
        return features;
    }

    private static void await(BooleanSupplier condition) throws InterruptedException {
        long end = System.currentTimeMillis() + 5000;
        // Polls every 10 ms for up to 5 s.
        while (!condition.getAsBoolean() && System.currentTimeMillis() < end) {
            Thread.sleep(10);
        }
        // Checks the condition once more after the loop, so a timeout fails the test instead of
        // letting it go on.
        assertTrue(condition.getAsBoolean());
    }

    private static List<Integer> lengths() {
        List<Integer> lengths = new ArrayList<>();
        // Iterating a synchronized list needs its lock, because the recorder thread may be adding
        // chunks at the same time.
        synchronized (ShadowBDSRecorder.chunks) {
            for (byte[] chunk : ShadowBDSRecorder.chunks) {
                lengths.add(chunk.length);
            }
        }
        return lengths;
    }

    @Test
    public void factoryGivesTheEngineForEachCategory() {
        Context context = RuntimeEnvironment.getApplication();
        assertTrue(EventManagerFactory.create(context, "asr") instanceof EventManagerAsr);
        assertTrue(EventManagerFactory.create(context, "wp") instanceof EventManagerWp);
        assertTrue(EventManagerFactory.create(context, "slot") instanceof EventManagerSlot);
        // Any category other than "asr", "wp" or "slot", or a null context, gives null.
        assertNull(EventManagerFactory.create(context, "tts"));
        assertNull(EventManagerFactory.create(context, ""));
        assertNull(EventManagerFactory.create(null, "asr"));
    }

    @Test
    public void recorderPushesMicrophoneChunksAndLevelsUntilStopped() throws Exception {
        micTone();
        BDSRecorder recorder = BDSRecorder.newRecorder();
        recorder.prepareRecorder();
        recorder.startRecorder(features(""));
        // Five levels means at least five packets have gone through before the recorder is
        // stopped.
        await(() -> ShadowBDSRecorder.levels.size() >= 5);
        recorder.stopRecorder();
        for (int length : lengths()) {
            // Each 20 ms packet of this tone is 640 bytes.
            assertEquals(640, length);
        }
        // Copying takes a snapshot under the list's lock, in case a late callback is still adding.
        for (float level : new ArrayList<>(ShadowBDSRecorder.levels)) {
            // The RMS of a ±1000 tone is exactly 1000.
            assertEquals(1000f, level, 0f);
        }
        assertTrue(ShadowBDSRecorder.errors.isEmpty());
    }

    @Test
    public void recorderEndsAnAudioFileWithAnEmptyChunk() throws Exception {
        File pcm = tmp.newFile("word.pcm");
        // 1600 zero bytes split into 640 + 640 + 320.
        Files.write(pcm.toPath(), new byte[1600]);
        BDSRecorder recorder = BDSRecorder.newRecorder();
        recorder.startRecorder(features(pcm.getPath()));
        await(() -> lengths().contains(0));
        recorder.stopRecorder();
        assertEquals(List.of(640, 640, 320, 0), lengths());
        // One level per data chunk, and none for the empty end-of-file chunk; silent bytes give 0.
        assertEquals(List.of(0f, 0f, 0f), ShadowBDSRecorder.levels);
        assertTrue(ShadowBDSRecorder.errors.isEmpty());
    }

    @Test
    public void recorderPacesAnAudioFileNearRealTime() throws Exception {
        File pcm = tmp.newFile("second.pcm");
        Files.write(pcm.toPath(), new byte[32000]);
        BDSRecorder recorder = BDSRecorder.newRecorder();
        // Timing starts before startRecorder, so opening the file and the pacing both count toward
        // the elapsed time.
        long start = System.nanoTime();
        recorder.startRecorder(features(pcm.getPath()));
        await(() -> lengths().contains(0));
        // One second of audio: 50 chunks of 640 bytes, each followed by 16 ms.
        assertTrue(System.nanoTime() - start >= 800_000_000L);
        recorder.stopRecorder();
    }

    @Test
    public void recorderReportsOpenErrorWhenAFeatureIsMissing() {
        BDSRecorder recorder = BDSRecorder.newRecorder();
        // No await is needed here: the open failure is reported before startRecorder returns.
        recorder.startRecorder(features(null));
        assertEquals(List.of(AudioError.SRC_FILE_ERROR_OPEN_FAILED), ShadowBDSRecorder.errors);
        // A failed start leaves the recorder free to start again.
        recorder.startRecorder(features("/no/such/file.pcm"));
        assertEquals(2, ShadowBDSRecorder.errors.size());
        // Neither failed start pushed any audio.
        assertTrue(ShadowBDSRecorder.chunks.isEmpty());
    }

    private static byte[] pcm(int... samples) {
        // Packs samples as 16-bit little-endian, low byte first; values outside 16 bits lose their
        // upper bits.
        byte[] data = new byte[samples.length * 2];
        for (int i = 0; i < samples.length; i++) {
            data[i * 2] = (byte) samples[i];
            data[i * 2 + 1] = (byte) (samples[i] >> 8);
        }
        return data;
    }

    @Test
    public void powerIsTheRmsOfEverySecondSample() {
        BDSRecorder recorder = BDSRecorder.newRecorder();
        // Low bytes 0xC8 and 0x38 with both signs; odd samples are skipped.
        byte[] data = pcm(200, 30000, -200, -30000);
        assertEquals(200, recorder.computePower(data, data.length));
        // An odd trailing byte is dropped; the mean is truncated before the root: sqrt(25 / 2) -> 3.
        data = pcm(3, 0, 4, 0, 0x7f);
        assertEquals(3, recorder.computePower(data, data.length - 1));
        // At most 512 samples count.
        int[] samples = new int[2048];
        java.util.Arrays.fill(samples, 0, 1024, 100);
        java.util.Arrays.fill(samples, 1024, 2048, 10000);
        data = pcm(samples);
        // Every second sample of the first 1024 gives exactly 512 values of 100, so the 10000s
        // never enter the sum; counting them would give about 7071.
        assertEquals(100, recorder.computePower(data, data.length));
    }

    @Test
    public void fileSourceReportsFileErrorCodes() throws Exception {
        FileInputSource source = new FileInputSource();
        // A read before open fails with the file read code.
        assertNull(source.read());
        assertEquals(AudioError.SRC_FILE_ERROR_READ_FAILED, source.mSourceErrorCode);

        source = new FileInputSource();
        source.mAudioFilePath = "/no/such/file.pcm";
        source.open();
        assertEquals(InputSource.SourceStatus.ERROR, source.mSourceStatus);
        assertEquals(AudioError.SRC_FILE_ERROR_OPEN_FAILED, source.mSourceErrorCode);

        source = new FileInputSource();
        source.mAudioFilePath = "res://no/such.pcm";
        source.open();
        assertEquals(InputSource.SourceStatus.ERROR, source.mSourceStatus);
        assertEquals(AudioError.SRC_FILE_ERROR_OPEN_FAILED, source.mSourceErrorCode);

        source = new FileInputSource();
        source.mAudioFilePath = BROKEN;
        source.open();
        // Opening the broken stream succeeds; only the read and the close that follow fail.
        assertEquals(InputSource.SourceStatus.OPEN, source.mSourceStatus);
        assertNull(source.read());
        assertEquals(AudioError.SRC_FILE_ERROR_READ_FAILED, source.mSourceErrorCode);
        source.close();
        assertEquals(InputSource.SourceStatus.ERROR, source.mSourceStatus);
        assertEquals(AudioError.SRC_FILE_ERROR_CLOSE_FAILED, source.mSourceErrorCode);
    }

    @Test
    public void recorderSourceReportsRecorderErrorCodes() {
        RecorderInputSource source = new RecorderInputSource();
        // A read before open fails with the recorder read code.
        assertNull(source.read());
        assertEquals(AudioError.SRC_RECORDER_ERROR_READ_FAILED, source.mSourceErrorCode);

        micTone();
        source = new RecorderInputSource();
        source.open();
        // One read returns 3200 bytes, 100 ms of the tone at this pacing.
        assertEquals(3200, source.read().length);
        // A second open without an intervening close puts the source in ERROR.
        source.open();
        assertEquals(InputSource.SourceStatus.ERROR, source.mSourceStatus);
        assertEquals(AudioError.SRC_FILE_ERROR_OPEN_FAILED, source.mSourceErrorCode);
        // Closing releases the recorder before the next source opens.
        source.close();

        micBroken();
        source = new RecorderInputSource();
        source.open();
        // With the failing microphone, open itself already fails.
        assertEquals(InputSource.SourceStatus.ERROR, source.mSourceStatus);
        assertEquals(AudioError.SRC_FILE_ERROR_OPEN_FAILED, source.mSourceErrorCode);
    }

    @Test
    public void featureSourceTellsMicrophoneAndFileErrorsApart() {
        micBroken();
        // Built from the same feature map the recorder reads; the path decides whether audio comes
        // from the microphone or a file.
        MicrophoneInputSource mic = new MicrophoneInputSource(features(""));
        mic.open();
        assertNull(mic.read());
        assertEquals(AudioError.SRC_RECORDER_ERROR_READ_FAILED, mic.mSourceErrorCode);

        MicrophoneInputSource file = new MicrophoneInputSource(features(BROKEN));
        file.open();
        assertNull(file.read());
        assertEquals(AudioError.SRC_FILE_ERROR_READ_FAILED, file.mSourceErrorCode);
        file.close();
        // Close failures report the file close code, shown here after a failed read.
        assertEquals(AudioError.SRC_FILE_ERROR_CLOSE_FAILED, file.mSourceErrorCode);
    }
}
