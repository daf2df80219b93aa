/*
 * Integer error codes that the input sources store in mSourceErrorCode and that BDSRecorder
 * passes, with the source's description, to its native error callback.
 */
package com.baidu.speech.audio;

public class AudioError {
	// audio recorder error code
	public final static int RECORDER_OK = 0;
	public final static int SRC_FILE_ERROR_OPEN_FAILED = 5;
	public final static int SRC_RECORDER_ERROR_READ_FAILED = 6;
	public final static int SRC_RECORDER_ERROR_CLOSE_FAILED = 7;
	public final static int SRC_FILE_ERROR_CLOSE_FAILED = 8;
	public final static int SRC_FILE_ERROR_READ_FAILED = 9;
	public final static int SRC_RECORDER_ERROR_PARAM_INVALID = 10002;
	public final static int SRC_RECORDER_ERROR_UNAVAILABLE = 10003;
	public final static int SRC_RECORDER_ERROR_NO_PERMISSION = 10004;
}
