/*
 * Reports upload progress for an Apache multipart entity by routing writeTo through a stream that
 * counts bytes. Each writeTo call wraps the target in a new CountingOutputStream, so the count
 * restarts at zero every time the entity is written. The listener receives the running total after
 * each write, on whichever thread is writing.
 */
package com.we.cjwords.util;

import org.apache.http.entity.mime.MultipartEntity;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

public class ProgressRequestBody extends MultipartEntity {
    private final ProgressListener listener;

    public ProgressRequestBody(ProgressListener listener) {
        this.listener = listener;
    }

    @Override
    public void writeTo(OutputStream out) throws IOException {
        CountingOutputStream countingOutputStream = new CountingOutputStream(out, listener);
        super.writeTo(countingOutputStream);
    }


    public static class CountingOutputStream extends FilterOutputStream {
        private final ProgressListener listener;
        private long bytesWritten;

        public CountingOutputStream(OutputStream out, ProgressListener listener) {
            super(out);
            this.listener = listener;
            bytesWritten = 0L;
        }

        @Override
        public void write(byte[] b, int off, int len) throws IOException {
            // A write is counted and reported only after the underlying write returns, so a write
            // that throws adds nothing. Overriding this bulk form also avoids FilterOutputStream's
            // default of forwarding arrays one byte at a time.
            out.write(b, off, len);
            bytesWritten += len;
            listener.onProgress(bytesWritten);
        }

        @Override
        public void write(int oneByte) throws IOException {
            out.write(oneByte);
            bytesWritten++;
            listener.onProgress(bytesWritten);
        }
    }

    public static interface ProgressListener {
        void onProgress(long totalBytesRead);
    }

}
