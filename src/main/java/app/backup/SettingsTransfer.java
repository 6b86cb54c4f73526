/*
 * Backs up and restores favorites, schedules, CalDAV accounts and preferences as one JSON object
 * passed through a stream opened with the user's password. Exports start at startExport or one of
 * its overloads, which show the schedule dialog; its SettingsExportListener launches a
 * SettingsExportTask whose runExport picks the destination and calls exportSettings. Imports start
 * at chooseImportFile or startImport, which asks for the password and runs SettingsImportTask;
 * importSettings decrypts and parses, and importSettingsObject hands each top-level key to its
 * helper. Each run fills a fresh TransferStats.
 */
package app.backup;

import android.app.Activity;
import android.content.Context;
import android.content.DialogInterface;
import android.net.Uri;
import android.os.Environment;
import android.util.Pair;

import java.io.BufferedReader;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.security.InvalidAlgorithmParameterException;
import java.security.InvalidKeyException;
import java.security.NoSuchAlgorithmException;
import java.security.spec.InvalidKeySpecException;
import java.util.Date;
import java.util.Set;

import javax.crypto.NoSuchPaddingException;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.calendar.task.DialogTask;
import app.resources.ResourceIds;
import app.support.DialogFactory;
import app.ui.loading.LoadingErrorView;
import app.ui2.AppConstants;
import app.io.IoUtils;

import crypto.CipherStreams;

import tk.beldavio.ical.exceptions.EncryptionMasterPasswordException;
import tk.beldavio.ical.exceptions.ResourceException;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.tools.dialog.FileChooseDialog;
import tk.beldavio.ical.tools.dialog.FileEntry;
import tk.beldavio.ical.tools.dialog.LocalFileWrapper;
import tk.beldavio.ical.tools.dialog.SuffixFilter;

public abstract class SettingsTransfer
{
    private static final org.slf4j.Logger logger =
            org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.tools.settings.SettingsManager");

    /**
     * Marker type with no methods; the export entry points accept it and pass it on to
     * SettingsExportListener.
     */
    public static interface TransferListener
    {

    }

    /**
     * Exports the settings of the current installation into the given OutputStream.
     *
     * @param context             the current context to query for the settings.
     * @param outputstream        the outputstream to write the backup.
     * @param password            the password passed to the encrypting stream.
     * @param result              a TransferStats object to fill with statistics, about the exported objects.
     * @param exportSettings      the user settings should be exported.
     * @param exportFavoriteFeeds the favorite feeds should be exported.
     * @param scheduleTypes       the types of schedules to export.
     */
    public static void exportSettings(Context context, OutputStream outputstream, String
            password, TransferStats result, boolean exportSettings, boolean exportFavoriteFeeds,
                                      Set<Schedule.TYPE> scheduleTypes)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
            NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, JSONException
    {
        // The finally block closes the caller's stream even when nothing is exported or a helper
        // throws, so the stream cannot be reused after this call.
        try
        {

            logger.info("---Starting settings export---");

            JSONObject mainObj = new JSONObject();

            // export favorite feeds
            if (exportFavoriteFeeds)
            {
                JSONArray feeds = new JSONArray();

                InputAdapterBackup.exportInputAdapters(context, feeds, result);

                // Empty sections are left out entirely, so on import a missing key simply means
                // nothing of that kind was exported; e.g. no favorites gives no favorites key.
                if (feeds.length() > 0)
                {
                    logger.info("Exported: {} favorites.", feeds.length());
                    mainObj.put("favorites", feeds);
                }
            }

            // export schedules
            JSONArray schedules = new JSONArray();
            // Schedules are exported on every call and filtered by scheduleTypes; CalDAV schedules
            // are skipped by this helper and appear only through the caldav section below.
            ScheduleTransfer.exportSchedules(context, schedules, result, scheduleTypes);

            if (schedules.length() > 0)
            {
                logger.info("Exported: {} schedules.", schedules.length());
                mainObj.put("schedules", schedules);
            }

            // export caldav accounts
            if (AppConstants.caldavSupported && scheduleTypes.contains(Schedule.TYPE.CALDAV))
            {
                // CalDAV accounts are included only when the build supports CalDAV and the user
                // selected the CALDAV type.
                JSONArray accounts = new JSONArray();
                CalDavAccountBackup.exportAccounts(context, accounts, result);

                if (accounts.length() > 0)
                {
                    logger.info("Exported: {} caldav.", accounts.length());
                    mainObj.put("caldav", accounts);
                }
            }

            if (exportSettings)
            {
                JSONObject settings = new JSONObject();
                SettingsBackup.exportSettings(context, settings, result);

                if (settings.length() > 0)
                {
                    logger.info("Exported: {} general settings.", settings.length());
                    mainObj.put("preferences", settings);
                }
            }


            // With every section empty or deselected, the export stops with a nothing_to_export
            // resource error before encryption starts or any byte is written.
            if (mainObj.length() <= 0)
            {
                throw new ResourceException(ResourceIds.nothing_to_export);
            }
            else
            {
                // The local variable is rebound to the encrypting wrapper, so both closes below
                // act on the wrapper rather than only the raw stream.
                outputstream = CipherStreams.openEncryptingStream(password, outputstream);

                // The whole JSON text goes out as UTF-8 in one write; importSettings decodes it
                // with the same charset.
                outputstream.write(mainObj.toString().getBytes("UTF-8"));
                // Closing inside try lets an IOException from finishing the stream reach the
                // caller; the close in finally covers the error paths.
                outputstream.close();
            }
        }
        finally
        {

            logger.info("---Settings export finished---");

            IoUtils.closeQuietly(outputstream);
        }

    }

