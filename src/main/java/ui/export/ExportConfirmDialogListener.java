/*
 * First step of a two-step confirmation: clicking the first dialog opens a second one. That
 * dialog's ExportConfirmedListener holds this object and reads its fields to start a
 * DeleteEventsTask.
 */
package ui.export;

import android.content.DialogInterface;

import app.resources.ResourceIds;
import app.support.DialogFactory;

import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.processor.CountingProcessListener;

class ExportConfirmDialogListener implements DialogInterface.OnClickListener {
    /**
     * Package-private so ExportConfirmedListener can read them; all are fixed when the first
     * dialog is built.
     */
    final AndroidCalendar calendar;
    final CountingProcessListener listener;
    final ExportFragment fragment;
    final CredentialInputAdapter adapter;

    ExportConfirmDialogListener(ExportFragment fragment, AndroidCalendar calendar, CountingProcessListener listener, CredentialInputAdapter adapter) {
        this.fragment = fragment;
        this.calendar = calendar;
        this.listener = listener;
        this.adapter = adapter;
    }

    @Override
    public void onClick(final DialogInterface dialog, final int which) {
        DialogFactory.showCustomDialog(fragment.getContext(), ResourceIds.archiveConfirmTitle, ResourceIds.archiveConfirmMessage,
                ResourceIds.archiveConfirmAgainButton, android.R.string.cancel, new ExportConfirmedListener(this), null);
    }
}
