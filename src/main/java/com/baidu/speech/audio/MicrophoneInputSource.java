package com.baidu.speech.audio;

import com.baidu.speech.MicrophoneInputStream;
import com.baidu.speech.core.BDSParamBase;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.HashMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class MicrophoneInputSource extends InputSource {
    // 最大的读取长度 - 20ms
    private final int READ_SIZE = 16 * 20 * 2;

    protected String mAudioFilePath;
    /**
     * Package-private because BDSRecorder reads it to decide whether to pace reads with a sleep.
     */
    boolean isRecorder = false;
    private InputStream mInputStream;

    public MicrophoneInputSource(HashMap<String, BDSParamBase> features) {
        try {
            // A missing feature key makes get return null, and the field access then throws; the
            // catch below turns that into ERROR.
            float packageDuration = ((BDSParamBase.BDSFloatParam) features
                    .get("mic_package_duration.float")).iValue;

            mAudioFilePath = (String) ((BDSParamBase.BDSObjectParam) features
                    .get("mic_audio_file_path.string")).iValue;

            // 本地语音文件
            if (mAudioFilePath == null || mAudioFilePath.equals("")) {
                // 麦克风支持
                MicrophoneInputStream rawInputStream = new MicrophoneInputStream();
                rawInputStream.mills();

                mInputStream = rawInputStream;

                isRecorder = true;
            } else {
                // The regex keeps everything up to the last "." or "#" before "(" as the class
                // name. The named method must be public and static.
                if (mAudioFilePath.startsWith("#")) {
                    isRecorder = false;
                    // #classFullName.methodName()
                    String regex = "^#(.*)[#.](.*?)\\(";
                    Pattern pattern = Pattern.compile(regex);
                    Matcher matcher = pattern.matcher(mAudioFilePath);
                    if (matcher.find()) {
                        String className = matcher.group(1);
                        String methodName = matcher.group(2);
                        try {
                            Class<?> clazz = Class.forName(className);
                            // 静态方法
                            Method inputStreamMethod = clazz
                                    .getMethod(methodName);
                            mInputStream = (InputStream) inputStreamMethod
                                    .invoke(null);
                        } catch (Exception e) {
                            e.printStackTrace();
                            // Rethrown so that the outer catch records ERROR with the message.
                            throw new IOException("" + e);
                        }
                    }
                } else if (mAudioFilePath.startsWith("res://")) {
                    isRecorder = false;
                    String resPath = mAudioFilePath.replaceFirst("res://", "")
                            .replaceFirst("/", "");
                    mInputStream = getClass()
                            .getResourceAsStream("/" + resPath);
                } else if (mAudioFilePath.startsWith("asset://")
                        || mAudioFilePath.startsWith("assets://")) {
                    isRecorder = false;
                    String assetPath = mAudioFilePath
                            .replaceFirst("^assets?://", "").replaceFirst("/", "");
                    mInputStream = getClass().getResourceAsStream(
                            "/assets/" + assetPath);
                } else {
                    isRecorder = false;
                    mInputStream = new FileInputStream(mAudioFilePath);
                }
            }
            // 本地文件未读出
            if (mAudioFilePath != null && mInputStream == null) {
                // 录音启动失败
                mSourceStatus = SourceStatus.ERROR;
                // getResourceAsStream returns null for a missing resource, and the "#" branch
                // leaves the stream null when the pattern does not match; both cases end here as
                // an open failure. A null path skips this check because the microphone stream is
                // set.
                mSourceErrorCode = AudioError.SRC_FILE_ERROR_OPEN_FAILED;
                mSourceErrorDescription = "startRecording failed!  " + mAudioFilePath + " open failed";
            }
        } catch (Exception e) {
            mSourceStatus = SourceStatus.ERROR;
            mSourceErrorCode = AudioError.SRC_FILE_ERROR_OPEN_FAILED;
            mSourceErrorDescription = "startRecording failed! " + e.getMessage();
        }
    }

    @Override
    protected void open() {
        // A constructor failure stays ERROR, so BDSRecorder sees a source that is not OPEN after
        // open and reports it.
        if (mSourceStatus != SourceStatus.ERROR)
            mSourceStatus = SourceStatus.OPEN;
    }

    @Override
    protected void close() {
        // The stream, whether the microphone stream or a file stream, is dropped even when its
        // close throws.
        mSourceStatus = SourceStatus.CLOSED;
        try {
            if (mInputStream != null) {
                mInputStream.close();
                mInputStream = null;
            }
        } catch (Exception e) {
            mSourceStatus = SourceStatus.ERROR;
            mSourceErrorCode = isRecorder ? AudioError.SRC_RECORDER_ERROR_CLOSE_FAILED
                    : AudioError.SRC_FILE_ERROR_CLOSE_FAILED;
            mSourceErrorDescription = "startRecording failed! " + e.getMessage();
        } finally {
            mInputStream = null;
        }
    }

    @Override
    protected byte[] read() {
        // Reading before open or after close turns the source into ERROR.
        if (mSourceStatus != SourceStatus.OPEN) {
            mSourceStatus = SourceStatus.ERROR;
            mSourceErrorCode = isRecorder ? AudioError.SRC_RECORDER_ERROR_READ_FAILED
                    : AudioError.SRC_FILE_ERROR_READ_FAILED;
            mSourceErrorDescription = "InputSource open error: source not opened.";
            return null;
        }
        if (mInputStream == null) {
            mSourceStatus = SourceStatus.ERROR;
            mSourceErrorCode = isRecorder ? AudioError.SRC_RECORDER_ERROR_READ_FAILED
                    : AudioError.SRC_FILE_ERROR_READ_FAILED;
            mSourceErrorDescription = "inputstream is null.";
            return null;
        }

        try {
            byte[] data = new byte[READ_SIZE];
            int size = mInputStream.read(data, 0, data.length);
            if (size > 0) {
                byte[] returnData = new byte[size];
                System.arraycopy(data, 0, returnData, 0, size);
                return returnData;
            } else {
                // The microphone may have nothing yet, so it stays OPEN and BDSRecorder waits 20
                // ms and retries. A stream source at its end becomes END instead.
                if (!isRecorder) {
                    mSourceStatus = SourceStatus.END;
                }
            }
        } catch (Exception e) {
            mSourceStatus = SourceStatus.ERROR;
            mSourceErrorCode = isRecorder ? AudioError.SRC_RECORDER_ERROR_READ_FAILED
                    : AudioError.SRC_FILE_ERROR_READ_FAILED;
            mSourceErrorDescription = e.getMessage();
        }
        return null;
    }
}
