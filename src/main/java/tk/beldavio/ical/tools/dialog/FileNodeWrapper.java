/*
 * Adapts an androidx DocumentFile to FileEntry by handing each query straight to the wrapped node.
 * Parent and child wrappers are built fresh on each call, and the node is the only state kept.
 */
package tk.beldavio.ical.tools.dialog;

import java.util.ArrayList;
import java.util.List;

import androidx.documentfile.provider.DocumentFile;
import app.ui2.AppConstants;

/**
 * Wraps a DocumentFile so it can be shown in the file chooser dialog.
 */
public class FileNodeWrapper extends FileEntry {

    private DocumentFile node;

    public FileNodeWrapper(DocumentFile node) {
        this.node = node;
    }

    public FileNodeWrapper getParent() {
        DocumentFile parent = node.getParentFile();
        // getParentFile gives null when the node has no known parent, and that null is passed on,
        // so walking up ends with null.
        return parent != null ? new FileNodeWrapper(parent) : null;
    }

    public List listChildren() {
        // Returns null both when the node cannot be read and, through the check below, when it has
        // no children. Callers therefore get null, never an empty list.
        if (!isReadable())
            return null;

        // Stays null when listFiles gives null or an empty array, so an empty directory yields
        // null here.
        List items = null;

        DocumentFile[] children = node.listFiles();

        if (children != null && children.length != 0) {
            items = new ArrayList();

            for (DocumentFile dr : children) {
                items.add(new FileNodeWrapper(dr));
            }
        }

        return items;
    }

    /**
     * Lists at once, on the calling thread, and reports the children to the callback, an empty
     * list for none; returns false because nothing is left running.
     */
    @Override
    public boolean listChildrenAsync(ListingCallback callback) {
        List children = listChildren();
        callback.onListed(this, children != null ? children : new ArrayList());
        return false;
    }

    public boolean isReadable() {
        return node.canRead();
    }

    public boolean isWritable() {
        return node.canWrite();
    }

    public boolean delete() {
        return node.delete();
    }

    public String getPath() {
        // Returns the node's display name, the same value as getName, not a full path.
        return node.getName();
    }

    public long getLastModified() {
        return node.lastModified();
    }

    public long getSize() {
        return node.length();
    }

    public String getName() {
        return node.getName();
    }

    @Override
    public boolean isDirectory() {
        return node.isDirectory();
    }

    @Override
    public boolean isFile() {
        return node.isFile();
    }

    public boolean isSelectable() {
        // True only for non-directories whose name passes hasCalendarExtension. Directories are
        // never selectable, even with a matching name.
        return !node.isDirectory() && AppConstants.hasCalendarExtension(node.getName());
    }

}
