package app.util;

import java.io.Closeable;

import app.util2.ThrowableUtils;

public abstract class ResourceUtils {

    // Closes the resource. If th is set, a failure while closing is added to it as suppressed;
    // otherwise the failure is rethrown unchecked.
    public static final void closeQuietly(Closeable closeable, Throwable th) {
        try {
            if (closeable != null) {
                if (th == null) {
                    closeable.close();
                    return;
                }
                try {
                    closeable.close();
                } catch (Throwable th2) {
                    ThrowableUtils.addSuppressed(th, th2);
                }
            }
        } catch (Throwable thrown) {
            // A failure from the close without th arrives here and leaves as the same throwable,
            // checked or not.
            throw rethrow(thrown);
        }
    }

    /**
     * The unchecked cast to T lets a checked exception escape undeclared. The return type only
     * lets callers write throw.
     */
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        throw (T) thrown;
    }
}
