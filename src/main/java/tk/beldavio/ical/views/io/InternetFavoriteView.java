/*
 * A vertical form view that edits, stores and reopens favorite calendar locations of several
 * kinds: web address, WebDAV, FTP or SFTP, local file, email, picked document and document tree.
 * Choosing a kind in the spinner runs onTypeSelected, which resets the protocol choices and then
 * calls updateButtons, setFieldVisibility and updateForType to decide which fields show.
 * buildAdapter hands the shared edit fields to the builder registered for that kind in
 * initAdapterProviders. The host must call attach, which loads saved favorites into the shared
 * adapters list on a background task and only then enables saving. The save button, the favorites
 * dialog and the loader all change that list, and AdapterSaver writes the whole of it back to
 * preferences.
 */
package tk.beldavio.ical.views.io;

import static tk.beldavio.ical.inputAdapters.CredentialInputAdapter.TYPE.DOCUMENT;
import static tk.beldavio.ical.inputAdapters.CredentialInputAdapter.TYPE.DOCUMENT_SAVE;
import static tk.beldavio.ical.inputAdapters.CredentialInputAdapter.TYPE.EMAIL;
import static tk.beldavio.ical.inputAdapters.CredentialInputAdapter.TYPE.FILE;
import static tk.beldavio.ical.inputAdapters.CredentialInputAdapter.TYPE.WEB;
import static tk.beldavio.ical.inputAdapters.CredentialInputAdapter.TYPE.WEBDAV;

import android.app.Activity;
import android.app.Dialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.res.TypedArray;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.text.Editable;
import android.text.TextUtils;
import android.text.TextWatcher;
import android.util.AttributeSet;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.LinearLayout;
import android.widget.Spinner;
import android.widget.TextView;
import android.widget.Toast;

import androidx.core.content.ContextCompat;
import androidx.fragment.app.Fragment;

import com.google.common.base.Predicate;
import com.google.common.collect.Lists;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.File;
import java.net.MalformedURLException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import inputs.credentials.BaseInputBuilder;
import inputs.credentials.DocumentInputBuilder;
import inputs.credentials.DocumentSaveInputBuilder;
import inputs.credentials.EmailInputBuilder;
import inputs.credentials.FileInputBuilder;
import inputs.credentials.FtpInputBuilder;
import inputs.credentials.WebInputBuilder;
import inputs.credentials.WebdavInputBuilder;

import app.ui.loading.LoadingErrorView;

import tk.beldavio.icalimportexport.generic.R;

import app.support.DialogFactory;
import app.support.ViewClickGuard;

import app.calendar.task.DialogTask;

import app.fragments.BaseCalendarFragment;

import app.ui.adapters.CredentialTypeAdapter;
import app.ui.adapters.FavoriteAdapter;

import settings.EncryptionSettingsFragment;

import crypto.EncryptionManager;

import tk.beldavio.ical.MainActivity;
import tk.beldavio.ical.exceptions.EncryptionMasterPasswordException;
import tk.beldavio.ical.inputAdapters.BasicInputAdapter;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.inputAdapters.connectionhandles.DocumentConnectionHandle;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.tools.dialog.ChooserLauncher;
import tk.beldavio.ical.tools.dialog.LocalFileWrapper;
import tk.beldavio.ical.views.HelpCheckBox;
import tk.beldavio.ical.views.ProtocolView;

