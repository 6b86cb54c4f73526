/*
 * Shows and edits the app's settings screen, keeping each on-screen control in step with a shared
 * Preferences instance. The view is wired in onViewCreated, refilled from preferences on every
 * resume and refresh, and each user change is written back at once through the click, check and
 * spinner callbacks; the user agent is the exception and is saved only on pause. Rows for missing
 * permissions, battery optimization, one-click import and time zone mappings are shown only while
 * their condition holds and are re-evaluated after the actions that change it. Tag holder
 * calendars are counted on a background thread and can be deleted through a confirmation dialog
 * and a background task.
 */
package settings;

import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.database.Cursor;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.os.PowerManager;
import android.provider.Settings;
import android.text.InputType;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.Spinner;
import android.widget.TextView;

import app.fragments.BaseCalendarFragment;
import app.provider.proxy.BaseProvider;
import app.calendar.task.BootUpTask;
import app.calendar.task.DialogTask;
import app.resources.ResourceIds;
import app.resources.StringIds;
import app.resources.ViewIds;
import app.support.DialogFactory;
import app.support.ViewClickGuard;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import app.io.IoUtils;

import query.QueryBuilder;

import tk.beldavio.ical.licensing.LicenseController;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.views.HelpCheckBox;

/**
 * Acts as the single click, checked-change and item-selected listener for all its controls,
 * telling them apart by identity comparison against the stored fields.
 */
public class SettingsFragment extends BaseCalendarFragment implements View.OnClickListener, CompoundButton.OnCheckedChangeListener, AdapterView.OnItemSelectedListener {
    private static final Logger LOG = LoggerFactory.getLogger("tk.beldavio.ical.fragments.settings.SettingsFragment");

    private View oneClickImportRow;
    private CheckBox oneClickAutoCloseBox;
    private View importPermissionRow;
    private View batteryOptimizationRow;
    private View batteryOptimizedRow;
    /**
     * Visible only while preferences report stored time zone mappings; clicking it clears them
     * all.
     */
    private View timeZoneMappingsRow;
    /**
     * The three timeout fields show seconds while preferences store milliseconds; they are edited
     * through a dialog opened on click.
     */
    private EditText connectTimeoutText;

    private EditText readTimeoutText;

    private EditText writeTimeoutText;

