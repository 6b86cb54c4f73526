/*
 * Runs a settings export task built from the choices confirmed in the export dialog, optionally
 * waiting three seconds first. doInBackground casts its parameter to the password string and calls
 * runExport, which sleeps when the listener's delayed flag is set and then defers to the inherited
 * export. onSuccess casts the result back to the Pair of stats and output name and hands it to
 * onExportFinished for the summary dialog.
 */
package app.backup;

import android.app.Activity;
import android.net.Uri;
import android.util.Pair;

import java.io.IOException;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Set;

import javax.crypto.NoSuchPaddingException;

import org.json.JSONException;

import app.ui.loading.LoadingErrorView;

import tk.beldavio.ical.model.Schedule;

class DelayedSettingsExportTask extends SettingsTransfer.SettingsExportTask
{
    /**
     * Only its delayed flag is read here; the listener's other values reach this task through the
     * constructor arguments.
     */
    final SettingsExportListener exportListener;

    DelayedSettingsExportTask(SettingsExportListener exportListener, Activity activity, LoadingErrorView loadingView, boolean includePreferences,
                              boolean includeFavorites, Set<Schedule.TYPE> scheduleTypes, OutputStream outputStream, Uri uri)
    {
        super(activity, loadingView, includePreferences, includeFavorites, scheduleTypes, outputStream, uri);
        this.exportListener = exportListener;
    }

    @Override
    protected Pair runExport(String password) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException,
            NoSuchPaddingException, JSONException
    {
        // 3000 ms pause before anything is written; an interrupted sleep is swallowed, so the
        // export still runs, just sooner.
        if (exportListener.delayed)
        {
            try
            {
                Thread.sleep(3000);
            }
            catch (InterruptedException e)
            {
                // interruption only shortens the delay
            }
        }

        return super.runExport(password);
    }

    @Override
    protected void onExportFinished(Pair result)
    {
        super.onExportFinished(result);
    }

    @Override
    protected Object doInBackground(Object parameter) throws IOException,
            InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException,
            NoSuchPaddingException, JSONException
    {
        return runExport((String) parameter);
    }

    @Override
    protected void onSuccess(Object result)
    {
        onExportFinished((Pair) result);
    }
}
