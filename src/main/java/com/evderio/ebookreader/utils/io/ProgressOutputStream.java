/*
 * Counts the bytes passed through to a wrapped output stream and reports the running total to an
 * optional listener after each write. wrapWithListener creates the stream and attaches the
 * listener in one step; setListener can also attach one later.
 */
package com.evderio.ebookreader.utils.io;

import java.io.IOException;
import java.io.OutputStream;

import org.apache.commons.io.output.CountingOutputStream;

public class ProgressOutputStream extends CountingOutputStream {
    public interface Listener {
        void onProgress(long totalBytesWritten);
    }

    private Listener listener;

    public ProgressOutputStream(OutputStream out) {
        super(out);
    }

    public static OutputStream wrapWithListener(OutputStream wrappedStream, Listener listener) {
        ProgressOutputStream progressOutputStream = new ProgressOutputStream(wrappedStream);
        progressOutputStream.setListener(listener);
        return progressOutputStream;
    }

    /**
     * The listener is called only after super.afterWrite(n) has returned, and only when one is set.
     */
    @Override
    protected void afterWrite(int n) throws IOException {
        super.afterWrite(n);
        // getByteCount() already includes n, because super.afterWrite(n) has added it; writes of
        // 10 and then 5 bytes report 10 and then 15.
        if (listener != null) listener.onProgress(getByteCount());
    }

    public void setListener(Listener listener) {
        this.listener = listener;
    }
}
