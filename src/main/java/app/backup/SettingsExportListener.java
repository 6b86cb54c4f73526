/*
 * Receives the export dialog's confirmation and starts a DelayedSettingsExportTask with the stored
 * activity, loading view, output stream, URI and delay flag, plus the password, content flags and
 * schedule types the user chose. Cancelling does nothing.
 */
package app.backup;

import android.app.Activity;
import android.net.Uri;

import java.io.OutputStream;
import java.util.Set;

import app.support.DialogFactory;
import app.ui.loading.LoadingErrorView;

import tk.beldavio.ical.model.Schedule;

class SettingsExportListener implements DialogFactory.ScheduleCallback
{
    final Activity activity;
    final LoadingErrorView loadingView;
    final OutputStream stream;
    final Uri uri;
    /**
     * When true, the export task waits three seconds before writing.
     */
    final boolean delayed;

    SettingsExportListener(Activity activity, LoadingErrorView loadingView, OutputStream outputStream, Uri uri, boolean delayed, SettingsTransfer.TransferListener listener)
    {
        this.activity = activity;
        this.loadingView = loadingView;
        this.stream = outputStream;
        this.uri = uri;
        this.delayed = delayed;
    }

    @Override
    public void onConfirm(String password, boolean exportSettings, boolean exportFavoriteFeeds, Set<Schedule.TYPE> scheduleTypes)
    {

        DelayedSettingsExportTask exportTask = new DelayedSettingsExportTask(this, activity, loadingView,
                exportSettings, exportFavoriteFeeds, scheduleTypes, stream, uri);

        // The password becomes the task parameter and reaches runExport through doInBackground.
        exportTask.start2(password);
    }

    @Override
    public void onCancel2()
    {

    }
}
