/*
 * Browsable file and folder picker built on an AlertDialog. The caller passes a root FileEntry and
 * a ChooseCallback. Entries list themselves asynchronously and report back through the
 * ListingCallback methods, which filter and sort the items. The results go onto parallel stacks of
 * folders, listings and scroll positions. Back pops those stacks or climbs to the parent, item
 * clicks open folders or choose files, and OK chooses the current folder. Choosing dismisses the
 * dialog, and every dismissal calls callback.onDismissed when a callback is set.
 */
package tk.beldavio.ical.tools.dialog;

import android.app.Activity;
import android.content.DialogInterface;
import android.text.TextUtils;
import android.view.LayoutInflater;
import android.view.MotionEvent;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.Spinner;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Stack;

import app.ui.adapters.DialogItemAdapter;
import app.ui.loading.LoadingErrorView;
import app.resources.ResourceIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.support.DialogFactory;

public class FileChooseDialog implements ListingCallback {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.tools.dialog.FileChooseDialog");
    public static long lastAccessTime = 0;
    private DialogItemAdapter adapter;
    private ListView listView;
    private TextView pathView;
    private FileEntry currentEntry;
    private LoadingErrorView progressIndicator;
    private View createFolderButton;
    private View neutralButton;
    private View positiveButton;
    private Activity activity;
    private LIST_TYPE listType;
    private WRITE_TYPE writeType;
    /**
     * dirStack and listStack hold each folder and its shown listing as pairs, with the current
     * folder on top. positionStack holds the scroll position of the folder beneath, pushed
     * whenever a different folder is listed.
     */
    private Stack dirStack = new Stack();
    private Stack listStack = new Stack();
    private Stack positionStack = new Stack();
    private Spinner mLocationSpinner;
    private AlertDialog dialog;
    /**
     * Optional extra predicate from showWithFilter. Null means no filtering beyond the list type
     * and write type.
     */
    private Predicate filter;
    private ChooseCallback callback;

    /**
     * The create-folder button is shown or hidden only in READ_WRITE mode. An empty path hides the
     * path line.
     */
    private void updateHeader() {
        if (writeType == FileChooseDialog.WRITE_TYPE.READ_WRITE) {
            createFolderButton.setVisibility(currentEntry.canCreateFolder() ? View.VISIBLE : View.GONE);
        }

        if (TextUtils.isEmpty(currentEntry.getPath())) {
            pathView.setVisibility(View.GONE);
        } else {
            pathView.setVisibility(View.VISIBLE);
            pathView.setText(currentEntry.getPath());
        }
    }

    /**
     * With dirStack [root, A], A and its list are popped first. Then root, its list and the scroll
     * position saved when A was opened are popped and passed to showDirectory, which pushes root
     * again. With one folder or none on the stack, all three stacks are reset and the parent is
     * loaded; with no parent, the dialog closes.
     */
    private void goBack() {
        if (dirStack.size() > 1) {
            dirStack.pop();
            listStack.pop();

            showDirectory((FileEntry) dirStack.pop(), (List) listStack.pop(), (Integer) positionStack.pop());
            LOG.debug("Got files from stack.");

        } else {
            positionStack.clear();
            dirStack.clear();
            listStack.clear();

            if (currentEntry.getParent() != null) {
                openEntry(currentEntry.getParent());
            } else {
                dialog.dismiss();
            }
        }
    }

