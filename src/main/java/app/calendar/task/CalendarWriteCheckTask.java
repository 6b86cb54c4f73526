/*
 * Checks in the background whether the destination calendar can be written through the credential
 * adapter, showing a loading text meanwhile. doInBackground returns null when writing is allowed
 * and otherwise throws one of two permission exceptions, chosen by adapter type.
 */
package app.calendar.task;

import androidx.fragment.app.Fragment;

import app.resources.ResourceIds;
import app.ui.loading.LoadingErrorView;

import tk.beldavio.ical.exceptions.NoFileWritePermission;
import tk.beldavio.ical.exceptions.NoFsWritePermission;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.models.AndroidCalendar;

public abstract class CalendarWriteCheckTask extends DialogTask {
    private CredentialInputAdapter adapter;
    private AndroidCalendar calendar;

    /**
     * FILE adapters get NoFsWritePermission and all others get NoFileWritePermission. Any other
     * exception from opening the handle or checking it is wrapped using the same choice.
     */
    protected Void checkPermission(final Void params) throws NoFileWritePermission, NoFsWritePermission {
        try {
            if (this.adapter.getConnectionHandle(this.getContext(), calendar).canWrite(this.getContext())) {
                return null;
            } else {
                if (this.adapter.getType() == CredentialInputAdapter.TYPE.FILE) {
                    throw new NoFsWritePermission();
                } else {
                    throw new NoFileWritePermission();
                }
            }
        } catch (final NoFsWritePermission nw) {
            // Rethrown unchanged, so the generic catch below does not wrap the permission
            // exceptions raised just above.
            throw nw;
        } catch (final NoFileWritePermission nf) {
            throw nf;
        } catch (final Exception e) {
            if (this.adapter.getType() == CredentialInputAdapter.TYPE.FILE) {
                throw new NoFsWritePermission(e);
            } else {
                throw new NoFileWritePermission(e);
            }
        }
    }

    @Override
    public void onStart2() {
        super.onStart2();
        showLoadingText(ResourceIds.checking_write_access);
    }

    public CalendarWriteCheckTask(final CredentialInputAdapter adapter, final AndroidCalendar destAdapter, final Fragment activity, final LoadingErrorView loadingView) {
        super(activity, loadingView);
        this.adapter = adapter;
        calendar = destAdapter;
    }

    @Override
    protected Object doInBackground(final Object params) throws NoFileWritePermission, NoFsWritePermission {
        // params must be null or a Void for the cast to succeed.
        return checkPermission((Void) params);
    }

}
