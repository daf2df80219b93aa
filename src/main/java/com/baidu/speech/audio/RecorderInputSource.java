/*
 * Captures 16 kHz mono 16-bit audio directly through Android's AudioRecord. open builds and starts
 * the recorder, then probes it with short reads to confirm that data arrives, setting ERROR if it
 * never does. read then returns up to 100 ms per call, and close stops and releases the recorder.
 * Status and error fields follow the same NOTOPEN, OPEN, ERROR and CLOSED flow as the other
 * sources.
 */
package com.baidu.speech.audio;

import android.media.AudioFormat;
import android.media.AudioRecord;
import android.media.MediaRecorder.AudioSource;

public class RecorderInputSource extends InputSource {

    /**
     * 163840 bytes holds 5.12 s of audio at 32,000 bytes per second.
     */
    private static final int DEFAULT_BUFFER_SIZE = 163840;
    private AudioRecord mAudioRecord = null;
    private int mSampleRate = 16000;

    protected float mPackageDuration;    // control the package size

    protected void open() {
        if(mSourceStatus != SourceStatus.NOTOPEN){
            mSourceStatus = SourceStatus.ERROR;
            mSourceErrorCode = AudioError.SRC_FILE_ERROR_OPEN_FAILED;
            mSourceErrorDescription = "RecorderInputSource open error: recorder still running.";
            return;
        }
        try {
            mAudioRecord = new AudioRecord(AudioSource.MIC, mSampleRate,
                    AudioFormat.CHANNEL_IN_MONO,
                    AudioFormat.ENCODING_PCM_16BIT, DEFAULT_BUFFER_SIZE);
            // An AudioRecord can be constructed without throwing yet be left uninitialized;
            // reading from it then would not deliver audio.
            if (mAudioRecord.getState() != AudioRecord.STATE_INITIALIZED) {
                startRecordingFail("");
                return;
            }
            mAudioRecord.startRecording();

            // The status is marked OPEN before the probe, and a failed probe overwrites it with
            // ERROR.
            mSourceStatus = SourceStatus.OPEN;

            int recordStatus = 0;
            // Makes up to ten 32-byte (1 ms) reads, stopping at the first that returns data. Sizes
            // are summed, so negative AudioRecord error codes pull the total down; if no read
            // yields bytes, the sum is zero or negative and open fails.
            for(int i = 0; i < 10; i++){
                byte[] data = new byte[32];//采样率为16000Hz，采样深度为2byte
                int size = mAudioRecord.read(data, 0, data.length);
                recordStatus += size;
                if(size > 0){
                    break;
                }
            }
            if(recordStatus <= 0){
                startRecordingFail("");
            }
        } catch (Exception e) {
            startRecordingFail(e.getMessage());
        }
    }

    private void startRecordingFail(String message){
        // 录音启动失败
        mSourceStatus = SourceStatus.ERROR;
        mSourceErrorCode = AudioError.SRC_FILE_ERROR_OPEN_FAILED;
        mSourceErrorDescription = "startRecording failed! " + message;
    }

    protected void close() {
        mSourceStatus = SourceStatus.CLOSED;
        if (mAudioRecord != null) {
            // stop is called only on an initialized recorder, while release happens in every case.
            if(mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
                mAudioRecord.stop();
            }
            mAudioRecord.release();
            mAudioRecord = null;
        }
    }

    protected byte[] read() {
        if(mSourceStatus != SourceStatus.OPEN){
            mSourceStatus = SourceStatus.ERROR;
            mSourceErrorCode = AudioError.SRC_RECORDER_ERROR_READ_FAILED;
            mSourceErrorDescription = "RecorderInputSource open error: source not opened.";
            return null;
        }
        // An uninitialized recorder or an empty read returns null with the status left OPEN, so a
        // caller that checks the status can retry.
        if (mAudioRecord.getState() == AudioRecord.STATE_INITIALIZED) {
            // 3200 bytes is 100 ms at 32 bytes per millisecond.
            byte[] data = new byte[3200]; // 100ms
            int size = mAudioRecord.read(data, 0, data.length);
            if(size > 0){
                byte[] returnData = new byte[size];
                System.arraycopy(data, 0, returnData, 0, size);
                return returnData;
            }
        }
        return null;
    }
}
