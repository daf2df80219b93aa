package com.baidu.speech.audio;

import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;

/**
 * The host's part of the speech engine: receives BDSRecorder's three native callbacks (the class
 * is instrumented, so its native methods come here) and keeps what they were given.
 */
@Implements(BDSRecorder.class)
public class ShadowBDSRecorder {
    /**
     * These lists are static and synchronized because callbacks may arrive on another thread than
     * the test's. Iterating one needs its lock.
     */
    static final List<byte[]> chunks = Collections.synchronizedList(new ArrayList<>());
    static final List<Float> levels = Collections.synchronizedList(new ArrayList<>());
    static final List<Integer> errors = Collections.synchronizedList(new ArrayList<>());

    /**
     * The lists outlive a test, so each test clears them first.
     */
    static void clear() {
        chunks.clear();
        levels.clear();
        errors.clear();
    }

    @Implementation
    protected static void pushAudioData(byte[] audioData) {
        // The array is stored as given.
        chunks.add(audioData);
    }

    @Implementation
    protected static void currentLevel(float currentLevel) {
        levels.add(currentLevel);
    }

    @Implementation
    protected static void recorderError(int error, String errorMessage) {
        // Only the code is kept; the message is dropped.
        errors.add(error);
    }
}