    /**
     * In READ_WRITE mode an unwritable pick needs confirmation. The choice and the dismissal then
     * happen only on the positive button, so cancelling leaves the chooser open.
     */
    private void selectEntry(FileEntry entry) {
        if (writeType == FileChooseDialog.WRITE_TYPE.READ_WRITE && !entry.isWritable()) {

            DialogFactory.showOkCancelDialogById(activity, ResourceIds.unwritableWarningTitle, ResourceIds.unwritableWarningMessage, new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    callback.onFileChosen(entry);
                    FileChooseDialog.this.dialog.dismiss();
                }
            }, null);

        } else {
            callback.onFileChosen(entry);
            dialog.dismiss();
        }

    }

    private void setButtonsEnabled(boolean enabled) {
        neutralButton.setEnabled(enabled);
        positiveButton.setEnabled(enabled);
    }

    /**
     * The spinner appears only when the entry offers more than one alternative root. Its touch
     * listener consumes every event, so the spinner's own dropdown never opens. Instead, lifting a
     * finger on it, or tapping the path line, opens the alternatives dialog.
     */
    private void setupLocationSpinner(final FileEntry entry) {
        FileEntry[] alternatives = null;

        if (entry != null) {
            alternatives = entry.getAlternatives(activity, writeType);
        }

        if (alternatives != null && alternatives.length > 1) {
            final FileEntry[] choices = alternatives;
            mLocationSpinner.setVisibility(View.VISIBLE);
            mLocationSpinner.setOnTouchListener(new View.OnTouchListener() {
                @Override
                public boolean onTouch(View v, MotionEvent event) {
                    if (event.getAction() == MotionEvent.ACTION_UP) {
                        showAlternatives(choices);
                    }
                    return true;
                }
            });

            pathView.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    showAlternatives(choices);
                }

            });
        } else {
            mLocationSpinner.setVisibility(View.GONE);
        }
    }

    /**
     * If the folder is already on top, its old pair is replaced rather than stacked twice. The
     * adapter gets a fresh copy, so it never shares the list object kept on listStack.
     */
    private void showDirectory(FileEntry entry, List entries, int pos) {
        currentEntry = entry;

        if (dirStack.size() > 0 && dirStack.peek() == entry) {
            dirStack.pop();
            listStack.pop();
        }

        dirStack.push(entry);
        listStack.push(entries);
        updateHeader();
        updateButtons();

        List<FileEntry> copy = null;

        if (entries != null) {
            copy = new ArrayList(entries.size());

            for (FileEntry listEntry : (List<FileEntry>) entries) {
                copy.add(listEntry);
            }
        }

        adapter.setItems(copy);
        listView.setSelection(pos);
    }

    /**
     * decisive marks the first load from showWithFilter: a failure then also dismisses the dialog,
     * because nothing has been shown yet. A file is chosen directly without any listing.
     */
    private void loadEntry(FileEntry entry, boolean decisive) {
        if (entry == null) {
            return;
        }

        if (entry.isDirectory()) {

            try {
                ListingCallback listingCallback;

                // On the first load a listing failure also closes the dialog.
                if (decisive) {
                    listingCallback = new ListingCallback() {

                        @Override
                        public void onListFailed(Exception ex) {
                            FileChooseDialog.this.onListFailed(ex);
                            dialog.dismiss();
                        }

                        @Override
                        public void onListed(FileEntry entry, List items) {
                            FileChooseDialog.this.onListed(entry, items);
                        }

                        @Override
                        public void onCreateFailed(Exception ex) {
                            FileChooseDialog.this.onCreateFailed(ex);
                        }
                    };
                } else {
                    listingCallback = this;
                }

                // Buttons are disabled and the progress view shows loading only when
                // listChildrenAsync returns true. The result arrives later through onListed or
                // onListFailed.
                if (entry.listChildrenAsync(listingCallback)) {
                    setButtonsEnabled(false);
                    progressIndicator.showLoading();
                }

            } catch (Exception ex) {
                // A synchronous throw takes the same path as an asynchronous failure.
                onListFailed(ex);

                if (decisive) {
                    dialog.dismiss();
                }
            }

        } else {
            callback.onFileChosen(entry);
            dialog.dismiss();
        }
    }

    /**
     * The error dialog's dismissal decides what follows. With no folder shown yet the chooser
     * closes; otherwise the buttons are re-enabled so the user can go back or pick again.
     */
    @Override
    public void onListFailed(Exception e) {
        this.progressIndicator.reset();
        LOG.error("Directory could not be loaded", e);

        DialogFactory.showExceptionDialogWithListener(activity, e, new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (currentEntry == null) {
                    FileChooseDialog.this.dialog.dismiss();
                } else {
                    setButtonsEnabled(true);
                }
            }

        });
    }

    /**
     * An entry is kept only if it passes the optional filter, is a folder when listing folders
     * only, is readable, and is writable unless writeType is READ. Folders stay in every mode, so
     * navigation remains possible.
     */
    @Override
    public void onListed(FileEntry entry, List entries) {
        progressIndicator.reset();
        setButtonsEnabled(true);
        ArrayList filteredEntries = Lists.newArrayList(com.google.common.collect.Collections2.filter(entries, new Predicate() {

            public boolean matches(final FileEntry entry) {
                if (filter != null) {
                    if (!filter.apply(entry)) {
                        return false;
                    }
                }

                if (listType == FileChooseDialog.LIST_TYPE.DIRECTORY && !entry.isDirectory()) {
                    return false;
                }

                if (!entry.isReadable() || (FileChooseDialog.WRITE_TYPE.READ != writeType && !entry.isWritable())) {
                    return false;
                }

                return true;
            }

            @Override
            public boolean apply(Object o) {
                return matches((FileEntry) o);
            }

        }));

        Collections.sort(filteredEntries, new FileNameComparator());
        // The scroll position of the listing being left is saved only when a different folder is
        // listed. Relisting the current folder saves nothing, and every new listing starts at the
        // top.
        if (dirStack.isEmpty() || dirStack.peek() != entry) {
            positionStack.push(listView.getFirstVisiblePosition());
        }
        showDirectory(entry, filteredEntries, 0);
    }

    /**
     * Folder creation failures arrive here from createFolder and get the same error dialog
     * handling as listing failures.
     */
    @Override
    public void onCreateFailed(Exception e) {
        progressIndicator.reset();
        LOG.error("Directory could not be loaded", e);

        DialogFactory.showExceptionDialogWithListener(activity, e, new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (currentEntry == null) {
                    FileChooseDialog.this.dialog.dismiss();
                } else {
                    setButtonsEnabled(true);
                }
            }

        });
    }

    /**
     * A start entry with an empty path gets no location spinner.
     */
    public void showWithFilter(Activity activity, FileEntry fileEntry, final ChooseCallback callback, LIST_TYPE listType, WRITE_TYPE writeType, Predicate filter,
                               boolean multiTypeAdapter) {
        this.filter = filter;
        this.activity = activity;
        this.listType = listType;
        this.writeType = writeType;
        this.callback = callback;

        View dialogLayout = LayoutInflater.from(activity).inflate(StringIds.fileChooseDialog, null);
        pathView = (TextView) dialogLayout.findViewById(ViewIds.pathText);

        mLocationSpinner = (Spinner) dialogLayout.findViewById(ViewIds.locationSpinner);
        listView = (ListView) dialogLayout.findViewById(ViewIds.fileList);
        progressIndicator = (LoadingErrorView) dialogLayout.findViewById(ViewIds.progressView);

        adapter = new DialogItemAdapter(null, multiTypeAdapter);

        listView.setAdapter(this.adapter);
        listView.setOnItemClickListener(new ItemClickListener());

        createFolderButton = dialogLayout.findViewById(ViewIds.createFolderButton);
        createFolderButton.setOnClickListener(new CreateFolderClickListener());

        if (!TextUtils.isEmpty(fileEntry.getPath())) {
            setupLocationSpinner(fileEntry);
        }

        final OkClickListener okClickListener;
        AlertDialog.Builder dialogBuilder = DialogFactory.createBuilder(activity);

        // The positive button is registered without a listener so that it exists; its real
        // listener is attached after show(). Setting a listener on the button view itself stops
        // the AlertDialog from dismissing on click. FILE mode has no OK button because a file is
        // picked by clicking it.
        if (listType == LIST_TYPE.DIRECTORY || listType == LIST_TYPE.BOTH) {
            dialogBuilder.setPositiveButton(android.R.string.ok, null);
            okClickListener = new OkClickListener();
            dialogBuilder.setTitle(ResourceIds.chooseDirectoryTitle);
        } else {
            okClickListener = null;
            dialogBuilder.setTitle(ResourceIds.chooseFileTitle);
        }

        dialogBuilder.setNeutralButton(ResourceIds.backButton, null);
        dialogBuilder.setNegativeButton(android.R.string.cancel, null);
        dialogBuilder.setView(dialogLayout);
        // Not cancelable, so the back key and outside touches cannot close it. Only cancel, a
        // choice, a failure with nothing shown, or Back at a parentless root closes it.
        dialogBuilder.setCancelable(false);
        this.dialog = dialogBuilder.create();

        // Every dismissal, including the one after a choice, runs onDismissed, which is where the
        // launchers release their connections.
        this.dialog.setOnDismissListener(new DialogInterface.OnDismissListener() {

            @Override
            public void onDismiss(DialogInterface dialog) {
                if (callback != null) {
                    callback.onDismissed();
                }
            }

        });

        this.dialog.show();

        // The buttons exist only once the dialog is shown, so they are fetched here.
        this.neutralButton = this.dialog.getButton(DialogInterface.BUTTON_NEUTRAL);
        this.neutralButton.setOnClickListener(new UpClickListener());
        positiveButton = this.dialog.getButton(DialogInterface.BUTTON_POSITIVE);

        if (okClickListener != null) {
            positiveButton.setOnClickListener(okClickListener);
        }

        // A file as start entry is replaced by its parent folder. The first load is
        // decisive, so a failure there closes the dialog.
        loadEntry(fileEntry.isFile() ? fileEntry.getParent() : fileEntry, true);
    }

    /**
     * Switching to an alternative root discards the folder and listing history before loading it.
     * The load is not decisive, so a failure keeps the dialog open.
     */
    private void showAlternatives(final FileEntry[] alternatives) {
        DialogFactory.showScheduleChoiceDialog(activity, alternatives, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(DialogInterface dialog, int which) {
                listStack.clear();
                dirStack.clear();
                openEntry(alternatives[which]);
            }
        });
    }

    /**
     * The back button is hidden on a folder without a parent.
     */
    private void updateButtons() {
        neutralButton.setVisibility(currentEntry.getParent() != null ? View.VISIBLE : View.GONE);
    }

    private void openEntry(FileEntry entry) {
        loadEntry(entry, false);
    }

    public void show(Activity activity, FileEntry fileEntry, final ChooseCallback callback, final LIST_TYPE listType, WRITE_TYPE writeType, boolean multiTypeAdapter) {
        showWithFilter(activity, fileEntry, callback, listType, writeType, null, multiTypeAdapter);
    }

    public static enum WRITE_TYPE {
        READ,
        READ_WRITE
    }

    public static enum LIST_TYPE {
        DIRECTORY,
        FILE,
        BOTH
    }

    /**
     * onFileChosen receives the picked file or folder before the dialog is dismissed. onDismissed
     * follows on every dismissal.
     */
    public static interface ChooseCallback {

        public void onDismissed();

        public void onFileChosen(FileEntry fileEntry);

    }

    private class ItemClickListener implements AdapterView.OnItemClickListener {

        @Override
        public void onItemClick(AdapterView parent, View view, int position, long id) {
            FileEntry entry = (FileEntry) parent.getAdapter().getItem(position);

            // A file is chosen directly instead of being opened. Directories are opened.
            // Clicking any other entry does nothing here.
            if (entry.isFile()) {
                selectEntry(entry);
            } else if (entry.isDirectory()) {
                openEntry(entry);
            }
        }

    }

    private class OkClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            selectEntry(currentEntry);
        }

    }

    private class UpClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            goBack();
        }

    }

    /**
     * Asks for an alphanumeric folder name and has the current folder create it. The result comes
     * back through this dialog's ListingCallback methods.
     */
    private class CreateFolderClickListener implements View.OnClickListener {

        @Override
        public void onClick(View v) {
            DialogFactory.showAlphanumericInput(activity, null, new DialogFactory.TextInputCallback() {
                @Override
                public void onCancel() {
                }

                @Override
                public void onConfirm(String text) {
                    currentEntry.createFolder(text, FileChooseDialog.this);
                }
            });
        }

    }
}
