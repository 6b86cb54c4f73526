/*
 * Wraps java.io.File for the chooser, handing queries to the file and wrapping parents and
 * children fresh on each call. getAlternatives offers starting points taken from the app's
 * external files directories. For each it prefers the storage volume's root over its Android/data
 * subtree, when that root is usable under the requested write mode. Listing happens at once:
 * listChildrenAsync checks all-files access on API 30 and above and readability, then reports
 * either the children or NoFsReadPermission. createFolder makes the directory and relists.
 */
package tk.beldavio.ical.tools.dialog;

import android.content.Context;
import android.os.Build;
import android.os.Environment;

import androidx.core.content.ContextCompat;

import com.google.common.base.Function;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import tk.beldavio.ical.exceptions.DirectoryCreationFailedException;
import tk.beldavio.ical.exceptions.NoFsReadPermission;
import app.ui2.AppConstants;

public class LocalFileWrapper extends FileEntry {

    private File file;

    public LocalFileWrapper(File file) {
        this.file = file;
    }

    public LocalFileWrapper getParent() {
        // A parent is returned only when it exists and is readable, so walking up stops below the
        // first unreadable ancestor.
        if (file.getParentFile() != null && file.getParentFile().canRead()) {
            return new LocalFileWrapper(file.getParentFile());
        }

        return null;
    }

    /**
     * Returns null when there are no external files directories or when anything throws.
     */
    public LocalFileWrapper[] getAlternatives(Context context, FileChooseDialog.WRITE_TYPE writeType) {
        try {
            File[] files = ContextCompat.getExternalFilesDirs(context, null);
            if (files == null || files.length == 0) return null;

            List<LocalFileWrapper> reducedFiles = new ArrayList<>();

            for (File e : files) {
                if (e == null || !e.canRead()) continue;
                // In READ_WRITE mode, volumes whose app directory cannot be written are skipped
                // entirely.
                if (writeType == FileChooseDialog.WRITE_TYPE.READ_WRITE && !e.canWrite()) continue;

                // Prefer the storage root over the app specific directory
                File parent = new File(e.getAbsolutePath().replaceFirst("Android/data/.*", ""));
                // replaceFirst cuts everything from "Android/data/" on, so
                // "/storage/X/Android/data/pkg/files" becomes "/storage/X/". That root is used
                // only when readable and, for READ_WRITE, writable; otherwise the app directory e
                // is kept.
                if (parent.canRead() && !(writeType == FileChooseDialog.WRITE_TYPE.READ_WRITE && !parent.canWrite()))
                    reducedFiles.add(new LocalFileWrapper(parent));
                else
                    reducedFiles.add(new LocalFileWrapper(e));
            }

            return reducedFiles.toArray(new LocalFileWrapper[reducedFiles.size()]);
        } catch (Exception x) {
            return null;
        }
    }

    @Override
    public boolean canCreateFolder() {
        return file.canWrite();
    }

    public static LocalFileWrapper[] wrapAll(File[] files, Function mapper) {
        // A null or empty input gives an empty array, never null.
        if (files == null || files.length == 0)
            return new LocalFileWrapper[0];

        LocalFileWrapper[] result = new LocalFileWrapper[files.length];

        for (int i = 0; i < files.length; i++) {
            File item = files[i];

            // mapper is optional; when given, its result must be a File or the cast throws.
            result[i] = new LocalFileWrapper(mapper == null ? item : (File) mapper.apply(item));
        }

        return result;
    }

    public static List wrapAsList(File[] files, Function m) {
        // Arrays.asList returns a fixed-size list backed by the array, so add and remove throw.
        return Arrays.asList(wrapAll(files, m));
    }

    public List listChildren() {
        // Returns null only when the file is unreadable. listFiles gives null for non-directories
        // and on I/O errors, which becomes an empty list.
        if (!isReadable())
            return null;

        File[] children = file.listFiles();
        if (children == null) {
            children = new File[0];
        }

        List childWrapper = new ArrayList(children.length);

        for (File lf : children) {
            childWrapper.add(new LocalFileWrapper(lf));
        }

        return childWrapper;
    }

    @Override
    public boolean createFolder(String name, ListingCallback callback) {
        // mkdir fails when the folder exists or the parent is missing or unwritable. Failure goes
        // to onCreateFailed; success relists at once, so false is returned with nothing left
        // pending.
        if (!new File(file, name).mkdir()) {
            callback.onCreateFailed(new DirectoryCreationFailedException());
        } else {
            listChildrenAsync(callback);
        }

        return false;
    }

    @Override
    public boolean isReadable() {
        return file.canRead();
    }

    public boolean isWritable() {
        return file.canWrite();
    }

    public boolean delete() {
        return file.delete();
    }

    public boolean isDirectory() {
        return file.isDirectory();
    }

    public String getPath() {
        return file.getAbsolutePath();
    }

    public long getLastModified() {
        return file.lastModified();
    }

    @Override
    public boolean isFile() {
        return file.isFile();
    }

    public File getFile() {
        return file;
    }

    public long getSize() {
        return file.length();
    }

    public String getName() {
        return file.getName();
    }

    @Override
    public boolean isSelectable() {
        return file != null && !file.isDirectory() && AppConstants.hasCalendarExtension(file.getName());
    }

    @Override
    public boolean listChildrenAsync(ListingCallback callback) {
        // From API 30 (Android 11), browsing shared storage needs all-files access, so without it
        // the callback gets NoFsReadPermission.
        if (Build.VERSION.SDK_INT >= 30 && !Environment.isExternalStorageManager()) {
            callback.onListFailed(new NoFsReadPermission());
            return false;
        }

        if (!isReadable()) {
            callback.onListFailed(new NoFsReadPermission());
            return false;
        }

        // Builds the same list as listChildren, but delivers it through the callback; false is
        // returned because the callback has already run.
        File[] children = file.listFiles();
        if (children == null) {
            children = new File[0];
        }

        List<LocalFileWrapper> childWrapper = new ArrayList<>(children.length);

        for (File lf : children) {
            childWrapper.add(new LocalFileWrapper(lf));
        }

        callback.onListed(this, childWrapper);

        return false;
    }
}
