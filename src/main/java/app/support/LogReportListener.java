/*
 * Handles a dialog click by packing the app's log files into a zip and opening a share intent with
 * it attached. The zip file and its shareable Uri are created first, and a background task then
 * writes the zip. The first entry holds device info plus every non-empty file ending in "log" from
 * the files/logs directory, oldest first. Each logs_proc_ subdirectory becomes its own entry in
 * the same way. On success it builds a message body with device info, a client id and any supplied
 * error, then starts the share intent.
 */
package app.support;

import android.app.Activity;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.text.TextUtils;
import android.util.Pair;
import android.widget.Toast;

import com.google.common.collect.Lists;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.util.Comparator;
import java.util.LinkedList;
import java.util.List;
import java.util.zip.ZipEntry;
import java.util.zip.ZipOutputStream;

import app.resources.ResourceIds;

import app.license.impl.AbstractServerLicenseImpl;
import app.tasks.AbstractAsyncTask;

import util.KeyboardUtils;
import app.io.IoUtils;
import util.ListSorter;

import tk.beldavio.android.utils.logging.AndroidLogger;
import tk.beldavio.ical.FileContentProvider;
import tk.beldavio.ical.exceptions.ExceptionToString;

public class LogReportListener implements DialogInterface.OnClickListener {

    private String version;
    private Activity activity;
    /**
     * Optional; it is null when the two-argument constructor is used. When it is set, its message
     * and stack trace are appended to the mail body.
     */
    private Throwable error;

    public LogReportListener(Activity activity, String version) {
        this(activity, version, null);
    }

    @SuppressWarnings("WeakerAccess")
    public LogReportListener(Activity activity, String version, Throwable error) {
        this.activity = activity;
        this.version = version;
        this.error = error;
    }

    @Override
    public void onClick(DialogInterface dialog,
                        int which) {
        // Created on the UI thread before the task starts. first is the file written by the task,
        // and second is the Uri attached to the share intent.
        final Pair<File, Uri> logFile = FileContentProvider.createLogFile(activity, "ical_logs" + ".zip");

        Toast.makeText(activity,
                       ResourceIds.collectingLogs,
                       Toast.LENGTH_LONG).show();

        AbstractAsyncTask<Void, Void> async = new AbstractAsyncTask<Void, Void>(activity) {

            // Appends the matching log files of one directory to the currently open zip entry. It
            // returns the process-log subdirectories to the caller and does not recurse into them.
            private List<File> writeLogs(OutputStream out,
                                         File dir) throws IOException {
                List<File> dirs = new LinkedList<>();

                List<File> files = Lists.newArrayList(dir.listFiles());

                ListSorter.sort(files,
                                new Comparator<File> () {
                                    @Override
                                    public int compare(File lhs,
                                                       File rhs) {
                                        // Returns the sign of the difference instead of casting
                                        // the long difference to int. A gap of 5,000,000,000 ms
                                        // cast to int would give a wrong or flipped result.
                                        long diff = lhs.lastModified() - rhs.lastModified();
                                        if (diff == 0) {
                                            return 0;
                                        }

                                        return diff < 0 ? -1 : 1;
                                    }
                                });

                for (File file : files) {
                    // Process directories are only collected here. Plain files are written only
                    // when the name ends in "log" and the file is non-empty, each preceded by a
                    // CRLF-wrapped "LOGFILE: name" header.
                    if (file.getName().matches("logs_proc_.*") && file.isDirectory()) {
                        dirs.add(file);
                    } else if (file.getName().endsWith("log") && file.length() > 0) {
                        out.write(String.format("%sLOGFILE: %s%s",
                                                "\r\n",
                                                file.getName(),
                                                "\r\n").getBytes());
                        IoUtils.copy(new FileInputStream(file),
                                     out,
                                     1024,
                                     false);
                    }
                }

                return dirs;
            }

            @Override
            protected Void doInBackground(Void ignore) throws IOException {
                ZipOutputStream out = null;

                // Built once and written at the top of every zip entry.
                StringBuilder str = DeviceInfo.buildDeviceInfo(activity);

                AndroidLogger.flushWriter();
                try {
                    out = new ZipOutputStream(new FileOutputStream(logFile.first));

                    // Write application logs
                    ZipEntry entry = new ZipEntry("logs.log");
                    out.putNextEntry(entry);

                    out.write(str.toString().getBytes());

                    File root = new File(activity.getFilesDir(),
                                         "logs");

                    // Root log files go into the open logs.log entry before it is closed.
                    // Subdirectories are handled afterwards, each in its own entry.
                    List<File> procLogs = writeLogs(out, root);

                    out.closeEntry();

                    // Write process logs
                    for (File procLog : procLogs) {
                        // Each process directory becomes an entry named after it, for example
                        // logs_proc_sync giving logs_proc_sync.log.
                        entry = new ZipEntry(procLog.getName() + ".log");
                        out.putNextEntry(entry);
                        out.write(str.toString().getBytes());

                        writeLogs(out,
                                  procLog);

                        out.closeEntry();
                    }
                } finally {
                    // Closes the zip even after a failure; closing a ZipOutputStream also writes
                    // its central directory.
                    IoUtils.closeQuietly(out);
                }

                return null;
            }

            @Override
            protected void onSuccess(Void ignore) {
                StringBuilder body = new StringBuilder(activity.getString(ResourceIds.logMailBody));

                body.append("\n\n").append(DeviceInfo.buildDeviceInfo(getContext2()));

                // If the unlock code cannot be generated, the report still goes out with a
                // placeholder line instead of the id.
                try {
                    String id = AbstractServerLicenseImpl.generateUnlockCode(getContext2());
                    body.append("Client id: ").append(id).append("\n\n");
                } catch (Exception e) {
                    body.append("Client id: [could not be generated]\n\n");
                }

                if (error != null) {
                    String errorMessage = ExceptionToString.getErrorMessage(error, activity);
                    if (!TextUtils.isEmpty(errorMessage)) {
                        // ".?" matches one optional character such as "/". These three
                        // replacements remove <b>, </b>, <i> and </i>, and turn <br> or </br> into
                        // newlines for the plain-text body.
                        errorMessage = errorMessage.replaceAll("<.?b>", "");
                        errorMessage = errorMessage.replaceAll("<.?i>", "");
                        errorMessage = errorMessage.replaceAll("<.?br>", "\n");

                        body.append(errorMessage).append("\n\n");
                    }

                    body.append(KeyboardUtils.getStackTraceString(error));
                }

                Intent send = ShareIntents.buildShareIntent("logs@support.example",
                                               activity.getString(ResourceIds.logMailSubject) + " " + version,
                                               body.toString(),
                                               logFile.second);

                // When no app can handle the share intent, a toast reports that no mail client is
                // available.
                try {
                    activity.startActivity(send);
                } catch (Exception e) {
                    Toast.makeText(activity,
                                   ResourceIds.noMailClient,
                                   Toast.LENGTH_LONG).show();
                }
            }
        };

        async.disableChecker();
        async.execute();
    }
}
