/*
 * Wraps an HTTP entity so that writing its body reports the sent percentage to a listener. writeTo
 * routes the wrapped entity's output through a ProgressOutputStream sized by getContentLength().
 * Each array write then forwards the bytes and calls the listener with the running percentage.
 */
package com.miravex.infocamp.utils;

import android.support.annotation.NonNull;

import java.io.FilterOutputStream;
import java.io.IOException;
import java.io.OutputStream;

import org.apache.http.HttpEntity;
import org.apache.http.entity.HttpEntityWrapper;

public class MyHttpEntity extends HttpEntityWrapper {
    private ProgressListener progressListener;

    public MyHttpEntity(HttpEntity wrapped, ProgressListener progressListener) {
        super(wrapped);
        this.progressListener = progressListener;
    }

    @Override
    public void writeTo(OutputStream stream) throws IOException {
        ProgressOutputStream progressOutputStream;
        // A stream that is already a ProgressOutputStream is used as is, so each byte is counted
        // once and reported to that stream's own listener.
        if (stream instanceof ProgressOutputStream) {
            progressOutputStream = (ProgressOutputStream) stream;
        } else {
            progressOutputStream = new ProgressOutputStream(
                    stream, progressListener, getContentLength());
        }
        wrappedEntity.writeTo(progressOutputStream);
    }

    public interface ProgressListener {
        void transferred(float percent);
    }

    /**
     * Only the two array writes are counted; a single-byte write(int) goes through
     * FilterOutputStream without reaching the listener.
     */
    public static class ProgressOutputStream extends FilterOutputStream {
        private final ProgressListener progressListener;
        private long total;
        private long transferred;

        ProgressOutputStream(OutputStream out, ProgressListener listener, long total) {
            super(out);
            progressListener = listener;
            transferred = 0;
            this.total = total;
        }

        private float getCurrentProgress() {
            // An unknown (-1) or zero content length gives no percentage: 0 is reported.
            if (total <= 0) return 0;
            // The listener runs on the writing thread after every chunk; for example, 512 of 2048
            // bytes reports 25.0.
            return ((float) transferred / total) * 100;
        }

        public void write(@NonNull byte[] buffer) throws IOException {
            out.write(buffer);
            transferred += buffer.length;
            progressListener.transferred(getCurrentProgress());
        }

        public void write(@NonNull byte[] buffer, int offset, int length)
                throws IOException {
            out.write(buffer, offset, length);
            transferred += length;
            progressListener.transferred(getCurrentProgress());
        }

    }
}
