/*
 * Base for asynchronous tasks that drive a LoadingErrorView. onStart2 shows the loading state and,
 * when isCancelable allows, hooks a cancel listener that asks for confirmation before setting the
 * cancelled flag. Subclasses poll that flag through shouldCancel, and canRun returns false once it
 * is set. onSuccess and onError reset the loader and dismiss any confirmation dialog still open.
 * onError also shows the exception when an activity can be reached, and onFinally unhooks the
 * cancel listener.
 */
package app.calendar.task;

import android.app.Activity;
import android.app.Dialog;
import android.content.DialogInterface;
import android.text.Spanned;
import android.view.View;

import androidx.fragment.app.Fragment;

import app.resources.ResourceIds;
import app.support.DialogFactory;
import app.support.ViewClickGuard;
import app.tasks.AbstractAsyncTask;
import app.ui.loading.LoadingErrorView;

public abstract class DialogTask<Params, Result> extends AbstractAsyncTask<Params, Result> {
    private Activity activity;
    private LoadingErrorView loader;
    private Fragment fragment;
    private Dialog progressDialog;
    /**
     * Reset in onStart2, so each run of the same task object starts uncancelled.
     */
    private boolean cancelled = false;
    /**
     * Debounces the click and shows a confirmation dialog, kept in progressDialog so success or
     * error can dismiss it; only the positive choice sets cancelled.
     */
    private View.OnClickListener errorClickListener = new View.OnClickListener() {
        @Override
        public void onClick(View v) {
            ViewClickGuard.debounceClick(v);
            setDialog(DialogTask.this, DialogFactory.showCustomDialog(DialogTask.this.getContext2(), ResourceIds.cancel_dialog_title, ResourceIds.cancel_dialog_message, ResourceIds.cancel_dialog_positive, ResourceIds.cancel_dialog_negative, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    setCancelled(DialogTask.this, true);
                }
            }, null));
        }
    };

    /**
     * Each constructor sets only one of fragment or activity; getActivity resolves from whichever
     * is present.
     */
    public DialogTask(Fragment fragment, LoadingErrorView loader) {
        super(fragment);
        this.loader = loader;
        this.fragment = fragment;
    }

    public DialogTask(Activity activity, LoadingErrorView loader) {
        super(activity);
        this.loader = loader;
        this.activity = activity;
    }

    @Override
    public void onStart2() {
        cancelled = false;
        loader.showLoadingRes(ResourceIds.loading);
        loader.setOnCancelListener(isCancelable() ? errorClickListener : null);
    }

    /**
     * Whether the user may cancel this task from the loading view.
     */
    protected boolean isCancelable() {
        return true;
    }

    @Override
    protected final void onFinally() {
        super.onFinally();
        // The listener is cleared only if it is still this task's own, so one installed afterwards
        // on the same loader stays.
        if (loader.getOnCancelListener() == errorClickListener) {
            loader.setOnCancelListener(null);
        }
    }

    @Override
    public boolean canRun() {
        return shouldFinish(false);
    }

    /**
     * With ignoreCancellation true, a cancelled task may still finish; otherwise cancellation
     * alone returns false. In both cases the base canRun decides the rest.
     */
    public boolean shouldFinish(boolean ignoreCancellation) {
        if (ignoreCancellation || !cancelled) {
            return super.canRun();
        }
        return false;
    }

    public boolean shouldCancel() {
        return cancelled;
    }

    @Override
    protected void onError(Exception result) {
        loader.reset();
        dismissDialog();
        Activity activity = getActivity();
        // A fragment-based task may have no activity left, so the error dialog is skipped, but the
        // base handler still runs.
        if (activity != null) {
            showError(activity, result);
        }
        super.onError(result);
    }

    @Override
    protected void onSuccess(Result result) {
        loader.reset();
        dismissDialog();
        super.onSuccess(result);
    }

    public Activity getActivity() {
        // Resolved on each call through the fragment, so the result can be null once the fragment
        // is detached.
        return activity != null ? activity : fragment.getActivity();
    }

    protected void showError(Activity activity, Exception error) {
        DialogFactory.showExceptionDialog(activity, error);
    }

    private void dismissDialog() {
        if (progressDialog != null) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    public LoadingErrorView getLoader() {
        return loader;
    }

    public void showLoadingText(int text_id) {
        showLoadingMessage(getContext2().getResources().getString(text_id));
    }

    /**
     * The text is set inside a Runnable given to loader.post, not directly on the calling thread;
     * showLoadingMessage does the same for plain strings.
     */
    public void showLoadingSpanned(final Spanned text) {
        this.loader.post(new Runnable() {
            @Override
            public void run() {
                loader(DialogTask.this).setLoadingText(text);

            }
        });
    }

    public void showLoadingMessage(final String text) {
        this.loader.post(new Runnable() {
            @Override
            public void run() {
                loader(DialogTask.this).setLoadingText(text);

            }
        });
    }

    /**
     * Static accessors used by the anonymous listener and Runnables above.
     */
    static LoadingErrorView loader(DialogTask dialogTask) {
        return dialogTask.loader;
    }

    static void setDialog(DialogTask dialogTask, Dialog dialog) {
        dialogTask.progressDialog = dialog;
    }

    static void setCancelled(DialogTask dialogTask, boolean isCancelled) {
        dialogTask.cancelled = isCancelled;
    }
}