    /**
     * Decrypts the stream with the password, reads it fully as UTF-8 text and passes the parsed
     * JSON object to importSettingsObject; the reader, once created, is closed in finally.
     */
    public static void importSettings(Context context, InputStream inputStream, String password, TransferStats transferStats)
            throws IOException, InvalidAlgorithmParameterException, InvalidKeyException, NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException, JSONException
    {
        BufferedReader reader = null;

        try
        {
            logger.info("---Starting settings import---");

            // Rebinding inputStream makes the reader below wrap the decrypted bytes rather than
            // the raw input.
            inputStream = CipherStreams.openDecryptingStream(password, inputStream);
            reader = new BufferedReader(new InputStreamReader(inputStream, "UTF-8"));

            String line;

            StringBuilder builder = new StringBuilder();

            // readLine drops line terminators; JSON needs no whitespace between tokens and forbids
            // raw line breaks inside strings, so joining lines without separators keeps the text
            // parseable.
            while ((line = reader.readLine()) != null)
            {
                builder.append(line);
            }

            // Throws JSONException when the decrypted text is not a JSON object.
            JSONObject mainObj = new JSONObject(builder.toString());

            importSettingsObject(context, mainObj, transferStats);


        }
        finally
        {
            IoUtils.closeQuietly(reader);
        }
    }

    /**
     * Can be called directly with an already parsed object, skipping decryption. Keys are handled
     * in a fixed order: favorites, caldav, preferences, schedules; a missing key skips that
     * section, and caldav is ignored on builds without CalDAV support even when present.
     */
    public static void importSettingsObject(Context context, JSONObject mainObj, TransferStats transferStats) throws JSONException, EncryptionMasterPasswordException
    {
        try
        {
            logger.info("---Starting settings import---");

            // import feeds
            if (mainObj.has("favorites"))
            {
                JSONArray feeds = mainObj.getJSONArray("favorites");

                InputAdapterBackup.importInputAdapters(context, feeds, transferStats);

                logger.info("Favorites imported: {}, skipped: {}", transferStats.favoritesImported, transferStats.favoritesSkipped);
            }

            // import caldav accounts
            if (mainObj.has("caldav") && AppConstants.caldavSupported)
            {
                JSONArray accounts = mainObj.getJSONArray("caldav");

                CalDavAccountBackup.importAccounts(context, accounts, transferStats);
            }

            if (mainObj.has("preferences"))
            {
                JSONObject settings = mainObj.getJSONObject("preferences");
                SettingsBackup.importSettings(context, settings, transferStats);

                logger.info("Preferences imported: {}", transferStats.preferencesImported);
            }

            if (mainObj.has("schedules"))
            {
                JSONArray schedules = mainObj.getJSONArray("schedules");
                // Schedules are imported last; the helper may show a calendar picker for each new
                // schedule, may create Android calendars, and saves and retriggers each imported
                // schedule.
                ScheduleTransfer.importSchedules(context, schedules, transferStats);
            }


            // Logs one line per schedule type with any activity; e.g. a type with 2 imported and 0
            // skipped is logged, a type with both counts 0 is not.
            for (Schedule.TYPE type : Schedule.TYPE.values())
            {
                int imported = transferStats.scheduleCounts[type.ordinal()];
                int skipped = transferStats.skippedScheduleCounts[type.ordinal()];
                if (imported > 0 || skipped > 0)
                {
                    logger.info("{} imported: {}, skipped: {}", new Object[]{type, imported, skipped});
                }
            }

        }
        finally
        {
            logger.info("---Settings import finished---");
        }

    }

