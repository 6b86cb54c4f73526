/*
 * Obtains a RESULT for a request on behalf of a background thread. When no usable activity is set,
 * resolveResult runs directly on the calling thread. Otherwise the work is posted to the
 * activity's UI thread, which either resolves the request or shows a dialog. The caller blocks on
 * a ResultHolder until an answer or error arrives or the timeout passes.
 */
package tk.beldavio.android.utils;

import android.app.Activity;
import android.content.Context;

import java.security.cert.CertificateException;

public abstract class UIUserInteraction {

    public enum RESULT {
        REJECT, PERSIST, TEMPORARY
    }

    /**
     * Passes one answer or error from the UI thread to the waiting caller. All access is
     * synchronized on the holder, and notify wakes the waiter.
     */
    public class ResultHolder {
        private Throwable error;
        private RESULT    result;

        public synchronized void setError(Throwable error) {
            this.error = error;
            notify();
        }


        public synchronized void setResult(RESULT result) {
            this.result = result;
            notify();
        }

        public synchronized RESULT waitForResult(long millis) {
            try {
                // Skips waiting when the answer is already there, as when runOnUiThread ran the
                // task at once. After a timeout or interrupt the current result is returned,
                // possibly null, and a timeout of 0 waits without limit.
                if (result == null && error == null) {
                    wait(millis);
                }
            } catch (InterruptedException e) {
                // Ignore
            }


            if (error != null) {
                // Rethrows the stored error as it is, even a checked CertificateException, without
                // wrapping it.
                throw this.<RuntimeException>sneakyThrow(error);
            }

            return result;
        }

        // Rethrows the given throwable without declaring it
        @SuppressWarnings("unchecked")
        private <T extends Throwable> RuntimeException sneakyThrow(Throwable throwable) throws T {
            throw (T) throwable;
        }

    }

    private volatile Activity activity;
    private long     timeout;

    public UIUserInteraction(long timeout) {
        this.timeout = timeout;
    }

    protected abstract RESULT resolveResult(Object request)
            throws CertificateException;

    public final RESULT requestResult(final Object request)
            throws CertificateException {
        // The volatile field is read once, so the check and the later use see the same activity.
        final Activity current = activity;
        if (current == null || current.isFinishing()) {
            return resolveResult(request);
        }

        final ResultHolder holder = new ResultHolder();
        current.runOnUiThread(new Runnable() {

            @Override
            public void run() {
                if (current.isFinishing()) {
                    try {
                        holder.setResult(resolveResult(request));
                    } catch (Throwable th) {
                        holder.setError(th);
                    }
                } else {
                    showDialog(current, holder, request);
                }
            }


        });

        return holder.waitForResult(timeout);
    }

    public abstract void showDialog(Context context,
                                    ResultHolder holder,
                                    Object request);

    public synchronized void setActivity(Activity activity) {
        this.activity = activity;
    }

}
