/*
 * Abstract entry in a browsable tree, used by FileChooseDialog. Subclasses supply listing, type,
 * permission and metadata answers. Folder creation and alternative roots are opt-in and default to
 * unsupported and none.
 */
package tk.beldavio.ical.tools.dialog;

import android.content.Context;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.List;

public abstract class FileEntry {

    private String cachedParentPath = null;

    /**
     * Cuts the path at the last occurrence of the name: path "/cal/work.ics" with name "work.ics"
     * gives "/cal/". If the name is not found, or only at index 0, the whole path is returned and
     * cached. A null path or name gives "".
     */
    public String getParentPath() {
        if (cachedParentPath != null) {
            return cachedParentPath;
        }

        String path = getPath();
        String name = getName();

        if (path == null || name == null) {
            return "";
        }

        int nameStart = path.lastIndexOf(name);

        if (nameStart > 0) {
            String parentPath = path.substring(0, nameStart);

            return parentPath;
        } else {
            cachedParentPath = path;

            return path;
        }
    }

    public abstract FileEntry getParent();

    public abstract List listChildren() throws IOException, URISyntaxException;

    public abstract boolean listChildrenAsync(ListingCallback listingCallback);

    public abstract boolean isDirectory();

    public abstract boolean isReadable();

    public abstract boolean isWritable();

    public abstract boolean delete() throws IOException;

    public boolean canCreateFolder() {
        return false;
    }

    public boolean createFolder(String name, ListingCallback callback) {
        return false;
    }

    public abstract boolean isSelectable();

    public abstract boolean isFile();

    public abstract long getSize();

    public abstract long getLastModified();

    public abstract String getName();

    public abstract String getPath();

    public FileEntry[] getAlternatives(Context context, FileChooseDialog.WRITE_TYPE writeType) {
        return null;
    }
}
