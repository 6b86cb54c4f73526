package app.http2;

import java.util.List;

import okhttp3.internal.http2.ErrorCode;
import okio.e_2;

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
        public boolean onData(final int id, final e_2 data, final int contentLength, final boolean inFinished) {
            // Hands the full contentLength to data.p before returning, whether or not inFinished
            // is set.
            data.p(contentLength);

            return true;
        }
    };


    boolean onHeaders(int id, List headers);

    boolean onHeadersInFinished(int id, List headers, boolean continuation);

    void onReset(int streamId, ErrorCode errorCode);

    boolean onData(int id, e_2 data, int contentLength, boolean inFinished);
}
