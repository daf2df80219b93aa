/*
 * Runs audio capture on a background thread. startRecorder builds a MicrophoneInputSource from the
 * feature map and opens it, and a thread then reads chunks in a loop, handing each to native code
 * together with a level computed from its samples. A shared mIsRecording flag drives the loop:
 * stopRecorder clears it and joins the thread, and the thread closes and drops the source when it
 * exits. End of input is signalled by pushing an empty array, and open or read failures go to the
 * native error callback with the source's code and description.
 */
package com.baidu.speech.audio;

import com.baidu.speech.core.BDSParamBase;
import com.baidu.speech.core.LogUtil;

import java.io.InputStream;
import java.util.HashMap;

public class BDSRecorder {

    // audio source
    private Thread mInputSourceThread;
    /**
     * Created on each start and set to null by the capture thread's finally block once the loop
     * ends.
     */
    private InputSource mInputSource;

    // audio file source
    private InputStream mInputStream;

    // is recording
    private boolean mIsRecording;

    public static BDSRecorder newRecorder() {
        LogUtil.log_d("Init new recorder instance");
        return new BDSRecorder();
    }

    public void prepareRecorder() {
        LogUtil.log_d("Prepare recorder instance");
        stopRecorder();
    }

    public void startRecorder(HashMap<String, BDSParamBase> features) {
        // A second call while the flag is set is ignored, so a running capture is never replaced.
        if(mIsRecording == false){
            mIsRecording = true;
            initConfig(features);
            startRecorderHelper();
        }
    }

    private void initConfig(HashMap<String, BDSParamBase> features){
        mInputSource = new MicrophoneInputSource(features);
    }

    private void startRecorderHelper() {
        mInputSource.open();
        // A source that fails to open is reported once here and no thread is started, so the
        // recorder is free to start again.
        if(mInputSource.mSourceStatus != InputSource.SourceStatus.OPEN){
            mIsRecording = false;
            recorderError(mInputSource.mSourceErrorCode, mInputSource.mSourceErrorDescription);
            return;
        }
        mInputSourceThread = new Thread() {
            @Override
            public void run() {
                try {
                    if(mInputSource.mSourceStatus != InputSource.SourceStatus.OPEN){
                        return;
                    }
                    // Each pass either forwards a non-empty chunk or acts on the source status;
                    // clearing mIsRecording from stopRecorder ends the loop after the current
                    // pass.
                    while(mIsRecording){
                        byte[] audioData = mInputSource.read();
                        if(audioData != null && audioData.length > 0){
                            pushAudioData(audioData);
                            currentLevel(computePower(audioData, audioData.length));
                            // Because && binds tighter than ||, pacing applies to every
                            // FileInputSource and to a MicrophoneInputSource that reads a stream
                            // rather than the microphone. At 32 bytes per millisecond of 16 kHz
                            // 16-bit audio, a 640-byte chunk sleeps 640 / 32 * 0.8 = 16 ms, so
                            // stream input is fed a little faster than real time.
                            if(mInputSource instanceof FileInputSource || mInputSource instanceof MicrophoneInputSource
                                    && !((MicrophoneInputSource) mInputSource).isRecorder){
                                Thread.sleep((long)(audioData.length / 32 * 0.8));
                            }
                        } else {
                            // After an empty read, END pushes an empty array to mark the end of
                            // input and ERROR reports the source's error. Any other status waits
                            // 20 ms and reads again, which is the path taken when the microphone
                            // has no data yet.
                            switch(mInputSource.mSourceStatus){
                                case END:
                                    mIsRecording = false;
                                    pushAudioData(new byte[0]);
                                    break;
                                case ERROR:
                                    mIsRecording = false;
                                    recorderError(mInputSource.mSourceErrorCode, mInputSource.mSourceErrorDescription);
                                    break;
                                default:
                                    Thread.sleep(20);
                                    break;
                            }
                        }
                    }
                } catch (Exception e) {
                    recorderError(AudioError.SRC_FILE_ERROR_OPEN_FAILED, e.getMessage());
                } finally {
                    // Runs on every exit from the loop, including exceptions, so the capture
                    // thread itself releases the stream.
                    mInputSource.close();
                    mInputSource = null;
                }
            }
        };
        mIsRecording = true;
        mInputSourceThread.start();
    }

    /**
     * Blocks until the capture thread has left its loop and closed the source. With no thread
     * running, it only clears the flag.
     */
    public void stopRecorder() {
        mIsRecording = false;
        if(mInputSourceThread != null){
            try {
                mInputSourceThread.join();
            } catch (InterruptedException e) {
                e.printStackTrace();
            }
            mInputSourceThread = null;
        }
    }

    /**
     * 计算录音数据的音频能量值
     */
    protected long computePower(byte[] audioData, int size) {
        // Decodes little-endian 16-bit samples: the high byte keeps its sign and the low byte is
        // masked to 0..255, so the bytes 0x34, 0x12 give 0x1234. An odd trailing byte is dropped.
        short[] shortData = new short[size / 2];
        for (int i = 0; i < shortData.length; i++) {
            shortData[i] = (short) ((audioData[i * 2 + 1] << 8) | (audioData[i * 2 + 0] & 0xff));
        }
        return computePower(shortData, shortData.length);
    }
    /**
     * 计算录音数据的音频能量值
     */
    private static long computePower(short[] audioData, int size) {
        long power = 0;
        if(audioData != null){
            // Squares every second sample, at most 512 of them (so the first 1024 samples), and
            // returns the integer root mean square. For 1000 samples, length = 500; if each used
            // sample is 100, the total is 5,000,000, which divided by 500 gives 10,000, and its
            // square root is 100. The division is integral before the square root.
            int length = Math.min(size / 2, 512);
            if (length > 0) {
                long total = 0;
                for (int i = 0; i < length; i++) {
                    total += audioData[i * 2] * audioData[i * 2];
                }
                power = (long) Math.sqrt(total / length);
            }
        }
        return power;
    }

    private static native void pushAudioData(byte[] audioData);
    private static native void currentLevel(float currentLevel);
    private static native void recorderError(int error, String errorMessage);
}
