/*
 * Reads audio as 512-byte chunks from a stream chosen by a path string, tracking its state in the
 * inherited status, error code and description fields. open resolves mAudioFilePath through
 * createMicrophoneInputStream and moves the source from NOTOPEN to OPEN. read returns trimmed
 * chunks until the stream is exhausted and then sets END, and close releases the stream and sets
 * CLOSED. Failures in these steps are reported by setting ERROR with a code and message for the
 * caller to inspect.
 */
package com.baidu.speech.audio;

import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.lang.reflect.Method;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class FileInputSource extends InputSource {
    private static final int RECORDER_BUFFER_SIZE = 512;

    protected String mAudioFilePath;    // local audio file path
    private InputStream mFileHandler;

    protected void open() {
        // Only a NOTOPEN source may be opened; any other status, including OPEN, becomes ERROR.
        if(mSourceStatus != SourceStatus.NOTOPEN){
            mSourceStatus = SourceStatus.ERROR;
            mSourceErrorCode = AudioError.SRC_FILE_ERROR_OPEN_FAILED;
            mSourceErrorDescription = "FileInputSource open error: file still openning.";
            return;
        }
        // With no path the status stays unchanged, so a later read finds a source that is not OPEN
        // and turns it into ERROR.
        if(mAudioFilePath == null || mAudioFilePath.equals("")) {
            return;
        }
        try{
            mFileHandler = createMicrophoneInputStream(mAudioFilePath);
            // A missing resource or asset, or a method path the pattern does not match, gives no stream.
            if(mFileHandler == null) throw new Exception("no stream, file: " + mAudioFilePath);
            mSourceStatus = SourceStatus.OPEN;
        }catch(Exception e){
            mFileHandler = null;
            mSourceStatus = SourceStatus.ERROR;
            mSourceErrorCode = AudioError.SRC_FILE_ERROR_OPEN_FAILED;
            mSourceErrorDescription = "FileInputSource open error: " + e.getMessage();
        }
    }

    protected void close() {
        // The status becomes CLOSED before the stream is closed, so it reads CLOSED afterwards
        // unless the close itself throws.
        mSourceStatus = SourceStatus.CLOSED;
        try{
            if(mFileHandler != null){
                mFileHandler.close();
                mFileHandler = null;
            }
        }catch(IOException e){
            mSourceStatus = SourceStatus.ERROR;
            mSourceErrorCode = AudioError.SRC_FILE_ERROR_CLOSE_FAILED;
            mSourceErrorDescription = "FileInputSource close error: " + e.getMessage();
        } finally {
            mFileHandler = null;
        }
    }

    protected byte[] read() {
        if(mSourceStatus != SourceStatus.OPEN){
            mSourceStatus = SourceStatus.ERROR;
            mSourceErrorCode = AudioError.SRC_FILE_ERROR_READ_FAILED;
            mSourceErrorDescription = "FileInputSource open error: source not opened.";
            return null;
        }
        try {
            // Each chunk is copied to an array of exactly the count read, so the last chunk of a
            // file may be shorter than 512 bytes.
            byte[] data = new byte[RECORDER_BUFFER_SIZE];
            int size = mFileHandler.read(data, 0, data.length);
            if(size > 0){
                byte[] returnData = new byte[size];
                System.arraycopy(data, 0, returnData, 0, size);
                return returnData;
            } else {
                // InputStream.read returns -1 at end of stream. Returning null with END lets the
                // caller tell the end of input from an error.
                mSourceStatus = SourceStatus.END;
            }
        } catch (IOException e) {
            mSourceStatus = SourceStatus.ERROR;
            mSourceErrorCode = AudioError.SRC_FILE_ERROR_READ_FAILED;
            mSourceErrorDescription = "FileInputSource read error: " + e.getMessage();
        }
        return null;
    }

    public InputStream createMicrophoneInputStream(String filePath) throws Exception{
        InputStream inputStream = null;
        try{
            if (filePath.startsWith("res://")) {
                String resPath = filePath.replaceFirst("res://", "").replaceFirst("/", "");
                inputStream = getClass().getResourceAsStream("/" + resPath);
            } else if (filePath.startsWith("asset://")){
                String assetPath = filePath.replaceFirst("asset://", "").replaceFirst("/", "");
                inputStream = getClass().getResourceAsStream("/assets/" + assetPath);
            } else if (filePath.startsWith("#")){
                // #classFullName.methodName()
                String regex = "^#(.*)[#.](.*?)\\(";
                // The greedy first group splits at the last "." or "#" before "(", so
                // #com.x.Audio.open() yields class com.x.Audio and method open.
                Pattern pattern = Pattern.compile(regex);
                Matcher matcher = pattern.matcher(filePath);
                if(matcher.find()){
                    String className = matcher.group(1);
                    String methodName = matcher.group(2);
                    try {
                        Class<?> clazz = Class.forName(className);
                        Method inputStreamMethod = clazz.getMethod(methodName);
                        // The method is invoked with a null receiver, so it must be static. A
                        // result that is not an InputStream fails the cast and is wrapped like any
                        // other error.
                        inputStream = (InputStream) inputStreamMethod.invoke(null);
                    } catch (Exception e) {
                        throw new Exception("invoke " + filePath + " failed", e);
                    }
                }
            } else {
                inputStream = new FileInputStream(filePath);
            }
        }catch(Exception e){
            throw new Exception(", file: " +  filePath,e);
        }
        return inputStream;
    }
}
