/*
 * Walks a tree of FileEntry objects in the background and returns the selectable files found,
 * sorted by FileTitleComparator. doInBackground hands the root to listFiles, which calls
 * collectSortedFiles; that fills one list through the recursive collectFiles and sorts it once at
 * the end. During the walk the loading view shows the running count, and the walk stops early once
 * canRun turns false, keeping what was gathered.
 */
package app.calendar.task;

import android.text.Spanned;

import androidx.fragment.app.Fragment;

import java.io.IOException;
import java.net.URISyntaxException;
import java.util.ArrayList;
import java.util.List;

import app.resources.ResourceIds;
import app.support.HtmlUtils;
import app.ui.loading.LoadingErrorView;

import util.ListSorter;

import tk.beldavio.ical.exceptions.NoFsReadPermission;
import tk.beldavio.ical.tools.dialog.FileEntry;
import tk.beldavio.ical.tools.dialog.FileTitleComparator;

public abstract class FileListTask extends DialogTask {


    public FileListTask(Fragment fragment, LoadingErrorView errorView) {
        super(fragment, errorView);
    }

    /**
     * Inserts the count into the files_found_count string and parses the result as HTML for the
     * loading view.
     */
    private Spanned formatCountMessage(int i) {
        return HtmlUtils.fromHtml(getContext().getString(ResourceIds.files_found_count, i));
    }

    private void showCountMessage(int count) {
        showLoadingSpanned(formatCountMessage(count));
    }

    /**
     * The list.contains check scans the whole list, so each addition costs time linear in the
     * files already found.
     */
    private void collectFiles(FileEntry entry, List<FileEntry> list) throws
            IOException, URISyntaxException {
        if (!canRun()) {
            return;
        }

        // Entries with isFile true are leaves. Only selectable ones are added, and an equal
        // entry is never added twice. All other entries are descended into.
        if (entry.isFile()) {
            if (entry.isSelectable()) {
                if (!list.contains(entry)) {
                    list.add(entry);
                    showCountMessage(list.size());
                }
            }
        }
        else {

            List<FileEntry> childList = entry.listChildren();

            // A null child list counts as an empty folder; canRun is checked again so that a
            // cancel during listChildren skips the children.
            if (childList != null && canRun()) {
                for (FileEntry folder : childList) {
                    collectFiles(folder, list);
                }
            }
        }
    }

    /**
     * Called from the background thread.
     */
    protected synchronized List<FileEntry> listFiles(FileEntry entry) throws
            IOException, URISyntaxException, NoFsReadPermission {

        // The method is synchronized on the task, so two listings on one instance run one after
        // the other.
        List<FileEntry> list = collectSortedFiles(entry);

        return list;
    }

    public List<FileEntry> collectSortedFiles(FileEntry entry) throws
            IOException, URISyntaxException {
        List<FileEntry> entries = new ArrayList<>();

        collectFiles(entry, entries);

        ListSorter.sort(entries,
                new FileTitleComparator());

        return entries;
    }

    @Override
    protected Object doInBackground(Object param) throws
            IOException, URISyntaxException, NoFsReadPermission {
        return listFiles((FileEntry) param);
    }
}
