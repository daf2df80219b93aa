package com.baidu.speech.audio;

/**
 * Base of the audio sources BDSRecorder pulls from: the source's state and, once it fails, the
 * AudioError code and a description of the failure.
 */
public abstract class InputSource {

    enum SourceStatus {
        NOTOPEN, OPEN, END, ERROR, CLOSED
    }

    /**
     * Every source starts NOTOPEN; the error code stays 0 until something sets it.
     */
    SourceStatus mSourceStatus = SourceStatus.NOTOPEN;
    int mSourceErrorCode;
    String mSourceErrorDescription;

    protected abstract void open();

    protected abstract void close();

    protected abstract byte[] read();
}
