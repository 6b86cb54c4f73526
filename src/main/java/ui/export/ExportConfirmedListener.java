/*
 * Runs on a click in the second confirmation dialog. It gets a DeleteEventsTask from the fragment
 * and packs the calendar and progress listener as its parameters. It then starts the task with a
 * back stack of ToolsFragment followed by ExportFragment.
 */
package ui.export;

import android.content.DialogInterface;

import java.io.Serializable;

import app.calendar.task.DeleteEventsTask;

class ExportConfirmedListener implements DialogInterface.OnClickListener {
    final ExportConfirmDialogListener dialogListener;

    ExportConfirmedListener(ExportConfirmDialogListener dialogListener) {
        this.dialogListener = dialogListener;
    }

    @Override
    public void onClick(DialogInterface dialogInterface, int i) {
        ExportFragment fragment = dialogListener.fragment;
        final DeleteEventsTask deleteEventsLoader = ExportFragment.archiveLoaderOf(fragment);

        final Serializable[] archiveLoaderParams = DeleteEventsTask.buildParams(dialogListener.calendar,
                dialogListener.listener);

        // The back stack's time is read from the date picker at this click, not from when the
        // export began.
        fragment.startProcessing(deleteEventsLoader,
                archiveLoaderParams, ExportFragment.archiveFragmentOf(fragment, dialogListener.adapter, ExportFragment.archiveTimeOf(fragment)));
    }
}
