package app.util2;

/**
 * Throwable helpers.
 */
public final class ThrowableUtils {

    private ThrowableUtils() {
    }

    /**
     * Records suppressed on th, unless they are the same throwable (which addSuppressed refuses).
     */
    public static void addSuppressed(Throwable th, Throwable suppressed) {
        if (th != suppressed) {
            th.addSuppressed(suppressed);
        }
    }
}