    /**
     * Stays as the layout sets it until the background count finds at least one tag holder
     * calendar, and is hidden again after a successful delete.
     */
    private TextView tagHolderView;
    private View vendorAutostartRow;
    private View backupSettingsRow;
    private View encryptionSettingsRow;
    private CheckBox updateCheckBox;
    private HelpCheckBox skipInsertCheckBox;
    private HelpCheckBox supportDeprecatedCiphersBox;
    private HelpCheckBox logHeadersBox;
    private HelpCheckBox logBodyBox;
    private HelpCheckBox logEventsBox;
    private HelpCheckBox logRemindersBox;
    private HelpCheckBox logParticipantsBox;
    private HelpCheckBox animateTransitionsBox;
    private HelpCheckBox enableQuiteFailedLoggingBox;
    private EditText userAgentText;
    private Spinner plannerOrImportSpinner;
    /**
     * Assigned in onViewCreated; every update and bind method reads it, so none of them may run
     * before that point.
     */
    private Preferences preferences;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
        // attachToRoot is false because the fragment framework adds the returned view to the
        // container itself.
        return inflater.inflate(StringIds.U, container, false);
    }

    @Override
    protected String getSubtitle() {
        return null;
    }

    @Override
    protected String getTitle() {
        return getString(ResourceIds.e7);
    }

    /**
     * GONE rather than INVISIBLE so a hidden row takes no space in the list.
     */
    private void setRowVisible(View view, boolean visible) {
        if (visible) {
            view.setVisibility(View.VISIBLE);
        } else {
            view.setVisibility(View.GONE);
        }
    }

    private void updateBatteryOptimizationRows() {
        // Stays false below API 23, where battery optimization exemptions do not exist, so both
        // rows are hidden there.
        boolean optimized = false;
        try {
            if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.M) {
                PowerManager powerManager = (PowerManager) getContext().getSystemService(Context.POWER_SERVICE);
                optimized = !powerManager.isIgnoringBatteryOptimizations("tk.beldavio.icalimportexport.generic");
            }
        } catch (Exception e) {
        }

        // Both rows share one visibility: either both show, or neither does.
        batteryOptimizationRow.setVisibility(optimized ? View.VISIBLE : View.GONE);
        batteryOptimizedRow.setVisibility(optimized ? View.VISIBLE : View.GONE);
    }

    private void setupPlannerSpinner(View view) {
        LicenseController licenseController = LicenseController.getInstance(getContext());
        // Without premium the label and spinner are hidden and no listener is attached, so the
        // stored choice cannot change from this screen.
        if (!licenseController.hasPremium()) {
            view.findViewById(ViewIds.R2).setVisibility(View.GONE);
            plannerOrImportSpinner.setVisibility(View.GONE);
        } else {
            // The stored value is used directly as the spinner position, matching the position
            // saved in onItemSelected; if the listener fires for this selection it writes the same
            // index back.
            plannerOrImportSpinner.setSelection(preferences.getPlannerOrImport());
            plannerOrImportSpinner.setOnItemSelectedListener(this);
        }
    }

    private void loadTagHolderCount() {
        // The provider query runs on a plain background thread so the calendar lookup does not
        // block the UI; it runs again on every resume.
        new Thread() {
            @Override
            public void run() {
                final int count;
                Cursor cursor = null;
                try {
                    try {
                        cursor = new QueryBuilder(AndroidCalendar.CONTENT_URI)
                                .where(AndroidCalendar.NAME, "iCalImportExportTagHolderCalendarDontUseDontDelete")
                                .query(BaseProvider.forResolver(getContext()));

                        // Counts every calendar with the tag holder name; with 0 nothing is posted
                        // and the view keeps its current visibility.
                        count = cursor.getCount();

                        if (count > 0) {
                            // View updates must happen on the UI thread, so the result is posted
                            // through the view; count is final so the Runnable can capture it.
                            tagHolderView.post(new Runnable() {
                                @Override
                                public void run() {
                                    String text = getString(ResourceIds.c7);
                                    // A single tag holder shows the plain label; any other count
                                    // is appended, e.g. 3 gives the label followed by " (3)".
                                    if (count != 1) {
                                        text = text + " (" + count + ")";
                                    }

                                    tagHolderView.setText(text);
                                    tagHolderView.setVisibility(View.VISIBLE);

                                }
                            });
                        }
                    } finally {
                        // Runs in the finally so the cursor is closed whether or not reading the
                        // count or posting the update fails.
                        IoUtils.closeQuietly(cursor);
                    }
                } catch (Exception e) {
                    // the count is only informational, failures are ignored
                }
            }
        }.start();
    }

    private void bindPreferences() {
        updateImportRowVisibility();
        updateBatteryOptimizationRows();

        // Listeners are detached before the boxes are set from preferences; otherwise each
        // setChecked below would fire onCheckedChanged and write the value straight back.
        updateCheckBox.setOnCheckedChangeListener(null);
        skipInsertCheckBox.setOnCheckedChangeListener(null);
        supportDeprecatedCiphersBox.setOnCheckedChangeListener(null);
        oneClickAutoCloseBox.setOnCheckedChangeListener(null);
        animateTransitionsBox.setOnCheckedChangeListener(null);
        enableQuiteFailedLoggingBox.setOnCheckedChangeListener(null);
        logHeadersBox.setOnCheckedChangeListener(null);
        logBodyBox.setOnCheckedChangeListener(null);
        logEventsBox.setOnCheckedChangeListener(null);
        logRemindersBox.setOnCheckedChangeListener(null);
        logParticipantsBox.setOnCheckedChangeListener(null);

        // Milliseconds become whole seconds by integer division, e.g. 30000 shows "30" and 1500
        // shows "1".
        connectTimeoutText.setText(Integer.toString(preferences.getConnectTimeout() / 1000));
        readTimeoutText.setText(Integer.toString(preferences.getReadTimeout() / 1000));
        writeTimeoutText.setText(Integer.toString(preferences.getWriteTimeout() / 1000));
        userAgentText.setText(preferences.getUserAgent());
        logHeadersBox.setChecked(preferences.isLogHeaders());
        logBodyBox.setChecked(preferences.isLogBody());
        logEventsBox.setChecked(preferences.isLogEvents());
        logRemindersBox.setChecked(preferences.isLogReminders());
        logParticipantsBox.setChecked(preferences.isLogParticipants());

        connectTimeoutText.setOnClickListener(this);
        readTimeoutText.setOnClickListener(this);
        writeTimeoutText.setOnClickListener(this);

        updateCheckBox.setChecked(preferences.isUpdateCheckEnabled());
        skipInsertCheckBox.setChecked(preferences.isSkipInsertCheck());
        supportDeprecatedCiphersBox.setChecked(preferences.isSupportDeprecatedCiphers());
        oneClickAutoCloseBox.setChecked(preferences.isOneClickAutoClose());
        animateTransitionsBox.setChecked(preferences.isAnimateFragmentTransitions());
        enableQuiteFailedLoggingBox.setChecked(preferences.isEnableQuiteFailedLogging());

        // Listeners are reattached only after all boxes hold their stored values, so only later
        // user toggles reach preferences.
        updateCheckBox.setOnCheckedChangeListener(this);
        skipInsertCheckBox.setOnCheckedChangeListener(this);
        supportDeprecatedCiphersBox.setOnCheckedChangeListener(this);
        oneClickAutoCloseBox.setOnCheckedChangeListener(this);
        animateTransitionsBox.setOnCheckedChangeListener(this);
        enableQuiteFailedLoggingBox.setOnCheckedChangeListener(this);
        logHeadersBox.setOnCheckedChangeListener(this);
        logBodyBox.setOnCheckedChangeListener(this);
        logEventsBox.setOnCheckedChangeListener(this);
        logRemindersBox.setOnCheckedChangeListener(this);
        logParticipantsBox.setOnCheckedChangeListener(this);
    }

    @Override
    public void onPause() {
        // The user agent has no change listener, so pausing is the only point where typed text is
        // saved; surrounding whitespace is trimmed first.
        preferences.setUserAgent(userAgentText.getText().toString().trim());
        super.onPause();
    }

    @Override
    public void onResume() {
        super.onResume();
        // Rebinding on every resume picks up changes made elsewhere, such as a permission granted
        // or a battery exemption set in system settings.
        bindPreferences();
        loadTagHolderCount();
    }

    @Override
    public void onViewCreated(View view, Bundle savedInstanceState) {
        super.onViewCreated(view, savedInstanceState);
        // Loaded before any lookup or update below, since updateOneClickRow, setupPlannerSpinner
        // and updateTimeZoneRow all read it.
        preferences = PreferencesGen.getInstance(getContext());

        backupSettingsRow = view.findViewById(ViewIds.w2);
        encryptionSettingsRow = view.findViewById(ViewIds.H2);
        importPermissionRow = view.findViewById(ViewIds.J2);
        batteryOptimizationRow = view.findViewById(ViewIds.y2);
        batteryOptimizedRow = view.findViewById(ViewIds.z2);
        updateCheckBox = (CheckBox) view.findViewById(ViewIds.G2);
        plannerOrImportSpinner = (Spinner) view.findViewById(ViewIds.Q2);
        oneClickImportRow = view.findViewById(ViewIds.D2);
        oneClickAutoCloseBox = (CheckBox) view.findViewById(ViewIds.P2);
        timeZoneMappingsRow = view.findViewById(ViewIds.S2);
        skipInsertCheckBox = (HelpCheckBox) view.findViewById(ViewIds.T2);
        supportDeprecatedCiphersBox = (HelpCheckBox) view.findViewById(ViewIds.U2);
        animateTransitionsBox = (HelpCheckBox) view.findViewById(ViewIds.u2);
        enableQuiteFailedLoggingBox = (HelpCheckBox) view.findViewById(ViewIds.F2);

        connectTimeoutText = (EditText) view.findViewById(ViewIds.K2);
        readTimeoutText = (EditText) view.findViewById(ViewIds.N2);
        writeTimeoutText = (EditText) view.findViewById(ViewIds.O2);

        logHeadersBox = (HelpCheckBox) view.findViewById(ViewIds.M2);
        logBodyBox = (HelpCheckBox) view.findViewById(ViewIds.L2);
        userAgentText = (EditText) view.findViewById(ViewIds.V2);

        logEventsBox = (HelpCheckBox) view.findViewById(ViewIds.A2);
        logRemindersBox = (HelpCheckBox) view.findViewById(ViewIds.C2);
        logParticipantsBox = (HelpCheckBox) view.findViewById(ViewIds.B2);
        tagHolderView = (TextView) view.findViewById(ViewIds.E2);
        vendorAutostartRow = view.findViewById(ViewIds.I2);

        // Timeout fields get their click listeners in bindPreferences, not here.
        backupSettingsRow.setOnClickListener(this);
        encryptionSettingsRow.setOnClickListener(this);
        importPermissionRow.setOnClickListener(this);
        oneClickImportRow.setOnClickListener(this);
        timeZoneMappingsRow.setOnClickListener(this);
        tagHolderView.setOnClickListener(this);
        vendorAutostartRow.setOnClickListener(this);
        batteryOptimizationRow.setOnClickListener(this);

        // The vendor autostart row is always hidden here, although its click listener is still set
        // above.
        vendorAutostartRow.setVisibility(View.GONE);

        // These three rows are set once when the view is created and updated again only by their
        // own click actions; import and battery rows are handled in bindPreferences instead.
        updateOneClickRow();
        setupPlannerSpinner(view);
        updateTimeZoneRow();
    }

    @Override
    public void onCheckedChanged(CompoundButton compoundButton, boolean b) {
        if (updateCheckBox == compoundButton) {
            preferences.setUpdateCheckEnabled(b);
        } else if (skipInsertCheckBox.getCheckBox() == compoundButton) {
            preferences.setSkipInsertCheck(b);
        } else if (supportDeprecatedCiphersBox.getCheckBox() == compoundButton) {
            preferences.setSupportDeprecatedCiphers(b);
        } else if (oneClickAutoCloseBox == compoundButton) {
            preferences.setOneClickAutoClose(b);
        } else if (animateTransitionsBox.getCheckBox() == compoundButton) {
            preferences.setAnimateFragmentTransitions(b);
            // Besides storing the choice, the main activity applies it at once so transitions
            // change without a restart.
            getMainActivity().setAnimateTransitions(b);
        } else if (enableQuiteFailedLoggingBox.getCheckBox() == compoundButton) {
            preferences.setEnableQuiteFailedLogging(b);
        } else if (logHeadersBox.getCheckBox() == compoundButton) {
            preferences.setLogHeaders(b);
        } else if (logBodyBox.getCheckBox() == compoundButton) {
            preferences.setLogBody(b);
        } else if (logEventsBox.getCheckBox() == compoundButton) {
            preferences.setLogEvents(b);
        } else if (logRemindersBox.getCheckBox() == compoundButton) {
            preferences.setLogReminders(b);
        } else if (logParticipantsBox.getCheckBox() == compoundButton) {
            preferences.setLogParticipants(b);
        }
    }

    @Override
    public void onClick(View view) {
        // Debounced before dispatch so a fast double tap does not open two fragments or dialogs.
        ViewClickGuard.debounceClick(view);
        if (view == backupSettingsRow) {
            startFragment(BackupSettingsFragment.class, new Bundle(), 0, true);
        } else if (view == encryptionSettingsRow) {
            startFragment(EncryptionSettingsFragment.class, new Bundle(), 0, true);
        } else if (view == importPermissionRow) {
            // null means no permissions are missing; in that case the click does nothing.
            final String missingPermissions[] = BootUpTask.getMissingPermissions(getContext());
            if (missingPermissions != null) {
                DialogFactory.showPermissionRationale(requireContext(), missingPermissions, dialog -> requestImportPermission(missingPermissions, dialog));
            }
        } else if (view == oneClickImportRow) {
            // Clicking the row turns one-click import off and hides the row, so it cannot be
            // clicked again until the preference is set elsewhere.
            preferences.setUseOneClickImport(false);
            updateOneClickRow();
        } else if (view == timeZoneMappingsRow) {
            preferences.clearTimeZoneMappings();
            updateTimeZoneRow();
        } else if (view == connectTimeoutText) {
            // Connect timeout accepts 10 to 100 seconds; the dialog's validator allows confirming
            // only within that range.
            showTimeoutDialog(connectTimeoutText.getText().toString(), ResourceIds.d2, ResourceIds.c2, ResourceIds.b2, 10, 100, new DialogFactory.TextInputCallback() {
                @Override
                public void onConfirm(String text) {
                    connectTimeoutText.setText(text);
                    // The confirmed value has already passed the validator, so parseInt succeeds;
                    // seconds are stored as milliseconds, e.g. "45" becomes 45000.
                    preferences.setConnectTimeout(Integer.parseInt(text) * 1000);
                }

                @Override
                public void onCancel() {

                }
            });
        } else if (view == readTimeoutText) {
            // Read timeout allows a wider range, 10 to 180 seconds, than connect and write.
            showTimeoutDialog(readTimeoutText.getText().toString(), ResourceIds.E3, ResourceIds.D3, ResourceIds.C3, 10, 180, new DialogFactory.TextInputCallback() {
                @Override
                public void onConfirm(String text) {
                    readTimeoutText.setText(text);
                    preferences.setReadTimeout(Integer.parseInt(text) * 1000);
                }

                @Override
                public void onCancel() {

                }
            });
        } else if (view == writeTimeoutText) {
            // Write timeout accepts 10 to 100 seconds, like connect.
            showTimeoutDialog(writeTimeoutText.getText().toString(), ResourceIds.Z4, ResourceIds.Y4, ResourceIds.X4, 10, 100, new DialogFactory.TextInputCallback() {
                @Override
                public void onConfirm(String text) {
                    writeTimeoutText.setText(text);
                    preferences.setWriteTimeout(Integer.parseInt(text) * 1000);
                }

                @Override
                public void onCancel() {

                }
            });
        } else if (view == tagHolderView) {
            // Deletion happens only after the user confirms; the cancel action is null.
            DialogFactory.showOkCancelDialog(getContext(), getString(ResourceIds.j2), getString(ResourceIds.i2), new DialogInterface.OnClickListener() {
                @Override
                public void onClick(DialogInterface dialog, int which) {
                    new DialogTask<Void, Integer>(SettingsFragment.this, getContentView()) {
                        @Override
                        protected Integer doInBackground(Void aVoid) {
                            // Runs off the UI thread inside the task; the deleted row count is
                            // returned to onSuccess.
                            int count = new QueryBuilder(AndroidCalendar.CONTENT_URI).where(AndroidCalendar.NAME, "iCalImportExportTagHolderCalendarDontUseDontDelete").delete(BaseProvider.forResolver(getContext()));
                            LOG.info("Deleted {}, tagholders", count);
                            return count;
                        }

                        @Override
                        protected void onSuccess(Integer count) {
                            super.onSuccess(count);
                            // The view is hidden and the user is told how many calendars were
                            // removed, the count filling the message's format argument.
                            tagHolderView.setVisibility(View.GONE);
                            DialogFactory.showInfoText(SettingsFragment.this.getString(ResourceIds.d7, count), getContext());
                        }
                    }.execute();
                }
            }, null);
        } else if (view == vendorAutostartRow) {
            DialogFactory.showVendorAutostartDialog(getActivity(), false, null);
        } else if (view == batteryOptimizationRow) {
            try {
                // Opens the system prompt that asks to exempt the app package from battery
                // optimization; the row state is re-read in onResume when the user returns.
                startActivity(new Intent(
                        Settings.ACTION_REQUEST_IGNORE_BATTERY_OPTIMIZATIONS,
                        Uri.parse("package:" + "tk.beldavio.icalimportexport.generic")));
            } catch (Exception e) {
            }
        }
    }

    @Override
    public void onItemSelected(AdapterView adapterView, View view, int i, long l) {
        if (adapterView == plannerOrImportSpinner) {
            // The position is stored as-is and read back by setupPlannerSpinner as the selection
            // index.
            preferences.setPlannerOrImport(i);
        }
    }

    @Override
    public void onNothingSelected(AdapterView adapterView) {

    }

    @Override
    public void refresh() {
        super.refresh();
        // Rebinds the same way as onResume so controls reflect current preferences.
        bindPreferences();
    }

    private void updateOneClickRow() {
        setRowVisible(oneClickImportRow, preferences.useOneClickImport());
    }

    private void updateImportRowVisibility() {
        // The import row shows only while some permission is reported missing.
        final String missingPermissions[] = BootUpTask.getMissingPermissions(getContext());
        setRowVisible(importPermissionRow, missingPermissions != null);
    }

    private void updateTimeZoneRow() {
        setRowVisible(timeZoneMappingsRow, preferences.hasTimeZoneMappings());
    }

    private void requestImportPermission(String[] missingPermissions, DialogInterface dialog) {
        // Request code 201 identifies this request; with ActivityCompat and an activity, the
        // result goes to the main activity's permission callback rather than to this fragment.
        androidx.core.app.ActivityCompat.requestPermissions(getMainActivity(), missingPermissions, 201);
    }

    private void showTimeoutDialog(String text, int title, int message, int hint, final int min, final int max, DialogFactory.TextInputCallback textInputCallback) {
        // The digit-only pattern and numeric input type keep out signs and separators; the
        // validator then checks the range.
        DialogFactory.showInputDialog(getContext(), text, "[0-9]+", android.R.string.ok, title, message, hint, InputType.TYPE_CLASS_NUMBER, textInputCallback, new DialogFactory.InputValidator() {
            @Override
            public boolean isValid(String text) {
                try {
                    int value = Integer.parseInt(text);
                    // Both bounds are inclusive, e.g. with 10 to 100 "10" and "100" pass while "5"
                    // and "120" fail.
                    return value >= min && value <= max;
                } catch (NumberFormatException e) {
                    // Digit strings too large for an int throw here and are rejected instead of
                    // crashing the dialog.
                    return false;
                }
            }
        });
    }

}
