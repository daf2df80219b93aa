/*
 * Stand-in for the Baidu speech SDK's microphone stream (com.baidu.speech.MicrophoneInputStream),
 * not served by any registry: reads the microphone through AudioRecord as 16 kHz 16-bit mono PCM.
 */
package com.baidu.speech;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;

import java.io.IOException;
import java.io.InputStream;

public class MicrophoneInputStream extends InputStream {
    private static final int SAMPLE_RATE = 16000;

    private final AudioRecord mAudioRecord;
    private final long mStartMillis;

    /** Opens the microphone and starts recording; throws when the device gives no recorder. */
    public MicrophoneInputStream() throws IOException {
        int bufferSize = Math.max(AudioRecord.getMinBufferSize(SAMPLE_RATE,
                AudioFormat.CHANNEL_IN_MONO, AudioFormat.ENCODING_PCM_16BIT), SAMPLE_RATE * 2);
        mAudioRecord = new AudioRecord(AudioSource.MIC, SAMPLE_RATE, AudioFormat.CHANNEL_IN_MONO,
                AudioFormat.ENCODING_PCM_16BIT, bufferSize);
        if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
            mAudioRecord.release();
            throw new IOException("microphone unavailable");
        }
        mAudioRecord.startRecording();
        mStartMillis = System.currentTimeMillis();
    }

    /** The time recording started, in milliseconds. */
    public long mills() {
        return mStartMillis;
    }

    @Override
    public int read(byte[] buffer, int offset, int length) throws IOException {
        int size = mAudioRecord.read(buffer, offset, length);
        if (size < 0) {
            throw new IOException("AudioRecord read error " + size);
        }
        return size;
    }

    @Override
    public int read() throws IOException {
        byte[] one = new byte[1];
        return read(one, 0, 1) == 1 ? one[0] & 0xff : -1;
    }

    @Override
    public void close() {
        mAudioRecord.stop();
        mAudioRecord.release();
    }
}
