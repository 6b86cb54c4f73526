package app.http2;

import java.io.IOException;
import java.util.List;

import okhttp3.internal.http2.ErrorCode;
import okio.BufferedSource;

/**
 * HTTP2 Stream handler
 */
public interface StreamHandler {

    /** Accepts everything and skips any data it is given. */
    StreamHandler NO_OP = new StreamHandler() {
        // Every boolean callback returns true regardless of id or content, and onReset ignores its
        // arguments.
        @Override
        public boolean onHeaders(final int id, final List headers) {
            return true;
        }

        @Override
        public boolean onHeadersInFinished(final int id, final List headers, final boolean continuation) {
            return true;
        }

        @Override
        public void onReset(final int id, final ErrorCode errorCode) {

        }

        @Override
        public boolean onData(final int id, final BufferedSource data, final int contentLength, final boolean inFinished) throws IOException {
            // Hands the full contentLength to data.skip before returning, whether or not inFinished
            // is set.
            data.skip(contentLength);

            return true;
        }
    };


    boolean onHeaders(int id, List headers);

    boolean onHeadersInFinished(int id, List headers, boolean continuation);

    void onReset(int streamId, ErrorCode errorCode);

    boolean onData(int id, BufferedSource data, int contentLength, boolean inFinished) throws IOException;
}