    /**
     * Lets the user pick a .bak file, starting in the icalimportexport folder of external storage
     * where runExport writes its default files, then prompts for the password and imports it.
     */
    public static void chooseImportFile(final Activity activity, final LoadingErrorView loadingView)
    {
        FileChooseDialog fileChooser = new FileChooseDialog();
        SuffixFilter filter = new SuffixFilter(".bak");

        // Falls back to the external storage root when the export folder has never been created.
        File dir = new File(Environment.getExternalStorageDirectory(), "icalimportexport");
        if (!dir.exists())
        {
            dir = Environment.getExternalStorageDirectory();
        }

        fileChooser.showWithFilter(activity, new LocalFileWrapper(dir),
                new FileChooseDialog.ChooseCallback()
                {
                    @Override
                    public void onFileChosen(FileEntry entry)
                    {
                        LocalFileWrapper fileWrapper = (LocalFileWrapper) entry;

                        importFile(fileWrapper);
                    }

                    public void importFile(LocalFileWrapper fileWrapper)
                    {
                        Uri uri = Uri.fromFile(fileWrapper.getFile());

                        // Wraps the file URI as a FILE-type adapter with the other two constructor
                        // arguments null; runImport later opens it through getConnectionHandle.
                        CredentialInputAdapter adapter =
                                new CredentialInputAdapter(new Resource(uri), null, null,
                                        CredentialInputAdapter.TYPE.FILE);

                        SettingsTransfer.startImport(activity, loadingView, adapter);
                    }

                    @Override
                    public void onDismissed()
                    {

                    }
                }, FileChooseDialog.LIST_TYPE.FILE, FileChooseDialog.WRITE_TYPE.READ, filter,
                false);


    }

    /**
     * Default export: no delay, no listener, no preset password and neither stream nor URI, so
     * runExport creates a timestamped file under icalimportexport.
     */
    public static void startExport(final Activity activity, final LoadingErrorView loadingView)
    {
        SettingsTransfer.startExportWithListener(false, activity, loadingView, null);
    }

    public static void startExportWithListener(boolean delayed, final Activity activity, final LoadingErrorView loadingView, final TransferListener listener)
    {
        SettingsTransfer.startExportToStream(delayed, activity, loadingView, listener, null, null);
    }

    /**
     * Each overload fills one more parameter with null, ending in startExportToUri.
     */
    public static void startExportToStream(boolean delayed, final Activity activity, final LoadingErrorView loadingView, final TransferListener listener, String defaultPassword, OutputStream outputStream)
    {
        SettingsTransfer.startExportToUri(delayed, activity, loadingView, listener, defaultPassword, outputStream,
                null);
    }

    /**
     * Only shows the schedule dialog, passing defaultPassword to it; the export itself starts when
     * the dialog confirms through the SettingsExportListener callback.
     */
    public static void startExportToUri(boolean delayed, final Activity activity, final LoadingErrorView loadingView,
                               final TransferListener listener, String defaultPassword,
                               OutputStream outputStream, Uri outputUri)
    {
        DialogFactory.ScheduleCallback callback =
                new SettingsExportListener(activity, loadingView, outputStream, outputUri, delayed, listener);

        DialogFactory.showScheduleDialog(activity, callback, defaultPassword);
    }

    /**
     * Asks for the password first; the task then receives adapter and password as one Pair,
     * matching the casts in runImport.
     */
    public static void startImport(final Activity activity, final LoadingErrorView loadingView, final CredentialInputAdapter inputAdapter)
    {
        DialogFactory.PasswordCallback passwordCallback = new DialogFactory.PasswordCallback()
        {
            @Override
            public void onResult(String password)
            {
                SettingsImportTask task = new SettingsImportTask(activity, loadingView);

                Pair<CredentialInputAdapter, String> params = new Pair<>(inputAdapter,
                        password);

                task.start2(params);
            }
        };

        DialogFactory.showTextEntry(activity, passwordCallback);
    }

    /**
     * Counters shared by the export and import helpers. Each array has one slot per Schedule.TYPE
     * and is indexed by ordinal(); e.g. a schedule whose type has ordinal 2 increments
     * scheduleCounts[2].
     */
    public static class TransferStats
    {
        public int favoritesSkipped;
        public int favoritesImported;
        public int preferencesImported;
        public int[] scheduleCounts = new int[Schedule.TYPE.values().length];
        /**
         * On import, counts schedules already present in the database, which are not saved again.
         */
        public int[] skippedScheduleCounts = new int[Schedule.TYPE.values().length];

        public int[] caldavCounts = new int[Schedule.TYPE.values().length];
        public int[] skippedCaldavCounts = new int[Schedule.TYPE.values().length];
    }

