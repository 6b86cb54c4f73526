/*
 * Turns parse errors reported through ElementParsedListener into a blocking dialog that lets the
 * user skip the bad entry. handleException passes the error to showException, which creates a
 * one-count latch and calls showExceptionAndWait. That method posts the dialog to the Activity's
 * UI thread and blocks the calling thread until the dialog is dismissed or ten minutes pass. It
 * then returns if skip was chosen, or rethrows the original exception unchecked. Without an
 * Activity context, or when the Activity is finishing, the exception is rethrown at once.
 */
package app.calendar.importer;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import net.fortuna.ical4j.data.ElementParsedListener;

import app.resources.ResourceIds;
import app.support.DialogFactory;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.ical.exceptions.ExceptionToString;

public abstract class ImportExceptionHandler implements ElementParsedListener {

    private static final Logger log = LoggerFactory.getLogger(
            "tk.beldavio.ical.processor._import.ExceptionElementParsedListener"
    );

    private Context context;

    public ImportExceptionHandler(Context context) {
        this.context = context;
    }

    /**
     * Must be called from a thread other than the UI thread. The latch wait blocks the caller
     * while the dialog and its listeners run on the UI thread, so calling it on the UI thread
     * would hold that thread until the timeout.
     */
    public static void showExceptionAndWait(
            final Context context, final Exception e, final CountDownLatch latch
    ) {
        if (context != null && context instanceof Activity) {
            final Activity parentActivity = (Activity) context;

            if (!parentActivity.isFinishing()) {
                // One-element arrays let the anonymous listeners write back the skip choice and
                // the created dialog, since captured locals must be final.
                final boolean[] skip = {false};

                final Dialog[] dialogs = new Dialog[1];
                parentActivity.runOnUiThread(
                        new Runnable() {

                            public void run(
                            ) {
                                String msg = context.getString(
                                        ResourceIds.invalid_entry_message,
                                        ExceptionToString.getErrorMessage(e, context)
                                );

                                dialogs[0] = DialogFactory.createCustomDialog(
                                        parentActivity,
                                        context.getString(ResourceIds.invalid_entry_title),
                                        msg,
                                        context.getString(ResourceIds.skip_entry),
                                        context.getString(android.R.string.cancel),
                                        new DialogInterface.OnClickListener() {
                                            @Override
                                            public void onClick(
                                                    DialogInterface dialogInterface,
                                                    int i
                                            ) {
                                                // Set only by the button labelled with the skip
                                                // string; any other way of closing the dialog leaves
                                                // it false, which leads to the rethrow below.
                                                skip[0] = true;
                                            }
                                        },
                                        null
                                );

                                dialogs[0].setOnDismissListener(
                                        new DialogInterface.OnDismissListener() {
                                            @Override
                                            public void onDismiss(
                                                    DialogInterface dialog
                                            ) {
                                                // Any dismissal releases the waiting import thread.
                                                if (latch.getCount() > 0) {
                                                    latch.countDown();
                                                }
                                            }
                                        }
                                );
                            }
                        }
                );

                try {
                    // Waits at most 10 * 60 * 1000 = 600,000 ms. A timeout or interrupt falls
                    // through, and unless skip was chosen the exception is rethrown.
                    latch.await(10 * 60 * 1000, TimeUnit.MILLISECONDS);
                } catch (Exception e2) {
                }

                parentActivity.runOnUiThread(
                        new Runnable() {

                            @Override
                            public void run(
                            ) {
                                // The dialog may still be open after a timeout, and dialogs[0] is
                                // still null if the first runnable had not run yet; the catch
                                // absorbs that case.
                                try {
                                    if (dialogs[0].isShowing()) {
                                        dialogs[0].dismiss();
                                    }
                                } catch (Exception e) {
                                }
                            }
                        }
                );

                if (skip[0]) {
                    log.error("Skipping invalid entry\u2026", e);
                    return;
                }
            }
        }

        // Reached when no usable Activity exists or skip was not chosen; the original exception,
        // checked or not, propagates to the caller unchanged.
        throw sneakyThrow(e);
    }

    public static void showException(
            final Context context, final Exception e
    ) {
        // Each call gets a fresh latch of count 1, so each error waits for its own dialog's
        // dismissal.
        showExceptionAndWait(context, e, new CountDownLatch(1));
    }

    /**
     * A normal return means the user chose to skip the entry; otherwise the exception leaves this
     * method.
     */
    @Override
    public void handleException(
            Exception e
    ) {
        showException(context, e);
    }

    // Rethrows a checked exception without declaring it.
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException sneakyThrow(
            Throwable thrown
    ) throws T {
        throw (T) thrown;
    }
}
