package tk.beldavio.ical;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import androidx.core.content.FileProvider;

import java.io.File;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Holds the files the app hands to other apps or keeps between processes (log reports, sync
 * reports, e-mail attachments, detached results) in one cache folder, and serves them under content
 * URIs of the authority "&lt;package&gt;.fileprovider". The manifest declares it unexported with
 * grantUriPermissions, so an app that receives such a URI in an intent may read that file. The
 * folder is named in the provider's paths meta-data as the cache path "shared/".
 */
public class FileContentProvider extends FileProvider {

    private static final Logger LOG = LoggerFactory.getLogger(FileContentProvider.class);

    private static final String DIRECTORY = "shared";

    private static String getAuthority(Context context) {
        return context.getPackageName() + ".fileprovider";
    }

    /**
     * Run at start-up, so the folder exists before any file is written.
     */
    public static void prepare(Context context) {
        prepareDirectory(context);
    }

    public static File prepareDirectory(Context context) {
        File directory = new File(context.getCacheDir(), DIRECTORY);
        if (!directory.isDirectory() && !directory.mkdirs()) {
            LOG.error("Could not create directory: {}", directory);
        }
        return directory;
    }

    /**
     * The file of that name in the shared folder; it need not exist yet.
     */
    public static File getFile(Context context, String name) {
        return new File(prepareDirectory(context), name);
    }

    /**
     * The file of that name and the content URI under which other apps can read it.
     */
    public static Pair<File, Uri> createFile(Context context, String name) {
        File file = getFile(context, name);
        return new Pair<>(file, getUriForFile(context, getAuthority(context), file));
    }

    public static Pair<File, Uri> createLogFile(Context context, String name) {
        return createFile(context, name);
    }
}