public class InternetFavoriteView extends LinearLayout implements CompoundButton.OnCheckedChangeListener, View.OnClickListener,
                                                                  AdapterView.OnItemSelectedListener {

    private static final Logger LOG = LoggerFactory.getLogger("tk.beldavio.ical.views.InternetFavoriteView");

    /**
     * Favorites selection dialog built by showFilterDialog; kept here so AdapterActionListener can
     * dismiss it after a pick or after the last visible favorite is deleted.
     */
    private Dialog filterDialog;

    private ProtocolView protocolView;

    private CheckBox autoFilenameCheckBox;

    private TextView browseLink;

    private View saveButton;

    private EditText urlEdit;

    private EditText filePathEdit;

    private EditText documentPathEdit;

    private EditText documentSavePathEdit;

    private EditText usernameEdit;

    private EditText passwordEdit;

    private View credentialsLayout;

    private EditText fileNameEdit;

    private EditText urlFileNameEdit;

    private Spinner typeSpinner;

    private View fileChooserButton;

    private CheckBox credentialsCheckBox;

    private CredentialTypeAdapter typeAdapter;

    /**
     * False until enableCreateMode runs; it selects the create-mode type list, labels, favorite
     * filter and auto-filename behaviour throughout the view.
     */
    private boolean createMode;

    private Preferences preferences;

    /**
     * Null until AdapterLoader finishes. getFiltered treats null as an empty list, and the save
     * button stays disabled until finishSave runs after loading, so save and add only run once
     * this list exists.
     */
    private List<CredentialInputAdapter> adapters;

    /**
     * Calendar used to generate automatic file names; it may still be null when names are
     * generated.
     */
    private AndroidCalendar calendar;

    /**
     * One builder per location kind, each bound to the edit fields of this view that it reads;
     * filled once by initAdapterProviders and looked up by buildAdapter with the current spinner
     * type.
     */
    private Map<CredentialInputAdapter.TYPE, BaseInputBuilder> inputAdapterProviders = new HashMap<>();

    private androidx.appcompat.app.AppCompatActivity       activity;

    private Fragment fragment;

    /**
     * Error and progress view passed to save tasks and remote choosers; set by attach.
     */
    private LoadingErrorView adapterStore;

    private TextView         protocolLabel;

    /**
     * Its checked state becomes the compression flag of every adapter that buildAdapter returns.
     */
    private HelpCheckBox autoTimestampHelp;

    /**
     * Its checked state becomes the file-roller default, but buildAdapter applies it only while
     * this box is visible.
     */
    private HelpCheckBox filenameHelp;

    private EditText    emailUserEdit;

    private EditText    emailPasswordEdit;

    private View        emailLayout;

    private View        sharingLayout;

    /**
     * Used when the view is inflated from XML; the attributes are read in initViews for the
     * optional help message.
     */
    public InternetFavoriteView(Context context, AttributeSet attrs) {
        super(context, attrs);
        initViews(attrs);

    }

    /**
     * Opens the chooser for the current type. WebDAV and FTP dereference currentAdapter, so they
     * need a built adapter; onClick passes null only for the two document types, which ignore it.
     * An FTP resource with scheme "sftp" goes to the SFTP chooser and any other FTP scheme to the
     * plain directory chooser. Failures inside the remote branch are swallowed, while any other
     * failure shows an exception dialog and is logged.
     */
    private void browseAdapter(CredentialInputAdapter currentAdapter) {
        try {
            CredentialInputAdapter.TYPE type = getType();

            if (type == WEBDAV || type == CredentialInputAdapter.TYPE.FTP) {
                try {
                    if (type == WEBDAV) {
                        ChooserLauncher.launchCalDavChooser(this.activity, currentAdapter, currentAdapter.getResource()
                                                                                                         .toUrl(), this,
                                                            createMode);
                    } else if (TextUtils.equals("sftp", currentAdapter.getResource().getScheme())) {
                        ChooserLauncher.launchSftpChooser(this.activity, currentAdapter, currentAdapter.getResource()
                                                                                                        , this,
                                                            createMode);
                    } else {
                        ChooserLauncher.launchDirectoryChooser(this.activity, currentAdapter, currentAdapter.getResource(), this,
                                                               createMode);
                    }
                 } catch (Exception e) {
                    // Do nothing
                }

            } else if (type == CredentialInputAdapter.TYPE.FILE) {
                // The local chooser starts at the parent folder of the adapter's path, and falls
                // back to external storage when there is no adapter or that folder is missing or
                // unreadable.
                File parent    = null;

                if (currentAdapter != null) {
                    parent = new File(currentAdapter.getUrl().getParentPath());
                }

                if (parent == null || !parent.exists() || !parent.canRead()) {
                    parent = Environment.getExternalStorageDirectory();
                }

                ChooserLauncher.launchLocalChooser(this.activity, parent, this, createMode);
            } else if (type == CredentialInputAdapter.TYPE.DOCUMENT) {
                // In create mode the document picker asks for a new document, otherwise for an
                // existing one; handleActivityResult is the method that writes a returned URI into
                // the path field.
                Intent i = DocumentConnectionHandle.createIntent(createMode ? DocumentConnectionHandle.DOCUMENT_TYPE.CREATE
                                                                 : DocumentConnectionHandle.DOCUMENT_TYPE.OPEN);
                // 1023: request code of the document chooser result
                fragment.startActivityForResult(i, 1023);
            } else if (type == DOCUMENT_SAVE) {
                // A save location picks a whole directory tree, since the file name is typed
                // separately into fileNameEdit.
                Intent i = DocumentConnectionHandle.createIntent(DocumentConnectionHandle.DOCUMENT_TYPE.OPEN_TREE);
                fragment.startActivityForResult(i, 1023);
            }
        } catch (Exception e) {
            DialogFactory.showExceptionDialog(this.activity, e);
            InternetFavoriteView.LOG.warn("Opening browser failed\u2026", e);
        }

    }

    private void showFilterDialog() {
        // The dialog is rebuilt on each call from a fresh filtered copy, so it always lists the
        // favorites valid for the current mode.
        this.filterDialog = DialogFactory.showSelectionDialog(getContext(), getFiltered(), new AdapterActionListener());
        this.filterDialog.show();
    }

    /**
     * Shows and enables the fields for the current type. autoFilename is true whenever the view is
     * not in create mode, so in open mode the FILE and EMAIL cases pass false and disable the
     * file-name field; for example createMode false gives autoFilename true and enabled false.
     */
    private void updateButtons() {
        CredentialInputAdapter.TYPE type = getType();

        InternetFavoriteView.LOG.debug("Updateing buttons...{}", getType());
        boolean autoFilename = !createMode || autoFilenameCheckBox.isChecked();

        switch (type) {
        case WEBDAV:
        case FTP:
            // Remote types keep the file-name field editable unless create mode has the
            // auto-filename box checked; in open mode the condition is false, so the field stays
            // enabled.
            setFieldVisibility(true, true, false, false, false, false, true,
                               !(createMode && autoFilenameCheckBox.isChecked()), true, true, true);

            break;

        case WEB:
            setFieldVisibility(true, true, false, false, false, false, true,
                               !(createMode && autoFilenameCheckBox.isChecked()), true, false, false);

            break;

        case FILE:
            setFieldVisibility(false, false, true, true, false, false, false, !autoFilename, false, true, true);

            break;

        case EMAIL:
            setFieldVisibility(false, false, false, true, false, false, false, !autoFilename, false, false, false);

            break;

        case DOCUMENT_SAVE:

            setFieldVisibility(false, false, false, true, false, true, false, !autoFilenameCheckBox.isChecked(), false, true, false);
            break;
        case DOCUMENT:

            // Passing null leaves the enabled state of the file field untouched, because a picked
            // document has no separate name field.
            setFieldVisibility(false, false, false, false, true, false, false, null, false, true, false);

            break;
        }

        // Outside create mode the checkbox visibility and the browse label are left unchanged.
        // DOCUMENT hides the checkbox because neither name field is shown for it.
        if (createMode) {
            if (type != DOCUMENT) {
                autoFilenameCheckBox.setVisibility(View.VISIBLE);
            } else {
                autoFilenameCheckBox.setVisibility(View.GONE);
            }

            if (type == DOCUMENT || type == DOCUMENT_SAVE) {
                browseLink.setText(R.string.maintab_choose_document);
            } else {
                browseLink.setText(R.string.maintab_browse);
            }
        }
    }

    /**
     * The argument order is url, url file name, file path, file name, document path, document save
     * path, credentials, file enabled, path enabled, browse link and file chooser. The enabled
     * flags land on getInputFileEditText and getInputPathEditText, which both depend on the
     * current type, so they reach whichever fields that type uses.
     */
    private void setFieldVisibility(boolean i_url, boolean i_url_file_name, boolean i_file_path, boolean i_file, boolean i_documentPath,
                                    boolean i_documentSavePath, boolean i_credentials, Boolean i_file_enabled, boolean i_url_enabled,
                                    boolean i_browse, boolean i_fileChooser) {
        this.urlEdit.setVisibility(i_url ? View.VISIBLE : View.GONE);
        this.urlFileNameEdit.setVisibility(i_url_file_name ? View.VISIBLE : View.GONE);
        this.filePathEdit.setVisibility(i_file_path ? View.VISIBLE : View.GONE);
        this.fileNameEdit.setVisibility(i_file ? View.VISIBLE : View.GONE);
        this.documentPathEdit.setVisibility(i_documentPath ? View.VISIBLE : View.GONE);
        this.documentSavePathEdit.setVisibility(i_documentSavePath ? VISIBLE : GONE);
        this.credentialsCheckBox.setVisibility(i_credentials ? View.VISIBLE : View.GONE);

        // The credentials layout is shown only when the checkbox itself is shown and also checked,
        // so a hidden checkbox can never leave credential fields visible.
        setCredentialsVisible(i_credentials ? this.credentialsCheckBox.isChecked() : false);

        if (i_file_enabled != null) {
            getInputFileEditText().setEnabled(i_file_enabled);
        }

        getInputPathEditText().setEnabled(i_url_enabled);
        this.browseLink.setVisibility(i_browse ? View.VISIBLE : View.GONE);
        this.fileChooserButton.setVisibility(i_fileChooser ? View.VISIBLE : View.GONE);
    }

    /**
     * Re-enables the save button and asks the activity to rebuild its options menu, so inflateMenu
     * runs again and shows or drops the favorites item to match the current list.
     */
    private void finishSave() {
        saveButton.setEnabled(true);
        activity.supportInvalidateOptionsMenu();
    }

    /**
     * Returns a new list copied with Guava, so callers may change it without touching adapters.
     * Create mode drops WEB favorites, open mode drops EMAIL and DOCUMENT_SAVE favorites, and a
     * null list gives an empty result.
     */
    private List<CredentialInputAdapter> getFiltered() {

        if (adapters == null) {
            return new ArrayList<>();
        } else if (createMode) {
            return Lists.newArrayList(com.google.common.collect.Collections2.filter(adapters, new Predicate<CredentialInputAdapter>() {
                            @Override
                            public boolean apply(CredentialInputAdapter i_input) {
                                return i_input.getType() != WEB;
                            }
                        }));
        } else {
            return Lists.newArrayList(com.google.common.collect.Collections2.filter(adapters, new Predicate<CredentialInputAdapter>() {
                            @Override
                            public boolean apply(CredentialInputAdapter i_input) {
                                CredentialInputAdapter.TYPE type = i_input.getType();
                                return  type != EMAIL && type != DOCUMENT_SAVE;
                            }

                        }));

        }
    }

    /**
     * FILE, EMAIL and DOCUMENT_SAVE share fileNameEdit; all other types use urlFileNameEdit.
     */
    private EditText getInputFileEditText() {
        CredentialInputAdapter.TYPE type = getType();

        if (type == FILE || type == EMAIL || type == DOCUMENT_SAVE) {
            return this.fileNameEdit;
        } else {
            return this.urlFileNameEdit;
        }
    }

    /**
     * Picks the path field by type: FILE and EMAIL share filePathEdit, the two document types have
     * their own fields, and every remote type uses urlEdit.
     */
    private EditText getInputPathEditText() {
        CredentialInputAdapter.TYPE type = getType();

        if (type == FILE || type == EMAIL) {
            return this.filePathEdit;
        }


        if (type == DOCUMENT) {
            return this.documentPathEdit;
        }

        if (type == DOCUMENT_SAVE) {
            return this.documentSavePathEdit;
        }
        return urlEdit;

    }

    private void saveCurrentAdapter() {
        // EMAIL is built without prompting; every other type may prompt while it is built. A null
        // result means the builder rejected the input, and then nothing is saved.
        final CredentialInputAdapter adapter = buildAdapter(getType() != CredentialInputAdapter.TYPE.EMAIL, false);

        if (adapter != null) {

            if (getType() == CredentialInputAdapter.TYPE.EMAIL) {
                try {
                    // For email the stored file path becomes the "[autotimestamp]" marker while
                    // auto-filename is checked, otherwise the typed name; a MalformedURLException
                    // leaves the path as the builder set it.
                    adapter.setFilePath(autoFilenameCheckBox.isChecked()
                                        ? "[autotimestamp]" : getInputFileText());
                } catch (MalformedURLException e) {
                }
            }

            // Duplicates are found through the list's contains, which compares with the adapter's
            // equals; a duplicate only triggers a toast.
            if (adapters.contains(adapter)) {
                Toast.makeText(getContext(), R.string.maintab_internet_exists, Toast.LENGTH_SHORT).show();

            } else {
                // The favorite is added only after the user confirms a non-empty profile name;
                // cancelling discards it.
                DialogFactory.showNonEmptyInput(getContext(), null, new DialogFactory.TextInputCallback() {

                    @Override
                    public void onConfirm(String i_text) {
                        adapter.setProfileName(i_text);
                        addAdapter(adapter);
                    }

                    @Override
                    public void onCancel() {
                    }
                });
            }
        }
    }

    /**
     * Appends to the shared list and then writes the whole list back in the background, so the
     * stored favorites always mirror the in-memory list.
     */
    private void addAdapter(CredentialInputAdapter adapter) {
        this.adapters.add(adapter);

        new AdapterSaver(this.fragment, this.adapterStore).executeWith(this.adapters);
        Toast.makeText(getContext(), R.string.maintab_internet_added, Toast.LENGTH_SHORT).show();
        finishSave();
    }

    /**
     * Inflates the layout, binds every field, wires the listeners, reads the optional help message
     * and finally registers the builders, which need the bound fields.
     */
    private void initViews(AttributeSet attrs) {
        setOrientation(LinearLayout.VERTICAL);
        LayoutInflater.from(getContext()).inflate(R.layout.layout_main_internet, this);

        preferences      = PreferencesGen.getInstance(getContext());
        credentialsCheckBox = (CheckBox) this.findViewById(R.id.internet_use_credentials);
        credentialsLayout   = findViewById(R.id.internet_credentials_layout);

        this.urlEdit = (EditText) this.findViewById(R.id.internet_url);
        this.urlEdit.addTextChangedListener(new UrlTextWatcher());
        this.filePathEdit   = (EditText) this.findViewById(R.id.internet_file_path);
        this.filePathEdit.addTextChangedListener(new UrlTextWatcher());
        this.documentPathEdit   = (EditText) this.findViewById(R.id.internet_document_path);
        this.documentSavePathEdit   = (EditText) this.findViewById(R.id.internet_document_save_path);
        this.sharingLayout = this.findViewById(R.id.internet_sharing_layout);
        this.urlFileNameEdit     = (EditText) this.findViewById(R.id.internet_url_filename);
        this.fileNameEdit= (EditText) this.findViewById(R.id.internet_filename);
        this.autoFilenameCheckBox = (CheckBox) this.findViewById(R.id.internet_auto_filename);
        this.autoTimestampHelp  = (HelpCheckBox) this.findViewById(R.id.internet_auto_timestamp_help);
        this.filenameHelp       = (HelpCheckBox) this.findViewById(R.id.internet_filename_help);
        TextView autoFilenameHelp             = (TextView) this.findViewById(R.id.internet_auto_filename_help);
        this.protocolLabel      = (TextView) this.findViewById(R.id.internet_protocol_label);
        this.usernameEdit       = (EditText) this.findViewById(R.id.internet_username);
        this.passwordEdit       = (EditText) this.findViewById(R.id.internet_password);

        this.browseLink = (TextView) this.findViewById(R.id.internet_browse);
        this.fileChooserButton = this.findViewById(R.id.internet_file_chooser);
        this.protocolView      = (ProtocolView) this.findViewById(R.id.internet_protocol);
        this.typeSpinner        = (Spinner) this.findViewById(R.id.internet_type);
        this.emailLayout        = this.findViewById(R.id.internet_email_layout);
        this.saveButton        = this.findViewById(R.id.internet_save);
        // Saving stays disabled until AdapterLoader has filled the favorites list and called
        // finishSave.
        this.saveButton.setEnabled(false);

        this.emailUserEdit      = (EditText) this.findViewById(R.id.internet_email_user);
        this.emailPasswordEdit  = (EditText) this.findViewById(R.id.internet_email_password);

        // Starts with the open-mode type list; enableCreateMode swaps in the create-mode list.
        typeAdapter = new CredentialTypeAdapter(false);
        typeSpinner.setAdapter(typeAdapter);
        typeSpinner.setOnItemSelectedListener(this);

        // The stored preference is applied before the listener is attached, so restoring it
        // neither writes the preference back nor regenerates file names.
        loadAutoFilename();
        this.autoFilenameCheckBox.setOnCheckedChangeListener(this);
        this.saveButton.setOnClickListener(this);
        this.browseLink.setOnClickListener(this);
        this.fileChooserButton.setOnClickListener(this);
        this.credentialsCheckBox.setOnCheckedChangeListener(this);
        // A listener does not fire for the state a checkbox already has, so this call brings the
        // credentials layout into line with the initial checkbox state.
        this.onCheckedChanged(this.credentialsCheckBox, this.credentialsCheckBox.isChecked());

        int    message    = 0;

        // The message attribute is a string resource id; 0, whether absent or unset, hides the
        // auto-filename help text.
        if (attrs != null) {
            TypedArray ta = getContext().obtainStyledAttributes(attrs, R.styleable.InternetFavoriteView);
            message = ta.getResourceId(R.styleable.InternetFavoriteView_message, 0);
            ta.recycle();
        }

        if (message == 0) {
            autoFilenameHelp.setVisibility(GONE);
        } else {
            autoFilenameHelp.setText(message);
        }

        initAdapterProviders();

    }

    /**
     * Sets the header area for a type. EMAIL hides the protocol picker and label and shows the
     * email credential fields, while the other types show the label, use the create or open
     * wording and hide the email fields. The protocol picker is hidden for the two document types.
     */
    private void updateForType(CredentialInputAdapter.TYPE type) {
        if (type == EMAIL) {
            this.protocolView.setVisibility(GONE);
            this.protocolLabel.setVisibility(GONE);
            this.emailLayout.setVisibility(VISIBLE);
        } else {
            this.saveButton.setVisibility(VISIBLE);

            if (type == DOCUMENT || type == DOCUMENT_SAVE) {
                this.protocolView.setVisibility(GONE);
            } else {
                this.protocolView.setVisibility(VISIBLE);
            }


            this.protocolLabel.setVisibility(VISIBLE);
            this.emailLayout.setVisibility(GONE);

            switch (type) {

            case WEBDAV:
            case FTP:

                if (this.createMode) {
                    this.protocolLabel.setText(R.string.maintab_create_webdav);
                } else {
                    this.protocolLabel.setText(R.string.maintab_open_webdav);
                }

                break;

            case WEB:

                if (this.createMode) {
                    this.protocolLabel.setText(R.string.maintab_create_webaddress);
                } else {
                    this.protocolLabel.setText(R.string.maintab_open_webaddress);
                }

                break;

            case FILE:
            case DOCUMENT_SAVE:
            case DOCUMENT:
                if (this.createMode) {
                    this.protocolLabel.setText(R.string.maintab_create_path);
                } else {
                    this.protocolLabel.setText(R.string.maintab_open_path);
                }

                break;
            }
        }
    }

    /**
     * Clears validation errors left on the fields of the previous type, loads the protocol list
     * that fits the new type, and then refreshes the help option, the visible fields and the
     * header, in that order.
     */
    private void onTypeSelected(CredentialInputAdapter.TYPE i_type) {
        this.urlFileNameEdit.setError(null);
        this.fileNameEdit.setError(null);
        this.urlEdit.setError(null);
        this.filePathEdit.setError(null);
        this.documentPathEdit.setError(null);
        this.usernameEdit.setError(null);
        this.passwordEdit.setError(null);

        if ((i_type == CredentialInputAdapter.TYPE.FILE) || (i_type == CredentialInputAdapter.TYPE.EMAIL)) {
            this.protocolView.setProtocols(R.array.protocols_file);
        } else if (i_type == CredentialInputAdapter.TYPE.FTP) {
            this.protocolView.setProtocols(R.array.protocols_ftp);
        } else if (i_type == CredentialInputAdapter.TYPE.WEB) {
            this.protocolView.setProtocols(R.array.protocols_http);
        } else if (i_type == CredentialInputAdapter.TYPE.WEBDAV) {
            this.protocolView.setProtocols(R.array.protocols_http);
        }

        if (createMode) {
            updateOptionHelpVisibility();
        }


        updateButtons();
        updateForType(i_type);
    }

    /**
     * Several builders share the same fields; for example fileNameEdit feeds the DOCUMENT_SAVE,
     * EMAIL and FILE builders, so typed text carries over when the type changes. The DOCUMENT
     * builder gets no file-name field.
     */
    private void initAdapterProviders() {
        this.inputAdapterProviders.put(CredentialInputAdapter.TYPE.DOCUMENT,
                                       new DocumentInputBuilder(getContext(), this.documentPathEdit, null));
        this.inputAdapterProviders.put(DOCUMENT_SAVE,
                                        new DocumentSaveInputBuilder(getContext(), this.documentSavePathEdit,
                                                                     this.fileNameEdit));
        this.inputAdapterProviders.put(EMAIL, new EmailInputBuilder(getContext(), this.fileNameEdit,
                                                                       this.emailUserEdit, this.emailPasswordEdit));
        this.inputAdapterProviders.put(CredentialInputAdapter.TYPE.FILE, new FileInputBuilder(getContext(),
                                                                                              this.filePathEdit,
                                                                                              this.fileNameEdit));

        this.inputAdapterProviders.put(WEBDAV, new WebdavInputBuilder(getContext(), this.urlEdit, this.urlFileNameEdit,
                                                                      this.credentialsCheckBox, this.usernameEdit,
                                                                      this.passwordEdit, this.protocolView));
        this.inputAdapterProviders.put(CredentialInputAdapter.TYPE.WEB, new WebInputBuilder(getContext(), this.urlEdit,
                                                                                            this.urlFileNameEdit,
                                                                                            this.credentialsCheckBox,
                                                                                            this.usernameEdit,
                                                                                            this.passwordEdit,
                                                                                            this.protocolView));
        this.inputAdapterProviders.put(CredentialInputAdapter.TYPE.FTP, new FtpInputBuilder(getContext(), this.urlEdit,
                                                                                            this.urlFileNameEdit,
                                                                                            this.credentialsCheckBox,
                                                                                            this.usernameEdit,
                                                                                            this.passwordEdit,
                                                                                            this.protocolView));
    }

    /**
     * Sets both name fields together, whatever the current type.
     */
    private void setFileFieldEnabled(boolean i_enabled) {
        this.urlFileNameEdit.setEnabled(i_enabled);
        this.fileNameEdit.setEnabled(i_enabled);
    }

    /**
     * Like browseAdapter, but it routes results through the fragment and adapterStore. A
     * MalformedURLException from a remote resource aborts with a toast.
     */
    private void chooseFile(CredentialInputAdapter fromAdapter) {
        CredentialInputAdapter.TYPE type = getType();

        if (type == WEBDAV || type == CredentialInputAdapter.TYPE.FTP) {
            try {
                if (type == WEBDAV) {
                    ChooserLauncher.chooseCalDavDirectory(this.fragment, fromAdapter, fromAdapter.getResource()
                                                                                                  .toUrl(), this,
                                                          adapterStore);
                } else if (TextUtils.equals("sftp", fromAdapter.getResource().getScheme())) {
                    ChooserLauncher.chooseSftpDirectory(this.fragment, fromAdapter, fromAdapter.getResource(), this,
                                                        adapterStore);
                } else {
                    ChooserLauncher.chooseRemoteDirectory(this.fragment, fromAdapter, fromAdapter.getResource(), this,
                                                          adapterStore);
                }
            } catch (MalformedURLException e) {
                InternetFavoriteView.LOG.warn("Failed parsing url.", e);
                Toast.makeText(getContext(), R.string.maintab_abort_chooser, Toast.LENGTH_LONG).show();

                return;
            }

        } else if (type == FILE) {

            // Builds one root per storage volume. Each app-specific external directory is cut at
            // "Android/data/", so /storage/emulated/0/Android/data/x/files becomes
            // /storage/emulated/0, and File drops the trailing slash. Null entries, which stand
            // for unavailable volumes, are skipped.
            List<File> files = new ArrayList<>();
            for (File f : ContextCompat.getExternalFilesDirs(getContext(), null)) {
                if (f != null && f.getAbsolutePath() != null) {
                    files.add(new File(f.getAbsolutePath().replaceFirst("Android/data/.*", "")));
                }
            }

            File sdcard = Environment.getExternalStorageDirectory();

            // contains uses File equality by path, so primary storage is added only when no volume
            // root already matches it.
            if (!files.contains(sdcard)) {
                files.add(sdcard);
            }

            File[] baseFiles = files.toArray(new File[files.size()]);
            ChooserLauncher.chooseFromList(this.fragment, LocalFileWrapper.wrapAsList(baseFiles, null), this, adapterStore);
        }
    }

    /**
     * The file-roller option is shown only for types that take a file name, and only while
     * auto-filename is checked.
     */
    private void updateOptionHelpVisibility() {
        CredentialInputAdapter.TYPE type = getType();

        if (type == EMAIL || type == DOCUMENT) {
            this.filenameHelp.setVisibility(GONE);
        } else {
            if (!autoFilenameCheckBox.isChecked()) {
                this.filenameHelp.setVisibility(GONE);
            } else {
                this.filenameHelp.setVisibility(VISIBLE);
            }
        }
    }

    /**
     * Places the cursor after the new text and clears any error left on the field.
     */
    private void setTextAndCursorEnd(EditText editText, String text) {
        editText.setText(text);
        editText.setSelection(editText.length());
        editText.setError(null);
    }

    /**
     * Stores the calendar and, when auto-filename is on, writes the generated name into both name
     * fields, so it is in place whichever type is shown. A null calendar leaves the fields alone.
     */
    public void setCalendar(AndroidCalendar cal) {
        this.calendar = cal;

        if ((cal != null) && this.autoFilenameCheckBox.isChecked()) {
            String generatedName = BasicInputAdapter.generateFileName(cal);
            this.urlFileNameEdit.setText(generatedName);
            this.urlFileNameEdit.setError(null);

            this.fileNameEdit.setText(generatedName);
            this.fileNameEdit.setError(null);
        }
    }

    /**
     * Reads the type through the current typeAdapter, whose items are TYPE values;
     * enableCreateMode replaces that adapter, which changes the position-to-type mapping.
     */
    public CredentialInputAdapter.TYPE getType() {
        int pos = typeSpinner.getSelectedItemPosition();

        return (CredentialInputAdapter.TYPE) typeAdapter.getItem(pos);
    }

    /**
     * Returns null when no builder is registered for the type or when the builder rejects the
     * input. The prompt and filter flags are only passed through to the builder.
     */
    public CredentialInputAdapter buildAdapter(boolean i_prompt, boolean i_forFilters) {
        CredentialInputAdapter toReturn     = null;
        BaseInputBuilder builder = inputAdapterProviders.get(getType());

        if (builder == null) {
            return toReturn;
        }

        toReturn = builder.build(this.createMode, this.autoFilenameCheckBox.isChecked(), i_prompt, i_forFilters);

        if (toReturn != null) {
            toReturn.setCompressionEnabled(autoTimestampHelp.isChecked());

            // While the roller option is hidden, the builder's own default for it is kept.
            if (filenameHelp.getVisibility() == VISIBLE) {
                toReturn.setFileRollerDefault(filenameHelp.isChecked());
            }
        }

        return toReturn;
    }

    @Override
    public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        if (buttonView == credentialsCheckBox) {
            setCredentialsVisible(isChecked);
        } else if (buttonView == autoFilenameCheckBox) {
            preferences.setAutoFilename(isChecked);
            setCalendar(this.calendar);
            setFileFieldEnabled(!isChecked);
            updateOptionHelpVisibility();
        }
    }

    @Override
    public void onClick(View v) {
        // Debounces before dispatching, so a fast double tap cannot save twice or open two
        // choosers.
        ViewClickGuard.debounceClick(v);
        if (v == saveButton) {
            saveCurrentAdapter();
        } else if (v == fileChooserButton) {
            CredentialInputAdapter.TYPE type = getType();
            CredentialInputAdapter adapter = buildAdapter(true, (type == CredentialInputAdapter.TYPE.FILE));

            // FILE goes to chooseFile even when building failed, since that branch uses no
            // adapter; remote types need a built adapter.
            if (getType() == CredentialInputAdapter.TYPE.FILE || adapter != null) {
                chooseFile(adapter);
            }
        } else if (v == browseLink) {
            CredentialInputAdapter.TYPE type = getType();

            // Document types browse without building an adapter, since their location comes from
            // the system picker.
            if (type == DOCUMENT || type == DOCUMENT_SAVE) {
                browseAdapter(null);
            } else {
                CredentialInputAdapter adapter = buildAdapter(true, (type == CredentialInputAdapter.TYPE.FILE));

                if (type == CredentialInputAdapter.TYPE.FILE || adapter != null) {
                    browseAdapter(adapter);
                }
            }

        }
    }

    /**
     * Adds the favorites menu only when this mode has favorites to show; finishSave triggers a
     * re-run after the list changes.
     */
    public void inflateMenu(Menu menu, MenuInflater inflater) {
        if (getFiltered().size() > 0) {
            inflater.inflate(R.menu.favorites, menu);
        }
    }

    /**
     * Loads a saved favorite into the form. DOCUMENT puts the whole resource string into its path
     * field. DOCUMENT_SAVE splits it into parent path and file name and turns the
     * "[autotimestamp]" marker back into a checked auto box with a generated name. Every other
     * type goes through the type, protocol, URL and credential steps below.
     */
    public void setBasicInputAdapter(CredentialInputAdapter adapter) {
        try {
            CredentialInputAdapter.TYPE type = adapter.getType();

            this.autoTimestampHelp.setChecked(adapter.isCompressionEnabled());
            this.filenameHelp.setChecked(adapter.hasFileRoller());


            if (type == DOCUMENT) {
                typeSpinner.setSelection(typeAdapter.positionOfType(type));
                getInputPathEditText().setText(adapter.getResource().toString());
            } else if (type == DOCUMENT_SAVE) {
                typeSpinner.setSelection(typeAdapter.positionOfType(type));
                getInputPathEditText().setText(adapter.getResource().getParentPath());
                if (TextUtils.equals(adapter.getResource().getFileName(), "[autotimestamp]")) {
                    autoFilenameCheckBox.setChecked(true);
                    getInputFileEditText().setText(BasicInputAdapter.generateFileName(calendar));
                } else {
                    getInputFileEditText().setText(adapter.getResource().getFileName());
                }

            } else {
                CredentialInputAdapter.TYPE currentType = getType();

                // In create mode a WEB favorite is shown as WEBDAV; create mode's favorites filter
                // has no WEB entry.
                if (this.createMode && (type == CredentialInputAdapter.TYPE.WEB)) {
                    type = WEBDAV;
                }

                // The spinner is left alone only when a WEB resource arrives while WEBDAV is
                // selected. onTypeSelected is called directly so the fields match the new type
                // before the URL is split into them.
                if ((type != CredentialInputAdapter.TYPE.WEB) || (currentType != WEBDAV)) {
                    typeSpinner.setSelection(typeAdapter.positionOfType(type));
                    onTypeSelected(type);
                }

                // Picks a protocol by scheme: for FTP, sftp selects index 2, ftps index 1 and
                // anything else index 0.
                if (type == CredentialInputAdapter.TYPE.FTP) {
                    if (TextUtils.equals("sftp", adapter.getResource().getScheme())) {
                        this.protocolView.setSelection(2);
                    } else if (TextUtils.equals("ftps", adapter.getResource().getScheme())) {
                        this.protocolView.setSelection(1);
                    } else {
                        this.protocolView.setSelection(0);
                    }
                }

                // For web types, http selects index 1 and any other scheme index 0.
                if ((type == CredentialInputAdapter.TYPE.WEB) || (type == WEBDAV)) {
                    if (TextUtils.equals("http", adapter.getResource().getScheme())) {
                        this.protocolView.setSelection(1);
                    } else {
                        this.protocolView.setSelection(0);
                    }
                }

                if (type == CredentialInputAdapter.TYPE.EMAIL) {
                    setInputUrlText(adapter.getUrl().getExternalForm());
                } else {
                    String urlStr = adapter.getResource().getExternalForm().replaceFirst(".*?://?","");

                    // If nothing was stripped and the text is only the scheme with a colon, such
                    // as "ftp:", the path is left empty.
                    if (TextUtils.equals(urlStr, adapter.getResource().getScheme()+":")) {
                        urlStr = "";
                    }

                    setInputUrlText(urlStr);
                }

                // Credentials of the previous favorite are cleared when the new one has none, so
                // they cannot carry over into the next save.
                if (adapter.hasCredentials() && type != EMAIL) {
                    this.credentialsCheckBox.setChecked(true);
                    this.usernameEdit.setText(adapter.getUsername());
                    this.passwordEdit.setText(adapter.getPassword());
                } else {
                    this.credentialsCheckBox.setChecked(false);
                    this.usernameEdit.setText("");
                    this.passwordEdit.setText("");
                }

                if (type == CredentialInputAdapter.TYPE.EMAIL) {
                    this.emailUserEdit.setText(adapter.getUserName());
                    this.emailPasswordEdit.setText(adapter.getPasswordText());
                }
            }
        } finally {
            // Runs even when loading throws, so the roller option never stays visible with
            // auto-filename off.
            if (!this.autoFilenameCheckBox.isChecked()) {
                this.filenameHelp.setVisibility(GONE);
            }
        }
    }

    /**
     * Splits text at its last '/' into a path and a file name; for example "host/cal/a.ics" gives
     * path "host/cal/" and name "a.ics", and text without a slash is all name. It then applies the
     * auto-filename rules and fills the fields for the current type.
     */
    public void setInputUrlText(String i_text) {
        String fileName = "";
        String filePath = "";

        if (!TextUtils.isEmpty(i_text)) {
            int lastIndex = i_text.lastIndexOf("/");

            if (lastIndex >= 0) {
                filePath = i_text.substring(0, lastIndex + 1);

                if (lastIndex < i_text.length()) {
                    fileName = i_text.substring(lastIndex + 1, i_text.length());
                }
            } else {
                fileName = i_text;
            }
        }

        if (TextUtils.isEmpty(fileName)) {
            fileName = "";
        }

        if (TextUtils.isEmpty(filePath)) {
            filePath = "";
        }

        boolean autoGeneratedName = false;
        // In create mode, an empty name with auto on, or the "[autotimestamp]" marker, produces a
        // generated name; the marker also checks the box. Any other name unchecks it, which fires
        // onCheckedChanged.
        if (this.createMode) {
            if (TextUtils.isEmpty(fileName) && autoFilenameCheckBox.isChecked()) {
                fileName = BasicInputAdapter.generateFileName(this.calendar);
                autoGeneratedName = true;
            } else if ("[autotimestamp]".equals(fileName)) {
                this.autoFilenameCheckBox.setChecked(true);
                fileName = BasicInputAdapter.generateFileName(this.calendar);
                autoGeneratedName = true;

            } else {
                this.autoFilenameCheckBox.setChecked(false);
            }
        } else {
            // Outside create mode the marker is dropped, so it never shows as a literal file name.
            if ("[autotimestamp]".equals(fileName)) {
                fileName = "";
            }
        }

        // In open mode the name is joined back onto the path: "host/cal/" plus "a.ics" gives path
        // "host/cal/a.ics". In create mode text without a slash becomes the path, so "a.ics" fills
        // the path field and the name is cleared.
        if (!autoGeneratedName && !this.createMode) {
            filePath += fileName;
        } else if (TextUtils.isEmpty(filePath) && !autoGeneratedName) {
            filePath = fileName;
            fileName = "";
        }

        // EMAIL has no path to show, and the file field is only overwritten when a name is left to
        // set.
        if (getType() != CredentialInputAdapter.TYPE.EMAIL) {
            setTextAndCursorEnd(getInputPathEditText(), filePath);
        }

        if (!TextUtils.isEmpty(fileName)) {
            setTextAndCursorEnd((getInputFileEditText()), fileName);
        }
    }

    /**
     * Returns true only for the favorites item, so the caller can handle every other item itself.
     */
    public boolean handleMenuItem(MenuItem item) {
        if (item.getItemId() == R.id.menu_favorites) {
            showFilterDialog();

            return true;
        } else {
            return false;
        }
    }

    /**
     * Handles only an OK result that carries a URI. The URI string goes into the current type's
     * path field, and persistable read and write access is taken so the stored favorite can still
     * be opened after the app restarts.
     */
    public void handleActivityResult(int i_resultcode, Intent i_intent) {
        if (i_resultcode == Activity.RESULT_OK) {
            if (i_intent.getData() == null) {
                return;
            }

            Uri uri = i_intent.getData();
            getInputPathEditText().setText(i_intent.getDataString());
            getContext().getContentResolver().takePersistableUriPermission(uri,
                    Intent.FLAG_GRANT_READ_URI_PERMISSION | Intent.FLAG_GRANT_WRITE_URI_PERMISSION);
        }
    }

    /**
     * Shows the auto-filename box and re-runs its handler, so the preference, the generated names
     * and the name-field lock match the box state. The spinner then gets the create-mode type
     * list, the file path starts at the external storage root, and the sharing and compression
     * options become visible.
     */
    public void enableCreateMode() {
        this.autoFilenameCheckBox.setVisibility(View.VISIBLE);
        this.onCheckedChanged(autoFilenameCheckBox, autoFilenameCheckBox.isChecked());

        this.typeAdapter = new CredentialTypeAdapter(true);
        this.typeSpinner.setAdapter(this.typeAdapter);
        this.createMode = true;

        if (Environment.getExternalStorageDirectory() != null) {
            this.filePathEdit.setText(Environment.getExternalStorageDirectory().getAbsolutePath());
        }

        sharingLayout.setVisibility(VISIBLE);

        autoTimestampHelp.setVisibility(VISIBLE);
    }

    /**
     * Stores the host references used by choosers and save tasks. If decryption of stored data has
     * failed, the user may open the encryption settings or cancel, and favorites are not loaded,
     * so adapters stays null and saving stays disabled; otherwise loading starts.
     */
    public void attach(final MainActivity activity, final BaseCalendarFragment fragment, LoadingErrorView adapterStore) {
        this.activity = activity;
        this.adapterStore = adapterStore;
        this.fragment = fragment;

        if (EncryptionManager.getInstance(activity).isDecryptionFailed()) {
            DialogFactory.showSyncDialog(activity, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fragment.startActivityFragment(EncryptionSettingsFragment.class, new Bundle(), 0, true);
                    }
                }, new DialogInterface.OnClickListener() {
                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        fragment.cancelFragment();
                    }
                });
        } else {
            new AdapterLoader(fragment).execute();
        }
    }

    private void setCredentialsVisible(boolean visible) {
        this.credentialsLayout.setVisibility(visible ? VISIBLE : GONE);
    }

    /**
     * Receives delete, select and rename callbacks from the favorites dialog and keeps the shared
     * list and stored favorites in line with them.
     */
    private class AdapterActionListener implements FavoriteAdapter.FavoriteActionListener {

        @Override
        public void onDelete(final CredentialInputAdapter i_adapter, final FavoriteAdapter i_adapterUi) {
            adapters.remove(i_adapter);

            new AdapterSaver(fragment, adapterStore).executeWith(adapters);

            if (getFiltered().size() == 0) {
                finishSave();
                dismissDialog();
            } else {
                i_adapterUi.setItems(getFiltered());
            }
        }

        @Override
        public void onSelect(CredentialInputAdapter i_adapter) {
            // Loads the picked favorite into the form before closing the dialog.
            setBasicInputAdapter(i_adapter);
            dismissDialog();
        }

        @Override
        public void onRename(CredentialInputAdapter i_adapter) {
            // Writes the whole list again; no entry is added or removed here.
            new AdapterSaver(fragment, adapterStore).executeWith(adapters);
        }

        private void dismissDialog() {
            if ((filterDialog != null) && filterDialog.isShowing()) {
                filterDialog.dismiss();
            }
        }

    }

    /**
     * Reads whichever name field the current type uses.
     */
    private String getInputFileText() {
        EditText                         editText = this.getInputFileEditText();

        return editText.getText().toString();
    }

    /**
     * Reads whichever path field the current type uses.
     */
    private String getInputPathText() {
        EditText                         editText = this.getInputPathEditText();

        return editText.getText().toString();
    }

    private void loadAutoFilename() {
        this.autoFilenameCheckBox.setChecked(preferences.useAutoFilename());
    }

    /**
     * Builds without prompting and not for filters; returns null when the current input cannot be
     * built.
     */
    public CredentialInputAdapter getBasicInputAdapter() {
        return buildAdapter(false, false);
    }

    @Override
    public void onItemSelected(AdapterView parent, View view, int position, long id) {
        // Maps the position through the current typeAdapter, the same way getType does.
        onTypeSelected((CredentialInputAdapter.TYPE) typeAdapter.getItem(position));
    }

    @Override
    public void onNothingSelected(AdapterView parent) {
        // Do nothing
    }

    /**
     * Background task that passes the full favorites list to preferences; it runs after every add,
     * delete and rename.
     */
    private class AdapterSaver extends DialogTask<List<CredentialInputAdapter>, Void> {

        AdapterSaver(Fragment callback, LoadingErrorView loadingErrorView) {
            super(callback, loadingErrorView);
        }

        protected Void saveAdapters(List<CredentialInputAdapter> result) throws EncryptionMasterPasswordException {
            preferences.saveInputAdapters(result);
            return null;
        }

        @Override
        protected Void doInBackground(List<CredentialInputAdapter> param) throws EncryptionMasterPasswordException {
            return this.saveAdapters(param);
        }
    }

    /**
     * Background task that reads the stored favorites into the shared field and then enables
     * saving. It creates its own error view from the fragment's context.
     */
    private class AdapterLoader extends DialogTask<Void, List<CredentialInputAdapter>> {

        AdapterLoader(Fragment callback) {
            super(callback, LoadingErrorView.create(callback.getContext()));
        }

        protected List<CredentialInputAdapter> loadAdapters(Void i) {
            // The field is assigned from the background thread; the save button stays disabled
            // until onSuccess calls finishSave.
            InternetFavoriteView.this.adapters = preferences.getInputAdapters();
            return InternetFavoriteView.this.adapters;
        }

        /**
         * onSuccess is overridden to come here, so the superclass handling is called directly.
         * finishSave then enables saving.
         */
        protected void onAdaptersLoaded(List<CredentialInputAdapter> result) {
            super.onSuccess(result);
            InternetFavoriteView.this.finishSave();
        }

        @Override
        protected List<CredentialInputAdapter> doInBackground(Void param) {
            return loadAdapters(param);
        }

        @Override
        protected void onSuccess(List<CredentialInputAdapter> result) {
            onAdaptersLoaded(result);
        }
    }

    /**
     * Watches urlEdit and filePathEdit. When the text starts with a known scheme, or with a bare
     * "://", it is parsed and loaded as a favorite, which splits it into protocol, path and name.
     * After that rewrite the field holds text without a scheme, so the watcher does not match
     * again.
     */
    private class UrlTextWatcher implements TextWatcher {

        @Override
        public void afterTextChanged(Editable s) {

            String urlStr = s.toString().trim();

            if (urlStr.startsWith("webcal://")) {
                urlStr = urlStr.replaceFirst("webcal://", "http://");
            }

            if (urlStr.matches("^(ftp|ftps|sftp|http|https|)://.*$")) {
                Resource url = new Resource(Uri.parse(urlStr));

                CredentialInputAdapter adapter = new CredentialInputAdapter(url, null, null, null);
                setBasicInputAdapter(adapter);
            }

            // Runs on every change, so field visibility and enabled states follow the current type
            // and auto-filename state.
            InternetFavoriteView.this.updateButtons();
        }

        @Override
        public void beforeTextChanged(CharSequence s, int start, int count, int after) {
        }

        @Override
        public void onTextChanged(CharSequence s, int start, int before, int count) {
        }
    }
}
