/*
 * Checks in the background whether the adapter's target for a calendar exists, then decides how to
 * continue. An existing target reports success and shows a delete confirmation whose click calls
 * offerRetry. A missing target calls offerRetry at once and reports success only if it returns
 * false.
 */
package app.calendar.task;

import android.content.DialogInterface;

import androidx.fragment.app.Fragment;

import java.io.IOException;

import app.resources.ResourceIds;
import app.support.DialogFactory;
import app.ui.loading.LoadingErrorView;

import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.models.AndroidCalendar;

public abstract class PromptedTask extends DialogTask<Void, Boolean> {
    private CredentialInputAdapter adapter;
    private AndroidCalendar calendar;

    public PromptedTask(CredentialInputAdapter adapter, AndroidCalendar calendar, Fragment fragment, LoadingErrorView loadingErrorView) {
        super(fragment, loadingErrorView);
        this.adapter = adapter;
        this.calendar = calendar;

    }

    public abstract boolean offerRetry();

    /**
     * Runs computeResult; an IOException from getting or querying the connection handle passes
     * through as declared.
     */
    @Override
    protected Boolean doInBackground(Void value) throws IOException {
        return computeResult(value);
    }

    /**
     * The exists result is cast to Boolean.
     */
    protected Boolean computeResult(Void void1) throws IOException {
        return (Boolean) this.adapter.getConnectionHandle(this.getContext(), this.calendar)
                                     .exists(this.getContext());
    }

    /**
     * result must be non-null, since it is unboxed in the test. Calling super.onSuccess bypasses
     * this class's override, so handleResult is not entered again.
     */
    protected void handleResult(Boolean result) {
        if (result) {
            super.onSuccess(result);
            DialogFactory.showConfirmDeleteDialog(this.getActivity(), new DialogInterface.OnClickListener() {

                @Override
                public void onClick(DialogInterface dialog, int which) {
                    offerRetry();
                }
            });

        } else {
            boolean didRetry = offerRetry();
            if (!didRetry)
                super.onSuccess(result);
        }
    }

    /**
     * Routes the base class's success callback into handleResult.
     */
    @Override
    protected void onSuccess(Boolean result) {
        handleResult(result);
    }

    @Override
    public void onStart2() {
        // Shows the checking label after the base start logic has run.
        super.onStart2();
        this.showLoadingText(ResourceIds.checking_target_exists);
    }
}
