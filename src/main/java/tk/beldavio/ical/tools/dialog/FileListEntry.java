package tk.beldavio.ical.tools.dialog;

import java.util.List;

/**
 * A root above several local locations (the storage volumes), whose children are those locations.
 * The file search of the chooser walks down from it.
 */
public class FileListEntry extends LocalFileWrapper {

    private final List entries;

    public FileListEntry(List entries) {
        super(null);
        this.entries = entries;
    }

    @Override
    public List listChildren() {
        return entries;
    }

    @Override
    public boolean isFile() {
        return false;
    }
}