    /**
     * Holds the user's export choices and destination; runExport produces a Pair of TransferStats
     * and output name, and onExportFinished shows it. Subclasses supply doInBackground and
     * onSuccess to connect these to DialogTask.
     */
    abstract static class SettingsExportTask extends DialogTask
    {


        private boolean includePreferences;

        private boolean includeFavorites;

        private Set<Schedule.TYPE> scheduleTypes;

        /**
         * Replaced in runExport when a URI is set or no stream was given, so it ends as the stream
         * actually written.
         */
        private OutputStream outputStream;

        private Uri outputUri;

        SettingsExportTask(Activity activity, LoadingErrorView loadingView, boolean includePreferences,
                           boolean includeFavorites, Set<Schedule.TYPE> scheduleTypes, OutputStream outputStream, Uri uri)
        {
            super(activity, loadingView);

            this.includePreferences = includePreferences;
            this.includeFavorites = includeFavorites;
            this.scheduleTypes = scheduleTypes;
            this.outputStream = outputStream;
            this.outputUri = uri;
        }

        protected Pair runExport(final String password)
                throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
                NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException,
                JSONException
        {
            // Stays "-" when writing to a stream supplied by the caller, as there is no path to
            // show in the summary.
            String outputName = "-";

            // write to the given URI, else to the given stream, else to a new file in external storage
            if (outputUri != null)
            {
                // A URI takes precedence over any stream passed in; the content resolver's stream
                // replaces it.
                outputStream = getActivity().getContentResolver().openOutputStream(outputUri);
                outputName = outputUri.getPath();
            }
            else if (outputStream == null)
            {
                File dir =
                        new File(Environment.getExternalStorageDirectory(),
                                "icalimportexport");
                // The result of mkdir is ignored; if the folder cannot be created, the
                // FileOutputStream below throws FileNotFoundException, an IOException.
                dir.mkdir();

                // Timestamped name ending in .bak, which matches the filter used by
                // chooseImportFile.
                String filename = "settings-" +
                        AppConstants.fileTimestampFormat.format(new Date()) + ".bak";

                File file = new File(dir, filename);

                outputName = file.getAbsolutePath();

                outputStream = new FileOutputStream(file, false);
            }

            TransferStats stats = new TransferStats();

            // exportSettings closes outputStream in every case, so the task does not close it
            // itself.
            SettingsTransfer.exportSettings(getContext2(), outputStream, password,
                    stats, includePreferences, includeFavorites, scheduleTypes);

            return new Pair<>(stats, outputName);
        }

        protected void onExportFinished(Pair result)
        {
            // The super call reaches DialogTask.onSuccess directly; calling onSuccess instead
            // would loop back through the subclass override, which calls this method.
            super.onSuccess(result);
            DialogFactory.showSummaryDialog(getContext2(),
                    (TransferStats) result.first,
                    (String) result.second);
        }
    }

    /**
     * Imports a backup from a Pair of CredentialInputAdapter and password; doInBackground forwards
     * to runImport and onSuccess to showImportSummary.
     */
    public static class SettingsImportTask extends DialogTask
    {
        protected TransferStats runImport(Pair parameter)
                throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
                NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException,
                JSONException
        {
            TransferStats stats = new TransferStats();

            // The adapter's connection handle opens the input stream; importSettings closes it
            // through its reader once decryption is set up.
            importSettings(getContext2(),
                    ((CredentialInputAdapter) parameter.first).getConnectionHandle(getContext2(), null)
                                    .openInputStream(getContext2()),
                    (String) parameter.second, stats);

            return stats;
        }

        protected void showImportSummary(TransferStats result)
        {
            // Direct super call reaches DialogTask.onSuccess; calling onSuccess here would loop
            // back through this class's override.
            super.onSuccess(result);

            DialogFactory.showStatistics(getContext2(), result)
                    .setOnDismissListener(new DialogInterface.OnDismissListener()
                    {
                        @Override
                        public void onDismiss(DialogInterface dialog)
                        {
                            onDismissed();
                        }
                    });
        }

        public SettingsImportTask(Activity parent, LoadingErrorView loadingErrorView)
        {
            super(parent, loadingErrorView);
        }

        /**
         * Empty hook run when the statistics dialog is dismissed; subclasses can override it to
         * act after the user closes the summary.
         */
        protected void onDismissed()
        {
        }

        @Override
        protected Object doInBackground(Object parameter)
                throws IOException, InvalidAlgorithmParameterException, InvalidKeyException,
                NoSuchAlgorithmException, InvalidKeySpecException, NoSuchPaddingException,
                JSONException
        {
            return runImport((Pair) parameter);
        }

        @Override
        protected void onSuccess(Object result)
        {
            showImportSummary((TransferStats) result);
        }
    }
}
