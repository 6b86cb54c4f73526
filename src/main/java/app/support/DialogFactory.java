/*
 * Builds and shows the app's AlertDialogs through static methods, each starting from createBuilder
 * so every dialog gets the same icon. Most methods set a title, a message and buttons, show the
 * dialog, and hand the user's choice back through listeners or the small callback interfaces
 * declared here. Several methods replace a button's click handler after show(), so a press can
 * validate input or run an action without closing the dialog. Message text usually passes through
 * formatMessage for optional HTML, and linkifyMessage runs after show() because the message view
 * exists only then. showCalendarPicker is the one blocking call: it waits on a latch until its
 * dialog, shown on the UI thread, is dismissed.
 */
package app.support;

import android.accounts.Account;
import android.app.Activity;
import android.app.Dialog;
import android.content.ComponentName;
import android.content.ContentResolver;
import android.content.Context;
import android.content.DialogInterface;
import android.content.DialogInterface.OnClickListener;
import android.content.DialogInterface.OnMultiChoiceClickListener;
import android.content.Intent;
import android.content.res.Resources;
import android.os.Bundle;
import android.text.InputType;
import android.text.SpannableStringBuilder;
import android.text.Spanned;
import android.text.TextUtils;
import android.text.method.LinkMovementMethod;
import android.util.Log;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.CheckBox;
import android.widget.Checkable;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.RatingBar;
import android.widget.TextView;

import androidx.appcompat.app.AlertDialog;
import androidx.appcompat.widget.AppCompatTextView;

import com.google.android.material.snackbar.Snackbar;
import com.google.common.base.Joiner;

import java.math.BigInteger;
import java.nio.charset.Charset;
import java.security.cert.X509Certificate;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.HashSet;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.concurrent.CountDownLatch;

import javax.net.ssl.SSLHandshakeException;

import app.ui.adapters.CalendarListAdapter;
import app.ui.adapters.DialogItemAdapter;
import app.ui.adapters.FavoriteAdapter;
import app.ui.adapters.ProviderListAdapter;
import app.ui2.AppConstants;
import app.ui2.BaseActivity;
import app.backup.SettingsTransfer;
import navigation.FragmentStackBuilder;
import app.resources.ColorIds;
import app.resources.DrawableIds;
import app.res.ids.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import settings.SettingsFragment;
import ui.adapters.ListBackedAdapter;
import intents.AppSettingsIntents;
import util.KeyboardUtils;

import tk.beldavio.android.deprecatedutils.views.SectionListView;
import tk.beldavio.android.utils.UIUserInteraction;
import tk.beldavio.ical.MainActivity;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.exceptions.ExceptionToString;
import tk.beldavio.ical.exceptions.NoCalendarPermission;
import tk.beldavio.ical.fragments.view.EventDisplayFragment;
import tk.beldavio.ical.licensing.AppType;
import tk.beldavio.ical.licensing.License;
import tk.beldavio.ical.licensing.LicenseController;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.WlanItem;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.tools.dialog.FileChooseDialog;
import tk.beldavio.ical.tools.dialog.FileEntry;
import tk.beldavio.ical.views.CalendarView;
import tk.beldavio.ical.views.DataSourceView;
import tk.beldavio.ical.views.HelpCheckBox;
import tk.beldavio.ical.views.PasswordView;

/**
 * Holds only static members. Because the class is abstract it cannot be instantiated, so every
 * entry point is a static call.
 */
public abstract class DialogFactory {

    /**
     * Logger under a fixed name string rather than the class. The anonymous listeners below reach
     * it through getLogger().
     */
    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("example.ical.tools.DialogFactory");

    /**
     * Only the positive button runs listener. The negative button has no listener and just closes
     * the dialog.
     */
    public static void showConfirmDialog(final Context context, final OnClickListener listener) {
        createBuilder(context)
                .setTitle(ResourceIds.G3).setMessage(
                ResourceIds.F3).setPositiveButton(
                ResourceIds.Gc, listener).setNegativeButton(
                ResourceIds.c8,
                null).create().show();
    }

    public static void showTrialDialog(final Context context, final License lastLicense, final BaseActivity.PremiumClickListener premiumClickListener) {
        final String message;
        // A null license and a license outside its trial both get the generic text. Only a license
        // still in trial gets ResourceIds.u, with its trial end formatted by
        // AppConstants.dateTimeFormat.
        if ((lastLicense != null) && lastLicense.inTrial()) {
            message = context.getString(ResourceIds.u,
                    AppConstants.dateTimeFormat.format(lastLicense.getTrialEnd()));
        } else {
            message = context.getString(ResourceIds.t);
        }


        // The negative button runs premiumClickListener, so that type must be a
        // DialogInterface.OnClickListener to be accepted here. OK only closes the dialog.
        DialogFactory.createBuilder(context)
                .setMessage(message).setTitle(ResourceIds.v)
                .setPositiveButton(android.R.string.ok, null).setNegativeButton(ResourceIds.t2,
                premiumClickListener).show();
    }

    public static void showCertificateDialog(final Context context, final X509Certificate cert, final UIUserInteraction.ResultHolder resultHolder) {
        // The dialog cannot be cancelled, so the user has to press one of the two buttons. Each
        // button closes the dialog, which means resultHolder receives exactly one result: PERSIST
        // from the neutral button or REJECT from the negative one.
        DialogFactory.createBuilder(context).setTitle(ResourceIds.N1)
                .setMessage(
                        HtmlUtils.fromHtml(context.getString(ResourceIds.L1)
                                        + formatCertificate(context, cert))).setNeutralButton(
                        ResourceIds.M1,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                resultHolder.setResult(UIUserInteraction.RESULT.PERSIST);
                            }
                        }).setCancelable(false).setNegativeButton(
                        ResourceIds.K1,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                resultHolder.setResult(UIUserInteraction.RESULT.REJECT);
                            }
                        }).create().show();
    }

    public static void showAboutDialog(final Context context, final OnClickListener defaultClickListener,
                                       final OnClickListener acceptClickListener) {
        // The dialog is not cancelable, so it closes only through accept or the default button.
        // acceptClickListener must be non-null because it is called unconditionally.
        final AlertDialog.Builder builder = createBuilder(context).setTitle(
                        ResourceIds.l2).setMessage(
                        formatMessage(context.getString(ResourceIds.k2)));

        builder.setPositiveButton(ResourceIds.h1,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Acceptance is stored before acceptClickListener runs, so the listener
                        // already sees the updated preference.
                        PreferencesGen.getInstance(context).setAboutAccepted();
                        acceptClickListener.onClick(dialog, which);
                    }
                });
        builder.setNegativeButton(ResourceIds.j1, defaultClickListener);
        builder.setCancelable(false);

        final Dialog dialog = builder.create();
        dialog.show();
        // Runs after show(): the message TextView is found only once the dialog's content has been
        // installed.
        linkifyMessage(dialog);
    }

    /**
     * Returns null and shows nothing when the device has neither vendor autostart screen, or when
     * an on-demand call finds the prompt switched off in preferences. If both vendor checks pass,
     * the first one wins. Otherwise the dialog is shown and returned, and dismissing it in any way
     * calls acceptClickListener.
     */
    public static Dialog showVendorAutostartDialog(final Activity activity, final boolean onDemand, final DialogInterface.OnDismissListener acceptClickListener) {

        final Preferences preferences = PreferencesGen.getInstance(activity);
        final boolean isXiaomi = DeviceInfo.hasXiaomiAutoStartActivity(activity);
        final boolean autostartAvailable = isXiaomi || DeviceInfo.hasHuaweiProtectActivity(activity);
        // True only for on-demand calls after the user has turned the prompt off. For example,
        // onDemand=true with isShowVendorSpecificDialog()=false returns null, while onDemand=false
        // never blocks the dialog here.
        final boolean shouldShowVendorDialog = onDemand && !preferences.isShowVendorSpecificDialog();
        if (!autostartAvailable || shouldShowVendorDialog) {
            return null;
        }

        final String title;
        String message;
        // Explicit component intent aimed at the vendor's own settings screen. If that activity is
        // missing or not exported, startActivity throws, and the click handler below catches it.
        final Intent intent = new Intent();
        if (isXiaomi) {
            title = activity.getString(ResourceIds.b5);
            message = activity.getString(ResourceIds.a5);
            intent.setComponent(new ComponentName("com.miui.securitycenter", "com.miui.permcenter.autostart.AutoStartManagementActivity"));
        } else
        {
            title = activity.getString(ResourceIds.a3);
            message = activity.getString(ResourceIds.Z2);
            intent.setComponent(new ComponentName("com.huawei.systemmanager",
                    "com.huawei.systemmanager.optimize.process.ProtectActivity"));
        }
        // On-demand calls append the extra ResourceIds.Q4 text before the whole message is parsed
        // as HTML.
        if (onDemand) {
            message += activity.getString(ResourceIds.Q4);
        }

        final AlertDialog.Builder builder = createBuilder(activity)
                .setTitle(title)
                .setMessage(HtmlUtils.fromHtml(message)).setPositiveButton(
                        ResourceIds.R4,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                getLogger().info("Opening {} premission screen…", isXiaomi ? "xiaomi" : "huawei");
                                // Opening the screen from an on-demand prompt also turns the
                                // prompt off, so later on-demand calls return null.
                                if (onDemand) {
                                    preferences.setShowVendorSpecificDialog(false);
                                }
                                // Any exception from startActivity is logged and shown through
                                // showExceptionDialog, so a vendor screen that cannot be opened
                                // does not crash the caller.
                                try {
                                    activity.startActivity(intent);
                                } catch (Exception e) {
                                    getLogger().error("Failed to open {} autostart dialog…", isXiaomi ? "xiaomi" : "huawei", e);
                                    DialogFactory.showExceptionDialog(activity, e);
                                }
                            }

                        }).setNegativeButton(ResourceIds.O0,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                getLogger().info("Cancelling {} permission dialog…", isXiaomi ? "xiaomi" : "huawei");
                            }

                        });
        // The neutral button exists only for on-demand prompts. It turns further on-demand prompts
        // off without opening the vendor screen.
        if (onDemand) {
            builder.setNeutralButton(
                    ResourceIds.P4,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            getLogger().info("Disabling {} ondemand permission dialog…", isXiaomi ? "xiaomi" : "huawei");
                            preferences.setShowVendorSpecificDialog(false);
                        }
                    });
        }

        // builder.show() both creates and shows the dialog. The dismiss listener attached
        // afterwards still fires for button presses, back and outside touches.
        final Dialog dialog = builder.show();
        dialog.setOnDismissListener(acceptClickListener);
        return dialog;

    }

    public static void showCharsetPicker(final Context context, final CharsetCallback callback) {
        // Charset.availableCharsets() returns a sorted map, so the names appear in alphabetical
        // order after the leading default entry.
        final Set<String> charsetList = Charset.availableCharsets().keySet();
        final List<CharSequence> charSequences = new ArrayList<>();
        charSequences.add(context.getString(ResourceIds.Rb));
        charSequences.addAll(charsetList);
        // The array is final so the click listener can index into it. Index 0 is the default
        // entry, so the charset names start at index 1. For example, which=3 reports the third
        // charset name.
        final CharSequence[] choices = charSequences.toArray(new CharSequence[charSequences.size()]);

        // Picking a row sends the callback either a charset name or null. The button labelled
        // cancel only closes the dialog and never calls the callback.
        DialogFactory.createBuilder(context)
                .setItems(choices,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // The first entry stands for the default charset
                                if (which > 0) {
                                    callback.onResult(choices[which].toString());
                                } else {
                                    callback.onResult(null);
                                }
                            }
                        }).setTitle(ResourceIds.Sb).setPositiveButton(
                android.R.string.cancel, null).show();
    }

    public static void showPasswordDialog(final Context context, final PasswordCallback callback) {
        // Inflated with a null parent because AlertDialog hosts the view itself through setView.
        View content = LayoutInflater.from(context).inflate(LayoutIds.l, null);
        final PasswordView passwordView = content.findViewById(ViewIds.N);
        final TextView explanationText = (TextView) content.findViewById(ViewIds.M);
        explanationText.setText(HtmlUtils.fromHtml(context.getString(ResourceIds.A2)));

        final AlertDialog dialog = DialogFactory.createBuilder(context)
                .setTitle(ResourceIds.D2).setView(
                        content).setPositiveButton(
                        android.R.string.ok,
                        null).setNegativeButton(
                        android.R.string.cancel,
                        null).create();

        dialog.show();
        // The positive handler is replaced after show(), since getButton returns a button only by
        // then. Without this, the button would close the dialog even when validation fails. The
        // password reaches the callback only when passwordView.validate() passes; cancel closes
        // without a callback.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE)
                .setOnClickListener(
                        new View.OnClickListener() {

                            @Override
                            public void onClick(final View v) {
                                if (passwordView.validate()) {
                                    callback.onResult(passwordView.getPassword());
                                    dialog.dismiss();
                                }
                            }

                        });
    }

    /**
     * Shows the error text and stack trace in a custom view. The negative button opens
     * showFailureDialog, the neutral button is cancel or a caller-supplied action, and the
     * positive button appears only when there is a follow-up action. The dialog cannot be
     * cancelled, and listener, which may be null, runs on dismiss.
     */
    public static void showErrorDialog(final Activity activity, final Exception exception,
                                       final DialogInterface.OnDismissListener listener, final String positiveButtonText,
                                       final DialogInterface.OnClickListener callback) {

        final String errorMessage = ExceptionToString.getErrorMessage(exception, activity);
        final AlertDialog.Builder builder = DialogFactory.createBuilder(activity).setTitle(
                ResourceIds.F2)
                .setNeutralButton(
                        android.R.string.cancel,
                        null).setCancelable(false).setNegativeButton(
                        ResourceIds.E2,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // LogReportListener becomes the failure dialog's clear-data button
                                // handler, with no dismiss listener, so the report runs from that
                                // second dialog's positive button.
                                showFailureDialog(activity,
                                        new LogReportListener(activity, "Error", exception), null);
                            }
                        });

        // The builder keeps a single neutral button, so a given positiveButtonText replaces the
        // cancel button set above and runs callback instead.
        if (positiveButtonText != null) {
            builder.setNeutralButton(positiveButtonText, callback);
        }
        // A handshake failure while the deprecated-cipher preference is off gets a settings
        // shortcut. In that case the exception's own open intent is never looked up.
        final boolean deprecatedCipherError = ExceptionToString.instanceOf(exception, SSLHandshakeException.class)
                && !PreferencesGen.getInstance(activity).isSupportDeprecatedCiphers();
        final Intent openIntent;
        if (!deprecatedCipherError) {
            openIntent = ExceptionToString.openIntent(activity, exception);
        } else {
            openIntent = null;
        }
        // Example: an SSLHandshakeException with the preference off gets a positive button that
        // leads to the settings screen. Any other error gets that button only when
        // ExceptionToString.openIntent returns non-null.
        if (deprecatedCipherError || (openIntent != null)) {
            builder.setPositiveButton(ResourceIds.N2,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            if (deprecatedCipherError) {
                                // Inside MainActivity the settings fragment is started in place.
                                // Any other activity launches StartActivity with a fragment stack
                                // written into the intent.
                                if (activity instanceof MainActivity) {
                                    ((MainActivity) activity).startFragmentNow(
                                            SettingsFragment.class,
                                            new Bundle(), 0, true);
                                } else {
                                    final Intent newIntent = new Intent(activity, StartActivity.class);
                                    new FragmentStackBuilder().addFragment(SettingsFragment.class).writeToIntent(newIntent);
                                    activity.startActivity(newIntent);
                                }
                            } else {
                                activity.startActivity(openIntent);
                            }
                        }
                    });
        }
        final View errorMessageView = LayoutInflater.from(activity).inflate(LayoutIds.m, null);
        final TextView textView = errorMessageView.findViewById(ViewIds.P);
        final TextView stackTraceView = errorMessageView.findViewById(ViewIds.O);
        // The error text may contain HTML and gets clickable links. The stack trace is set as
        // plain text.
        textView.setText(formatMessage(errorMessage));
        stackTraceView.setText(Log.getStackTraceString(exception));
        enableLinks(textView);

        builder.setView(errorMessageView);
        final Dialog dialog = builder.create();
        // Set on the created dialog before show() so that every dismissal path reaches listener.
        dialog.setOnDismissListener(listener);
        dialog.show();
    }

    public static void showErrorRetryDialog(final Activity activity, final OnClickListener retryListener) {
        // The dialog is not cancelable. The negative button runs retryListener, and the positive
        // button is rewired after show().
        final AlertDialog dialog = createBuilder(activity)
                .setTitle(ResourceIds.L)
                .setMessage(ResourceIds.K)
                .setPositiveButton(ResourceIds.E2, null)
                .setNegativeButton(ResourceIds.J, retryListener)
                .setCancelable(false)
                .create();
        dialog.show();
        final OnClickListener reportClickListener = new LogReportListener(activity, "Error");
        // The replacement handler sends the report without dismissing, so the user can still press
        // retry afterwards. The listener is called with the dialog and which=0.
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                reportClickListener.onClick(dialog, 0);
            }
        });
    }

    public static void showMessage(final Context context, final String message
    ) {
        // The message is set as-is, with no HTML parsing or link handling.
        DialogFactory.createBuilder(context)
                .setTitle(ResourceIds.F2)
                .setMessage(message)
                .setPositiveButton(
                        android.R.string.ok,
                        null).show();
    }

    /**
     * Rows come from listAdapter with no click listener. The shown dialog is returned so the
     * caller can keep or dismiss it.
     */
    public static Dialog showListDialog(final Context context, ListBackedAdapter listAdapter) {
        Dialog d = createBuilder(context)
                .setTitle(ResourceIds.G2)
                .setAdapter(listAdapter, null)
                .setNeutralButton(android.R.string.ok,
                        null).create();
        d.show();
        return d;
    }

    public static void showMultiChoiceDialog(final Context context, final EventDisplayFragment.StatusFilter[] passedStates, final boolean[] oldStates, final boolean[] newStates, final DialogInterface.OnClickListener okClick) {
        // oldStates sets the initial checks and must be as long as passedStates. passedStates is
        // passed as the item array, so StatusFilter must be a CharSequence.
        DialogFactory.createBuilder(context).setMultiChoiceItems(passedStates,
                oldStates,
                new DialogInterface.OnMultiChoiceClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which, final boolean isChecked) {
                        // Each toggle is written into newStates by index straight away, even if
                        // the dialog is later closed with the negative button. Only okClick
                        // signals that the choices were accepted.
                        newStates[which] = isChecked;
                    }
                }).setTitle(ResourceIds.T2).setPositiveButton(
                ResourceIds.R2,
                okClick).setNegativeButton(
                ResourceIds.S2, null).show();
    }

    public static void showStartupErrorDialog(final Activity activity, final Throwable throwable, final DialogInterface.OnDismissListener listener) {
        // The error text is put into an HTML template. The neutral button only closes, and the
        // negative button reports with the throwable attached. The dialog cannot be cancelled.
        final AlertDialog.Builder dialogBuilder = DialogFactory.createBuilder(activity)
                .setTitle(ResourceIds.O2)
                .setMessage(HtmlUtils.fromHtml(activity.getString(ResourceIds.L2,
                        ExceptionToString.getErrorMessage(throwable, activity))))
                .setNeutralButton(ResourceIds.K2,
                        null).setCancelable(false).setNegativeButton(
                        ResourceIds.M2,
                        new LogReportListener(activity, "App won't start up", throwable)
                );
        if (throwable instanceof SecurityException) {
            final String message = throwable.getMessage();
            // The settings shortcut is added only for calendar provider permission failures. For
            // example, a SecurityException whose message contains "CalendarProvider" gets the
            // button, while one with a null or empty message does not.
            if (!TextUtils.isEmpty(message) && message.contains("CalendarProvider")) {
                dialogBuilder.setPositiveButton(ResourceIds.N2, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        AppSettingsIntents.openAppSettings(activity);
                    }
                });
            }
        } else if (throwable instanceof NoCalendarPermission) {
            dialogBuilder.setPositiveButton(ResourceIds.N2, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    AppSettingsIntents.openAppSettings(activity);
                }
            });

        }
        final Dialog dialog = dialogBuilder
                .create();
        dialog.setOnDismissListener(listener);
        dialog.show();
    }

    public static Dialog showSelectionDialog(final Context context, final List items,
                                             final FavoriteAdapter.FavoriteActionListener escalationResponseListener) {
        // The ListView is built in code with a top padding taken from a dimension resource.
        // Nothing here dismisses the dialog when a row is used, so the caller gets it back to
        // dismiss it.
        final ListView list = new ListView(context);
        list.setPadding(0, context.getResources().getDimensionPixelSize(ColorIds.c), 0, 0);
        list.setAdapter(new FavoriteAdapter(items, escalationResponseListener, true));
        final Dialog d = createBuilder(context).setView(list)
                .setTitle(ResourceIds.c0)
                .setNegativeButton(android.R.string.cancel,
                        null).create();

        d.show();
        return d;
    }

    public static void showNonEmptyInput(final Context context, final String oldText, final TextInputCallback callback) {
        // String.matches needs the whole text to match ".+", so any non-empty single-line text
        // passes. An empty string fails, and so does text containing a line break, because '.'
        // does not match line terminators.
        showSimpleInputDialog(context, oldText, ".+",
                ResourceIds.e3, ResourceIds.P2, ResourceIds.d3, ResourceIds.c3, callback);
    }

    public static void showAlphanumericInput(final Context context, final String oldText, final TextInputCallback callback) {
        // Only ASCII letters, digits, '_' and '-' pass. For example, "my-name_1" is accepted and
        // "a b" is rejected because of the space.
        showSimpleInputDialog(context, oldText, "[a-zA-Z0-9_-]+",
                ResourceIds.W2, ResourceIds.X2, ResourceIds.V2, ResourceIds.U2, callback);
    }

    /**
     * These parameters are passed on by position: warningText becomes showInputDialog's title and
     * hintText becomes its error text, while hint stays the hint.
     */
    public static void showSimpleInputDialog(final Context context, final String oldText, final String matchPattern, final int positiveButtonText, final int warningText,
                                             final int hint, final int hintText, final TextInputCallback callback) {
        // An inputType of 0 keeps the input type defined in the layout.
        showInputDialogWithType(context, oldText, matchPattern, positiveButtonText, warningText, hint, hintText, 0, callback);
    }

    public static void showInputDialogWithType(final Context context, final String oldText, final String matchPattern, final int positiveButtonText, final int warningText,
                                               final int hint, final int hintText, final int inputType, final TextInputCallback callback) {

        // No validator is passed, so only the pattern is checked.
        showInputDialog(context, oldText, matchPattern, positiveButtonText, warningText, hint, hintText, inputType, callback, null);
    }

    /**
     * An extra check that runs after the pattern has matched. A rejection counts only when the
     * dialog was given a non-zero error text.
     */
    public interface InputValidator {
        boolean isValid(String text);
    }

    /**
     * onConfirm receives text that passed validation, before the keyboard is hidden and the dialog
     * dismissed. onCancel runs only from the cancel button.
     */
    public interface TextInputCallback {
        void onConfirm(String text);

        void onCancel();

    }

    public static void showInfoText(final String info, final Context context
    ) {
        showInfoDialog(info, context, null);
    }

    public static void showInfoDialog(final String info, final Context context, final DialogInterface.OnDismissListener onDismissListener) {
        // The title is the literal "Info". The message goes through formatMessage, so it is parsed
        // as HTML only when it contains '<'.
        Dialog d = DialogFactory.createBuilder(context)
                .setTitle("Info")
                .setMessage(formatMessage(info))
                .setNeutralButton(android.R.string.ok,
                        null).create();
        // Without a listener the dialog keeps its default dismiss behaviour.
        if (onDismissListener != null) {
            d.setOnDismissListener(onDismissListener);
        }
        d.show();
        // Links become clickable only after show(), once the message view exists.
        linkifyMessage(d);
    }


    public static void showInfoResource(final int info, final Context context
    ) {
        // Resolves the resource id to a string; an unknown id makes getString throw
        // Resources.NotFoundException.
        showInfoDialog(context.getString(info), context, null);

    }


    public static void showSectionListDialog(final Context context, final List<FileEntry> items, final FileChooseDialog.ChooseCallback onFileChosen) {
        // The dialog is shown first and the SectionListView is filled afterwards. A click hands
        // the picked FileEntry to onFileChosen and then dismisses.
        View view = LayoutInflater.from(context).inflate(LayoutIds.o, null);
        final SectionListView listView = (SectionListView) view.findViewById(ViewIds.T);
        final AlertDialog dialog = createBuilder(context).setTitle(ResourceIds.Q2)
                .setView(view)
                .setNeutralButton(android.R.string.cancel, null).create();

        dialog.show();
        final DialogItemAdapter adapter = new DialogItemAdapter(items, false, false);
        // The pinned header is inflated with the list as its parent for layout parameters but is
        // not attached; the list itself places it.
        listView.setPinnedHeaderView(LayoutInflater.from(context).inflate(LayoutIds.i0, listView, false));
        // The layout's empty view takes the list's place when items is empty.
        listView.setEmptyView(view.findViewById(ViewIds.S));
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The adapter built from items returns FileEntry objects, so the cast holds. The
                // callback runs before the dialog closes.
                onFileChosen.onFileChosen((FileEntry) parent.getAdapter().getItem(position));
                dialog.dismiss();
            }

        });
    }

    public static Dialog showCustomDialog(final Context context, final int titleId, final int messageId,
                                          final int positiveButtonId, final int negativeButtonId, final OnClickListener onClickOk,
                                          final OnClickListener onClickCancel) {
        // All four ids are turned into strings first, so each one must be a valid string resource.
        return createCustomDialog(context, context.getString(titleId), context.getString(messageId),
                context.getString(positiveButtonId), context.getString(negativeButtonId), onClickOk, onClickCancel);
    }

    public static Dialog showOkCancelDialogById(final Context context, final int titleId, final int messageId,
                                                final OnClickListener onClickOk, final OnClickListener onClickCancel) {
        // Resolves the title and message ids, then uses the standard OK (ResourceIds.Gc) and
        // cancel labels.
        return showOkCancelDialog(context, context.getString(titleId), context.getString(messageId), onClickOk,
                onClickCancel);
    }

    public static Dialog showOkCancelDialog(final Context context, final CharSequence title, final String message, final OnClickListener onClickOk,
                                            final OnClickListener onClickCancel) {
        return createCustomDialog(context, title, message, context.getString(ResourceIds.Gc), context.getString(android.R.string.cancel),
                onClickOk, onClickCancel);
    }

    public static Dialog createCustomDialog(final Context context, final CharSequence title, final String message,
                                            final String positiveButtonText, final String negativeButtonText, final OnClickListener onClickOk,
                                            final OnClickListener onClickCancel) {
        // builder.show() returns the shown AlertDialog, so the message view already exists when
        // linkifyMessage runs. That dialog is what gets returned.
        final AlertDialog w = createBuilder(context).setTitle(title)
                .setMessage(formatMessage(message))
                .setPositiveButton(positiveButtonText, onClickOk)
                .setNegativeButton(negativeButtonText,
                        onClickCancel).show();
        linkifyMessage(w);
        return w;
    }

    public static void showConfirmWithMessage(final Context context, final String text, final OnClickListener listener,
                                              final OnClickListener cancelListener) {
        // text fills the placeholder in ResourceIds.e2. Cancel runs cancelListener, which may be
        // null.
        createBuilder(context).setTitle(ResourceIds.g2).setMessage(
                        context.getString(ResourceIds.e2,
                                text)).setPositiveButton(
                        ResourceIds.f2,
                        listener).setNegativeButton(android.R.string.cancel, cancelListener).show();
    }

    public static void showSyncSummary(final Account account, final Context context, final List<String> pushCalendars,
                                       final List<String> importCalendars, final List<String> taskList,
                                       final boolean failedOnly, final DialogInterface.OnDismissListener listener) {
        // Collects HTML sections for the pushed and imported calendars. When both lists are null
        // or empty, no dialog is shown and listener.onDismiss(null) runs at once, so the listener
        // must be non-null and accept a null dialog.
        final StringBuilder summary = new StringBuilder();
        if ((pushCalendars != null) && (pushCalendars.size() > 0)) {
            // Example: pushCalendars ["Work", "Home"] fills ResourceIds.h with "Work, Home".
            summary.append(context.getString(ResourceIds.h,
                    Joiner.on(", ").join(pushCalendars)));

        }
        if ((importCalendars != null) && (importCalendars.size() > 0)) {
            summary.append(context.getString(ResourceIds.i,
                    Joiner.on(", ").join(importCalendars)));
        }
        if (summary.length() == 0) {
            listener.onDismiss(null);
            return;
        }
        // The extra push note is added only after the empty check, so it can never make an
        // otherwise empty summary show a dialog.
        if ((pushCalendars != null) && (pushCalendars.size() > 0)) {
            summary.append(context.getString(ResourceIds.j));
        }

        final AlertDialog.Builder builder = createBuilder(context).setTitle(
                        ResourceIds.k).setMessage(
                        HtmlUtils.fromHtml(summary.toString()));

        // The force-sync button is offered only when calendars were pushed and the summary is not
        // limited to failures.
        if ((pushCalendars != null) && (pushCalendars.size() > 0) && !failedOnly) {
            builder.setNegativeButton(
                    ResourceIds.e,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            // Starts a forced job for this account when the button is pressed,
                            // without waiting for the normal schedule.
                            JobService.startForced("CaldavDialogSync", context,
                                    JobService.createWhoForAccount(context, account), true);
                        }

                    });
        }

        final Dialog dialog = builder.setPositiveButton(
                        android.R.string.ok,
                        null).create();
        // Attached after create(), so OK, the sync button, back and outside touches all end in
        // listener.
        dialog.setOnDismissListener(listener);
        dialog.show();

    }

    /**
     * result is null when the default entry was picked, otherwise a name from
     * Charset.availableCharsets().
     */
    public interface CharsetCallback {
        void onResult(String result);
    }

    /**
     * In showPasswordDialog, result is the text of a PasswordView that passed validate().
     */
    public interface PasswordCallback {
        void onResult(String result);
    }

    public interface WlanItemCallback {
        void onSelected(WlanItem item);
    }

    public static void showThreeButtonDialog(final Context context, final OnClickListener leftId, final OnClickListener right,
                                             final OnClickListener cancel) {
        // leftId runs on the positive button and cancel on the negative button.
        DialogFactory.createBuilder(context).setTitle(ResourceIds.B3).setMessage(
                        HtmlUtils.fromHtml(context.getString(ResourceIds.x3))).setPositiveButton(ResourceIds.A3, leftId)
                .setNeutralButton(android.R.string.ok, null).setNeutralButton(
                        ResourceIds.z3, right).setNegativeButton(
                        ResourceIds.y3, cancel)

                .create().show();
    }

    /**
     * Same flow as showCertificateDialog: not cancelable, neutral stores PERSIST and negative
     * stores REJECT. The message here names hostname, and the neutral button uses the
     * ResourceIds.Gc label.
     */
    public static void showCertificateDialogForHost(final Context context, final String hostname, final X509Certificate cert,
                                                    final UIUserInteraction.ResultHolder resultHolder) {
        DialogFactory.createBuilder(context).setTitle(ResourceIds.N1)
                .setMessage(
                        HtmlUtils.fromHtml(context.getString(ResourceIds.Y2, hostname)
                                + DialogFactory.formatCertificate(context, cert))).setNeutralButton(
                        ResourceIds.Gc,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                resultHolder.setResult(UIUserInteraction.RESULT.PERSIST);
                            }
                        }).setCancelable(false).setNegativeButton(
                        ResourceIds.K1,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                resultHolder.setResult(UIUserInteraction.RESULT.REJECT);
                            }
                        }).create().show();
    }

    private static String formatCertificate(final Context context, final X509Certificate cert) {
        // Fills ResourceIds.P0 with version, hex serial, subject, issuer, validity bounds,
        // algorithm name and hex signature. For example, serial 255 prints as "ff". The signature
        // bytes are read as a signed BigInteger, so bytes {0xFF, 0x01} print as "-ff" and leading
        // zero bytes drop out.
        return context.getString(ResourceIds.P0,
                cert.getVersion(), cert.getSerialNumber().toString(16),
                cert.getSubjectDN(), cert.getIssuerDN(),
                cert.getNotBefore(), cert.getNotAfter(),
                cert.getSigAlgName(), new BigInteger(cert.getSignature()).toString(16));
    }

    /**
     * The pattern and validator apply only when error is non-zero; with error 0, any text is
     * confirmed. The dialog can be cancelled, but only the cancel button calls callback.onCancel.
     */
    public static void showInputDialog(final Context context, final String defaultText, final String pattern,
                                       final int positiveButtonResId, final int titleResId, final int hint, final int error, final int inputType,
                                       final TextInputCallback callback, final InputValidator validator) {
        final View view = LayoutInflater.from(context).inflate(LayoutIds.p, null);
        final EditText input = view.findViewById(ViewIds.X);
        // Existing text is prefilled with the caret at its end. A null or empty default leaves the
        // field as the layout has it.
        if (!TextUtils.isEmpty(defaultText)) {
            input.setText(defaultText);
            input.setSelection(defaultText.length());
        }
        // Zero means no override for the input type, hint or title. For the title, 0 falls back to
        // ResourceIds.P2.
        if (inputType != 0) {
            input.setInputType(inputType);
        }
        if (hint != 0) {
            input.setHint(hint);
        }

        final int resId = titleResId == 0 ? ResourceIds.P2 : titleResId;
        // The positive button starts with no listener and is rewired after show(), so a failed
        // check can keep the dialog open.
        final AlertDialog dialog = DialogFactory.createBuilder(context).setTitle(resId).setView(view)
                .setPositiveButton(positiveButtonResId, null).setNegativeButton(
                        android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // Cancelling hides the keyboard before notifying the callback.
                                // Closing the dialog by back or an outside touch does not call
                                // onCancel.
                                KeyboardUtils.hideKeyboard(input);
                                callback.onCancel();
                            }

                        }).setCancelable(true).create();

        dialog.show();
        dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The pattern and the validator are only enforced when an error text is given
                        if (((error != 0) && !input.getText().toString().matches(pattern))) {
                            input.setError(input.getContext().getString(error));
                        } else {
                            final String text = input.getText().toString();
                            // The validator is asked only after the pattern passes, and a
                            // rejection counts only when there is error text. With a validator but
                            // error 0, anything is confirmed.
                            if ((validator != null) && !validator.isValid(text) && (error != 0)) {
                                input.setError(input.getContext().getString(error));
                                return;
                            }
                            // The callback runs while the dialog is still showing; then the
                            // keyboard is hidden and the dialog dismissed.
                            callback.onConfirm(text);
                            KeyboardUtils.hideKeyboard(input);
                            dialog.dismiss();
                        }
                    }

                });
        // Asks for the keyboard right after show(), so the field is ready for typing.
        KeyboardUtils.showKeyboard(input);
    }

    /**
     * Null or empty input becomes "". Text is parsed as HTML only when it contains '<'. For
     * example, "a &amp; b" without a tag is shown literally, while "<b>a</b>" is rendered bold.
     */
    private static CharSequence formatMessage(final String message) {
        CharSequence messageText = message;
        if (TextUtils.isEmpty(message)) {
            messageText = "";
        } else if (message.contains("<")) {
            messageText = HtmlUtils.fromHtml(message);
        }
        return messageText;
    }

    /**
     * Does nothing for a null dialog or for a dialog without a TextView message view, such as one
     * built only from a custom view.
     */
    private static void linkifyMessage(final Dialog dialog) {
        if (dialog == null) {
            return;
        }
        final View messageView = dialog.findViewById(android.R.id.message);
        if ((messageView != null) && (messageView instanceof TextView)) {
            enableLinks((TextView) messageView);
        }
    }

    public static void showLicenseDialog(final Activity activity, final LicenseController.LICENSE licenseState,
                                         final DialogInterface.OnDismissListener listener) {
        // The message depends on the license state: each error state gets its own HTML text, and
        // every other state gets ResourceIds.l7 without HTML parsing.
        final AlertDialog.Builder builder = DialogFactory.createBuilder(activity).setTitle(
                ResourceIds.j7);


        if (licenseState == LicenseController.LICENSE.PREMIUM_LICENSE_ERROR) {
            builder.setMessage(HtmlUtils.fromHtml(activity.getString(ResourceIds.i7)));
        } else if (licenseState == LicenseController.LICENSE.FREE_LICENSE_ERROR) {
            builder.setMessage(HtmlUtils.fromHtml(activity.getString(ResourceIds.k7)));
        } else {
            builder.setMessage(ResourceIds.l7);
        }

        builder.setCancelable(true);
        // OK only closes. The positive button sends a report labelled "License".
        builder.setNegativeButton(android.R.string.ok, null).setPositiveButton(
                ResourceIds.E2,
                new LogReportListener(activity, "License"));

        final Dialog dialog = builder.create();
        // A null listener leaves the default dismiss behaviour.
        if (listener != null) {
            dialog.setOnDismissListener(listener);
        }

        dialog.show();
    }

    public static void showStatusInfo(final Context context) {
        // The message is HTML, and links become clickable after show().
        final Dialog d = createBuilder(context).setTitle(ResourceIds.g3).setMessage(
                        HtmlUtils.fromHtml(context.getString(ResourceIds.f3)))
                .setNeutralButton(android.R.string.ok, null)
                .create();

        d.show();
        linkifyMessage(d);

    }

    public static void showPrivacyDialog(final Context context) {
        // The message passes through formatMessage, and links are enabled once the dialog is
        // shown.
        final AlertDialog.Builder dialog = createBuilder(context).setTitle(
                        ResourceIds.k1)
                .setMessage(formatMessage(context.getString(ResourceIds.i1)))
                .setPositiveButton(android.R.string.ok, null);
        dialog.setCancelable(true);

        final Dialog d = dialog.create();
        d.show();
        linkifyMessage(d);
    }

    public static void showSyncDialog(final Context context, final OnClickListener onClickListener,
                                      final OnClickListener cancel) {
        // onClickListener runs on the positive button and cancel on the negative one; either may
        // be null.
        DialogFactory.createBuilder(context).setTitle(
                        ResourceIds.z2).setMessage(
                        ResourceIds.u5).setPositiveButton(
                        ResourceIds.y2,
                        onClickListener).setNegativeButton(android.R.string.cancel, cancel).show();

    }

    public static void showDeleteCalendarDialog(final Context context, final AndroidCalendar entry,
                                                final OnClickListener onClickListener, final OnClickListener onConfig) {
        // The calendar's display name fills ResourceIds.o1. Positive runs onClickListener, neutral
        // runs onConfig, and negative only closes.
        DialogFactory.createBuilder(context).setTitle(
                        ResourceIds.p1).setMessage(
                        context.getString(ResourceIds.o1,
                                entry.getDisplayName())).setPositiveButton(
                        ResourceIds.n1,
                        onClickListener).setNeutralButton(
                        ResourceIds.m1,
                        onConfig).setNegativeButton(
                        ResourceIds.l1,
                        null).show();
    }

    public static void showMasterSyncDialog(final Context context, final DialogInterface.OnDismissListener dismissListener) {
        // The positive button turns on the device-wide automatic sync through
        // ContentResolver.setMasterSyncAutomatically, which needs the WRITE_SYNC_SETTINGS
        // permission. dismissListener runs however the dialog closes.
        final Dialog dialog = DialogFactory.createBuilder(context).setTitle(
                ResourceIds.k3).setPositiveButton(
                ResourceIds.Gc,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        ContentResolver.setMasterSyncAutomatically(true);
                    }
                }).setMessage(formatMessage(context.getString(ResourceIds.j3))).setNegativeButton(
                ResourceIds.c8, null).setCancelable(true).create();
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
    }

    public static void showChoiceDialog(final Context context, final OnClickListener onClickListener,
                                        final int defaultId) {
        // defaultId is the index checked at start: 0 or 1, or -1 for none. Single-choice taps do
        // not close the dialog, so onClickListener gets the tapped index each time and must
        // dismiss it itself.
        DialogFactory.createBuilder(context).setTitle(
                        ResourceIds.y7).setSingleChoiceItems(new CharSequence[]{
                                context.getString(ResourceIds.D7), context.getString(ResourceIds.C7)}, defaultId,
                        onClickListener)
                .setNegativeButton(ResourceIds.O0, null).show();
    }

    public static void showAccountRemoveDialog(final Context context, final Account account, final OnClickListener onClicked) {
        // onClicked runs on yes; no only closes.
        createBuilder(context).setTitle(ResourceIds.r1).setMessage(
                        context.getString(ResourceIds.q1)).setPositiveButton(android.R.string.yes, onClicked).setNegativeButton(
                        android.R.string.no,
                        null).create().show();
    }

    public static void showConfirmDeleteDialog(final Context activity, final OnClickListener deleteAllEntries) {
        // deleteAllEntries runs on yes; cancel only closes.
        createBuilder(activity).setTitle(ResourceIds.o0).setMessage(
                        ResourceIds.n0).setPositiveButton(android.R.string.yes, deleteAllEntries).setNegativeButton(
                        android.R.string.cancel, null).create().show();
    }

    public static void showCrashDialog(final Activity activity, final Throwable throwable, final DialogInterface.OnDismissListener listener) {
        // The dialog cannot be cancelled. The positive button reports with the throwable attached,
        // and listener runs after either button.
        final Dialog d = createBuilder(activity).setTitle(ResourceIds.v1).setMessage(
                        ResourceIds.t1).setNegativeButton(android.R.string.cancel, null).setCancelable(false)
                .setPositiveButton(ResourceIds.u1, new LogReportListener(activity, "App Crash", throwable)).create();
        d.setOnDismissListener(listener);
        d.show();
    }

    /**
     * The device lacks a calendar provider the app needs. The only button runs closeListener.
     */
    public static void showNoCalendarSupport(final Activity activity, final OnClickListener closeListener) {
        // Not cancelable, so back or an outside touch cannot close the dialog without running
        // closeListener.
        createBuilder(activity).setTitle(ResourceIds.noCalendarSupportTitle)
                .setMessage(ResourceIds.noCalendarSupportMessage)
                .setPositiveButton(android.R.string.ok, closeListener).setCancelable(false).show();
    }

    public static void showPermissionRationale(final Context context, final String[] permissions, final DialogInterface.OnDismissListener dismissListener) {
        Resources resources = context.getResources();

        // The text starts with the intro line and gets one explanation per known permission.
        StringBuilder text = new StringBuilder();
        text.append(resources.getString(ResourceIds.r3));


        // Remembers texts already added, so the read and write calendar permissions, which share
        // one text, appear only once.
        Set<String> displayedText = new HashSet<>();
        for (String permission : permissions) {
            String permissionText = null;
            // A null entry in permissions makes this switch throw NullPointerException. Unknown
            // permissions leave permissionText null and add nothing.
            switch (permission) {
                case "android.permission.READ_CALENDAR":
                case "android.permission.WRITE_CALENDAR":
                    permissionText = resources.getString(ResourceIds.s3);
                    break;
                case "android.permission.WRITE_EXTERNAL_STORAGE":
                    permissionText = resources.getString(ResourceIds.t3);
                    break;
                case "android.permission.POST_NOTIFICATIONS":
                    permissionText = resources.getString(ResourceIds.u3);
            }
            // Example: {READ_CALENDAR, WRITE_CALENDAR, POST_NOTIFICATIONS} gives the intro, then
            // ResourceIds.s3 once, then ResourceIds.u3.
            if ((permissionText != null) && !displayedText.contains(permissionText)) {

                displayedText.add(permissionText);
                text.append(permissionText);
            }
        }
        // Shown through showInfoDialog, so the combined text is parsed as HTML only if it contains
        // '<'.
        showInfoDialog(text.toString(), context, dismissListener);
    }

    public static void showYesNoOtherDialog(final Context context, final OnClickListener yesResult,
                                            final OnClickListener otherResult) {
        // yesResult runs on the positive button and otherResult on the negative one.
        DialogFactory.createBuilder(context).setTitle(ResourceIds.Vb).setMessage(
                        ResourceIds.Tb).setPositiveButton(ResourceIds.Wb,
                        yesResult).setNegativeButton(ResourceIds.Ub, otherResult)
                .show();
    }

    public static void showPlannerImportDialog(final Context context, final Preferences prefs, final OnClickListener plannerClick,
                                               final OnClickListener importClick) {
        // A stored choice skips the dialog: 0 asks, 1 goes straight to plannerClick, and any other
        // value goes straight to importClick.
        final int plannerOrImport = prefs.getPlannerOrImport();
        if (plannerOrImport == 0) {
            final View view = LayoutInflater.from(context).inflate(LayoutIds.k, null);
            final CheckBox checkbox = view.findViewById(ViewIds.L);
            checkbox.setText(HtmlUtils.fromHtml(context.getString(ResourceIds.X1)));

            // The dialog cannot be cancelled, so one of the two buttons always runs.
            DialogFactory
                    .createBuilder(context).setTitle(ResourceIds.Z1)
                    .setView(view)
                    .setNegativeButton(ResourceIds.Y1,
                            new OnClickListener() {

                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    // The choice is remembered only when the checkbox is ticked: 1
                                    // for the planner and 2 for import. The matching listener runs
                                    // in either case.
                                    if (checkbox.isChecked()) {
                                        prefs.setPlannerOrImport(1);
                                    }
                                    plannerClick.onClick(dialog, which);
                                }

                            }).setNeutralButton(ResourceIds.W1, new OnClickListener() {

                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            if (checkbox.isChecked()) {
                                prefs.setPlannerOrImport(2);
                            }
                            importClick.onClick(dialog, which);
                        }
                    }).setCancelable(false).create().show();
        } else if (plannerOrImport == 1) {
            // The stored-choice paths call the listener with a null dialog and which=0, so both
            // listeners must handle a null dialog.
            plannerClick.onClick(null, 0);
        } else {
            importClick.onClick(null, 0);
        }
    }

    public static void showRatingDialog(final Context context, final DialogInterface.OnClickListener listener) {
        // The rating bar is moved in whole steps by the two buttons and kept between 1 and 5. The
        // negative button, back or an outside touch report 0, and the positive button reports the
        // current rating.
        final View view = LayoutInflater.from(context).inflate(LayoutIds.i, null);
        final RatingBar ratingBar = view.findViewById(ViewIds.G);
        final View decreaseButton = view.findViewById(ViewIds.H);
        final View increaseButton = view.findViewById(ViewIds.I);

        final View.OnClickListener ratingClickListener = new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                // The float rating is cut to an int before stepping, so a rating of 3.5 steps from
                // 3.
                int rating = (int) ratingBar.getRating();
                if (view == decreaseButton) {
                    // Example: rating 2 decreases to 1 and the decrease button is hidden. At 1 the
                    // rating stays, so it never drops below 1.
                    if (rating >= 2) {
                        rating--;
                        ratingBar.setRating(rating);
                    }
                    increaseButton.setVisibility(rating == 5 ? View.INVISIBLE : View.VISIBLE);
                    decreaseButton.setVisibility(rating == 1 ? View.INVISIBLE : View.VISIBLE);
                } else if (view == increaseButton) {
                    // Example: rating 4 increases to 5 and the increase button is hidden. At 5 the
                    // rating stays.
                    if (rating < 5) {
                        rating++;
                        ratingBar.setRating(rating);
                    }
                    increaseButton.setVisibility(rating == 5 ? View.INVISIBLE : View.VISIBLE);
                    decreaseButton.setVisibility(rating == 1 ? View.INVISIBLE : View.VISIBLE);
                }
            }
        };
        // The decrease button starts hidden. Both buttons share one handler that tells them apart
        // by reference.
        decreaseButton.setVisibility(View.INVISIBLE);
        decreaseButton.setOnClickListener(ratingClickListener);
        increaseButton.setOnClickListener(ratingClickListener);
        createBuilder(context)
                .setTitle(ResourceIds.D1)
                .setNegativeButton(ResourceIds.B1, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Reports 0 regardless of which, so the caller can treat 0 as "no rating".
                        listener.onClick(dialog, 0);
                    }
                }).setPositiveButton(ResourceIds.C1, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Reports the whole-number rating in place of which. For example, a bar at 4 calls
                // listener.onClick(dialog, 4).
                listener.onClick(dialog, (int) ratingBar.getRating());
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(final DialogInterface dialog) {
                // Back or an outside touch reports 0, the same as the negative button.
                listener.onClick(dialog, 0);
            }
        }).setView(view).show();

    }

    public static void showScheduleChoiceDialog(final Context context, final FileEntry[] entries, final DialogInterface.OnClickListener listener) {
        // The listener's which is an index into entries, since the labels are built in the same
        // order.
        final CharSequence[] paths = new CharSequence[entries.length];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = entries[i].getPath();
        }
        DialogFactory.createBuilder(context).setTitle(
                ResourceIds.a2).setCancelable(true).setItems(paths, listener).setNegativeButton(
                android.R.string.cancel, null).show();
    }

    public static void showSnackbar(final View view, final int stringId, final View.OnClickListener listener) {
        // A duration of 0 is Snackbar.LENGTH_LONG. The action uses the ResourceIds.M9 label.
        Snackbar.make(view, stringId, 0).setAction(ResourceIds.M9, listener).show();
    }

    /**
     * availableTypes is indexed by Schedule.TYPE ordinal and must have room for CALDAV, IMPORT,
     * EXPORT and TRANSFER. Only types with a positive count are listed, each with its count. The
     * positive button saves and returns the selection, the neutral button returns all types
     * without saving, and the negative button does nothing.
     */
    public static void showTypeSelector(final Context context, final int[] availableTypes, final ListResultCallback resultCallback) {
        final Preferences preferences = PreferencesGen.getInstance(context);

        final List<String> types = new ArrayList<>();
        final Map<Integer, Schedule.TYPE> typeMap = new HashMap<>();
        // A separate copy, so toggles do not touch the collection from preferences; the result is
        // written back only by the positive button.
        final List<Schedule.TYPE> enabledTypes = new ArrayList<>(preferences.getStartAllTypes());

        // count is the next visible row, and typeMap maps rows to types. Example: counts CALDAV=2,
        // IMPORT=0, EXPORT=1, TRANSFER=3 give rows "CalDAV (2)", "Planned Export (1)" and "Planned
        // Transfer (3)", mapped 0→CALDAV, 1→EXPORT and 2→TRANSFER.
        int count = 0;
        if (availableTypes[Schedule.TYPE.CALDAV.ordinal()] > 0) {
            types.add("CalDAV" + " (" + availableTypes[Schedule.TYPE.CALDAV.ordinal()] + ")");
            typeMap.put(count, Schedule.TYPE.CALDAV);
            count++;
        }
        if (availableTypes[Schedule.TYPE.IMPORT.ordinal()] > 0) {
            types.add("Planned import" + " (" + availableTypes[Schedule.TYPE.IMPORT.ordinal()] + ")");
            typeMap.put(count, Schedule.TYPE.IMPORT);
            count++;
        }
        if (availableTypes[Schedule.TYPE.EXPORT.ordinal()] > 0) {
            types.add("Planned Export" + " (" + availableTypes[Schedule.TYPE.EXPORT.ordinal()] + ")");
            typeMap.put(count, Schedule.TYPE.EXPORT);
            count++;
        }
        if (availableTypes[Schedule.TYPE.TRANSFER.ordinal()] > 0) {
            types.add("Planned Transfer" + " (" + availableTypes[Schedule.TYPE.TRANSFER.ordinal()] + ")");
            // TRANSFER is the last possible row, so no count increment is needed after it.
            typeMap.put(count, Schedule.TYPE.TRANSFER);
        }

        final boolean[] selection = new boolean[types.size()];
        for (int i = 0; i < types.size(); i++) {
            // A row starts checked when its type is already in the saved list.
            selection[i] = (enabledTypes.contains(typeMap.get(i)));
        }

        DialogFactory.createBuilder(context).setTitle(ResourceIds.w4).setMultiChoiceItems(
                        types.toArray(new CharSequence[types.size()]),
                        selection, new OnMultiChoiceClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int which, final boolean checked) {
                                final Schedule.TYPE type = typeMap.get(which);
                                if (checked) {
                                    // The contains check keeps a type from being added twice when
                                    // a row is toggled several times.
                                    if (!enabledTypes.contains(type)) {
                                        enabledTypes.add(type);
                                    }
                                } else {
                                    enabledTypes.remove(type);
                                }
                            }
                        })
                .setPositiveButton(ResourceIds.v4, new OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Saved before the callback, so the callback sees the stored value.
                        preferences.setStartAllTypes(enabledTypes);
                        resultCallback.onResult(enabledTypes);

                    }
                })
                .setNeutralButton(ResourceIds.w4, new OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Returns every enum value. Neither the preferences nor enabledTypes are
                        // changed.
                        resultCallback.onResult(Arrays.asList(Schedule.TYPE.values()));
                    }
                })
                .setNegativeButton(ResourceIds.O0, null).show();

    }

    /**
     * retryCount counts confirmations so far. 0 and 1 show different texts, and each confirmation
     * calls this method again with the count plus one.
     */
    public static void showRetryDialog(final Context context, final int retryCount, final DialogInterface.OnClickListener onClickListener, final String title) {

        // After two confirmations the action runs without asking again
        if (retryCount > 1) {
            onClickListener.onClick(null, 0);
            return;
        }
        final AlertDialog.Builder builder = createBuilder(context).setTitle(ResourceIds.I);

        final String text;

        if (retryCount == 0) {
            text = context.getString(ResourceIds.F,
                    title);
        } else {
            text = context.getString(ResourceIds.G,
                    title);
        }
        builder.setMessage(text);
        builder.setPositiveButton(ResourceIds.H, new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // Example: count 0, confirm, count 1, confirm, count 2, and then
                // onClickListener.onClick(null, 0) runs without a dialog. The listener must accept
                // a null dialog.
                showRetryDialog(context, retryCount + 1, onClickListener, title);
            }
        });
        builder.setNegativeButton(android.R.string.cancel, null).show();
    }

    private static void createSpannedDialog(final int titleId, final Spanned message, final Context context, final OnClickListener clearData, final OnClickListener onDismiss, final OnClickListener retry) {
        // The dialog cannot be cancelled. The negative button opens showFailureDialog with
        // clearData and onDismiss, and the neutral OK button runs onDismiss.
        final AlertDialog.Builder builder = createBuilder(context)
                .setTitle(titleId)
                .setMessage(message)
                .setNegativeButton(ResourceIds.z4, new OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        showFailureDialog(context, clearData,
                                onDismiss);
                    }
                }).setNeutralButton(android.R.string.ok, onDismiss).setCancelable(false);
        // The retry button is added only for a non-null retry. It starts with no listener so it
        // can be rewired below.
        if (retry != null) {
            builder.setPositiveButton(ResourceIds.A4, null);
        }

        final AlertDialog dialog = builder.create();
        dialog.show();
        if (retry != null) {
            // After show() the retry press is rewired so it does not close the dialog, and it can
            // be pressed repeatedly.
            dialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    // retry receives a null dialog and which=0, so it cannot close this dialog
                    // through its argument.
                    retry.onClick(null, 0);
                }
            });
        }
    }

    public static void showYesNoDialog(final Context context, final OnClickListener listener) {
        // listener runs on yes; cancel only closes.
        createBuilder(context).setTitle(ResourceIds.i0).setMessage(
                        ResourceIds.h0).setPositiveButton(android.R.string.yes, listener).setNegativeButton(android.R.string.cancel, null)
                .show();
    }

    public static void showFailureDialog(final Context context, final OnClickListener clearDataListener, final OnClickListener dismissListener) {
        // The dialog cannot be cancelled. The positive button runs clearDataListener, cancel runs
        // dismissListener, and links in the message are enabled after show().
        final Dialog d = createBuilder(context).setTitle(ResourceIds.F4).setPositiveButton(
                ResourceIds.B4, clearDataListener).setMessage(formatMessage(context.getString(ResourceIds.D4))).setNegativeButton(
                android.R.string.cancel, dismissListener).setCancelable(false).create();

        d.show();
        linkifyMessage(d);
    }

    public static void showSpannedDialog(final Spanned message, final Context context, final OnClickListener clearData, final OnClickListener onDismiss,
                                         final OnClickListener retry) {
        // Shares createSpannedDialog's buttons and flow, with ResourceIds.h2 as the title.
        createSpannedDialog(ResourceIds.h2, message, context, clearData, onDismiss,
                retry);
    }

    public static void showExceptionDialog(final Activity activity, final Exception e) {
        // Shows the error dialog with no dismiss listener.
        showExceptionDialogWithListener(activity, e, null);
    }

    public static void showExceptionDialogWithListener(final Activity activity, final Exception e, final DialogInterface.OnDismissListener listener) {
        // No custom neutral button and no callback, so the neutral button stays cancel.
        showErrorDialog(activity, e, listener, null,
                null);
    }

    public static AlertDialog.Builder createBuilder(final Context context) {
        // Every dialog built here starts from this builder, so the icon is set in one place and
        // the builder can be chained.
        return new AlertDialog.Builder(context).setIcon(DrawableIds.h);
    }

    public static void showSpannedErrorDialog(final Spanned message, final Context context, final OnClickListener clearData, final OnClickListener onDismiss,
                                              final OnClickListener retry) {
        // Same as showSpannedDialog, but with ResourceIds.J2 as the title.
        createSpannedDialog(ResourceIds.J2, message, context, clearData, onDismiss,
                retry);
    }

    public static void showSpannedWarningDialog(final Spanned message, final Context context, final OnClickListener clearData, final OnClickListener onDismiss,
                                                final OnClickListener retry) {
        // Same as showSpannedDialog, but with ResourceIds.b3 as the title.
        createSpannedDialog(ResourceIds.b3, message, context, clearData, onDismiss,
                retry);
    }

    /**
     * Package-private accessor used by the anonymous listeners in this class.
     */
    static org.slf4j.Logger getLogger() {
        return DialogFactory.LOG;
    }

    private static void enableLinks(final TextView view) {
        if (view == null) {
            return;
        }
        // LinkMovementMethod makes URL spans in the text react to taps; without it links are shown
        // but cannot be followed.
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private static void showPremiumPrompt(final Context context, final OnClickListener activateTrialListener, final OnClickListener premiumPromptListener
            , final OnClickListener cancel, final String preMessage) {
        // The dialog cannot be dismissed by back or an outside touch. The negative button runs
        // cancel, and the neutral label depends on the app type.
        final AlertDialog.Builder builder = createBuilder(context).setTitle(ResourceIds.v2);

        final CharSequence message;
        // Without premium, a positive button first shows an info dialog and calls
        // activateTrialListener only after that dialog closes, with the info dialog and 0.
        if (!LicenseController.getInstance(context).hasPremium()) {
            builder.setPositiveButton(ResourceIds.t2, new OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    showInfoDialog(context.getString(ResourceIds.u2), context, new DialogInterface.OnDismissListener() {
                        @Override
                        public void onDismiss(final DialogInterface dialog) {
                            activateTrialListener.onClick(dialog, 0);
                        }
                    });
                }
            });
            message = HtmlUtils.fromHtml(context.getString(ResourceIds.p2));
        } else {
            // With premium there is no positive button, and the plain text is picked by app type.
            if (AppType.getAppType(context) == AppType.TYPE.GENERIC) {
                message = context.getString(ResourceIds.q2);
            } else {
                message = context.getString(ResourceIds.r2);
            }
        }
        // Example: preMessage "X" with message "Y" becomes "X<br><br>Y", parsed as HTML. Without
        // preMessage the message is used as it is.
        builder.setMessage(preMessage != null ? HtmlUtils.fromHtml(preMessage + "<br><br>" + message) : message);

        if (AppType.getAppType(context) == AppType.TYPE.GENERIC) {
            builder.setNeutralButton(
                    ResourceIds.m2,
                    premiumPromptListener);
        } else {
            builder.setNeutralButton(
                    ResourceIds.n2,
                    premiumPromptListener);
        }
        builder.setCancelable(false);
        // Since the dialog is not cancelable, this forwards only an explicit cancel() to cancel,
        // with which=0; a null cancel is skipped.
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                if (cancel != null) {
                    cancel.onClick(dialog, 0);
                }
            }
        });

        builder.setNegativeButton(ResourceIds.s2, cancel).show();
    }

    public static void showPremiumPromptWithCancel(final Context context,  final OnClickListener activateTrialListener, final OnClickListener premiumPromptListener,
                                                   final OnClickListener cancel) {
        // No text is put before the prompt message.
        showPremiumPrompt(context, activateTrialListener, premiumPromptListener, cancel, null);
    }

    public static void showConfirmRemoveDialog(final Context context, final OnClickListener onRemoveConfirmed) {
        // The dialog cannot be cancelled. onRemoveConfirmed is attached to the negative
        // ResourceIds.c8 button, and the positive ResourceIds.Gc button only closes.
        createBuilder(context).setTitle(ResourceIds.w3)
                .setMessage(
                        ResourceIds.v3)
                .setPositiveButton(ResourceIds.Gc, null).setCancelable(false)
                .setNegativeButton(ResourceIds.c8, onRemoveConfirmed)
                .create().show();
    }

    public static Dialog showInfoWithOptions(final Context context, final OnClickListener okListener, final OnClickListener moreListener) {
        // moreListener runs on the positive button and okListener on the negative one. The shown
        // dialog is returned.
        return createBuilder(context).setTitle("Info")
                .setMessage(ResourceIds.F1).setPositiveButton(ResourceIds.G1, moreListener)
                .setNegativeButton(ResourceIds.E1, okListener)
                .setNeutralButton(ResourceIds.O0, null).setCancelable(true).show();
    }

    /**
     * Shows the dialog on the UI thread and blocks the calling thread until it is dismissed.
     */
    public static long showCalendarPicker(final Context context, final Schedule schedule, final AndroidCalendar src, final AndroidCalendar target, final boolean allowImportOnly) {
        // The latch is released only by the dialog's dismiss, which runs on the UI thread. The
        // method must therefore be called off the UI thread, or the wait would block the dismiss
        // it needs. The context must be an Activity.
        final CountDownLatch latch = new CountDownLatch(1);
        // One-element array so the button listeners can write the result. It starts at 0, which is
        // also what back or an outside touch leaves.
        final long[] selectedCalendarId = new long[]{0};

        final View rootView = LayoutInflater.from(context).inflate(LayoutIds.q, null);
        final String calendarType;
        // IMPORT, and TRANSFER when allowImportOnly is set, use ResourceIds.a4; every other case
        // uses ResourceIds.Z3.
        if ((schedule.getType() == Schedule.TYPE.IMPORT) || ((schedule.getType() == Schedule.TYPE.TRANSFER) && allowImportOnly)) {
            calendarType = context.getString(ResourceIds.a4);
        } else {
            calendarType = context.getString(ResourceIds.Z3);
        }

        final TextView textView = (TextView) rootView.findViewById(ViewIds.b0);
        // The description is the type line, then either the data source described between line
        // breaks or a single space, then the closing line with calendarType.
        final SpannableStringBuilder description = new SpannableStringBuilder(context.getString(ResourceIds.b4,
                schedule.getType().getText()));
        if (schedule.getAdapter() != null) {
            description.append("\n").append(DataSourceView.describe(textView, schedule.getAdapter())).append("\n");
        } else {
            description.append(" ");
        }
        description.append(context.getString(ResourceIds.c4, calendarType));

        textView.setText(description);

        final CalendarView sourceCalendarView = (CalendarView) rootView.findViewById(ViewIds.Y);
        sourceCalendarView.setDisplayType(CalendarView.DISPLAY_TYPE.FULL_SKIP_UNINFORMATIVE);
        // Without a source calendar, the source view and its two related views are hidden.
        if (src == null) {
            sourceCalendarView.setVisibility(View.GONE);
            rootView.findViewById(ViewIds.Z).setVisibility(View.GONE);
            rootView.findViewById(ViewIds.a0).setVisibility(View.GONE);
        } else {
            sourceCalendarView.setCalendar(src);
            // The note under the source depends on whether the source is a local calendar.
            if (src.isLocalCalendar()) {
                ((TextView) rootView.findViewById(ViewIds.a0)).setText(HtmlUtils.fromHtml(context.getString(ResourceIds.d4)));
            } else {
                ((TextView) rootView.findViewById(ViewIds.a0)).setText(HtmlUtils.fromHtml(context.getString(ResourceIds.e4)));
            }
        }

        sourceCalendarView.disableInteraction();

        final CalendarView targetCalendarView = (CalendarView) rootView.findViewById(ViewIds.c0);
        // The target view cannot be edited here, accepts a null calendar, and starts at target.
        targetCalendarView.setPreventEdit(true);
        targetCalendarView.setCanAcceptNull(true);
        targetCalendarView.setDisplayType(CalendarView.DISPLAY_TYPE.FULL_SKIP_UNINFORMATIVE);
        targetCalendarView.setCalendar(target);

        final AlertDialog.Builder dialogBuilder = DialogFactory.createBuilder(context)
                .setTitle(ResourceIds.f4)
                .setView(rootView)
                .setNegativeButton(ResourceIds.X3, new OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // The negative button gives 0.
                        selectedCalendarId[0] = 0;
                    }
                })
                .setNeutralButton(ResourceIds.Y3, new OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // The neutral button gives the id of the target shown, or 0 when none is
                        // set.
                        selectedCalendarId[0] = targetCalendarView.getCalendar() != null ? targetCalendarView.getCalendar().getId() : 0;
                    }
                });
        // Only a local source gets the positive button, which gives -1. The possible results are
        // therefore -1, a calendar id, or 0.
        if ((src != null) && src.isLocalCalendar()) {
            dialogBuilder.setPositiveButton(ResourceIds.W3, new OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    selectedCalendarId[0] = -1;

                }
            });
        }
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                // Created and shown on the UI thread through the Activity, while the calling
                // thread waits on the latch.
                final AlertDialog.Builder dialog = dialogBuilder;
                final Dialog dialog1 = dialog.create();
                // Every dismissal, from a button, back or an outside touch, counts the latch down
                // exactly once and releases the waiting caller.
                dialog1.setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog) {
                        latch.countDown();
                    }

                });
                dialog1.show();
            }
        });
        try {
            // If the wait is interrupted, the interrupt flag is restored and whatever value is in
            // selectedCalendarId at that moment is returned, normally 0.
            latch.await();
        } catch (InterruptedException e) {
            Thread.currentThread().interrupt();
        }
        // Read after the latch opens, so the listener's write on the UI thread is visible here.
        return selectedCalendarId[0];
    }

    public static void showListPicker(final Context context, final View.OnClickListener listener, final List providers) {
        // The dialog is created before the adapter so the row handler can dismiss it.
        final AlertDialog.Builder builder = DialogFactory.createBuilder(context);
        builder.setTitle(ResourceIds.n);
        final ListView view = new ListView(context);
        view.setPadding(0, context.getResources().getDimensionPixelSize(ColorIds.c), 0, 0);
        builder.setView(view);
        final Dialog dialog = builder.setNegativeButton(android.R.string.cancel, null).create();
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

            }
        });

        final ListBackedAdapter adapter = new ProviderListAdapter(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // The dialog is dismissed before the listener runs, so the listener can open a new
                // dialog without this one behind it.
                dialog.dismiss();
                listener.onClick(v);
            }
        });
        // providers is a raw List handed straight to the adapter, so the element type is not
        // checked here.
        adapter.setItems(providers);
        view.setAdapter(adapter);
        dialog.show();
    }

    public interface ScheduleCallback {
        /**
         * In showScheduleDialog, calendarOnly is filled from the updateAtDownload box and
         * allOldEvents from the updateAllEvents box. types holds the ticked schedule types and may
         * be empty.
         */
        void onConfirm(String password, boolean calendarOnly, boolean allOldEvents, Set<Schedule.TYPE> types);

        /**
         * Runs from the cancel button or from a cancel of the dialog.
         */
        void onCancel2();
    }

    public static void showSingleChoice(final Context context, final List<String> items, final DialogInterface.OnClickListener onConfirmListener) {
        // Copies items in order, so the listener's which is an index into items. Tapping a row
        // closes the dialog.
        final CharSequence[] chars = new CharSequence[items.size()];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = items.get(i);
        }

        createBuilder(context).setTitle(ResourceIds.Xb).setCancelable(true).setItems(chars, onConfirmListener).setNegativeButton(
                android.R.string.cancel, null).show();
    }

    /**
     * onLoad gets the item views before their states are read, so checks set there become the
     * starting state. onItemChanged runs on each toggle, and onChecked runs on dismiss only when
     * the final states differ from the start.
     */
    public interface CheckableListCallback {
        void onLoad(List<View> items);

        void onChecked(boolean[] checked);

        void onItemChanged(int position, List<View> items, boolean checked);

    }

    /**
     * items is a layout id whose root children are the checkable rows. Every child must implement
     * Checkable or the cast throws ClassCastException, and only CheckBox and HelpCheckBox rows get
     * change listeners.
     */
    public static void showCheckboxList(final Context context, final int items, final int explanationId, final DialogFactory.CheckableListCallback callback) {
        final ViewGroup content = (ViewGroup) LayoutInflater.from(context).inflate(items, null);

        final List<View> checkableItems = new ArrayList<>();
        // The children are collected before the explanation is added, so the explanation is never
        // treated as a row.
        for (int i = 0; i < content.getChildCount(); i++) {
            checkableItems.add(content.getChildAt(i));
        }
        if (explanationId != 0) {
            final AppCompatTextView explanation = new AppCompatTextView(context);
            explanation.setText(HtmlUtils.fromHtml("<b>" + context.getString(explanationId) + "</b>"));
            final int padding = context.getResources().getDimensionPixelSize(ColorIds.a);
            explanation.setPadding(padding, 0, padding, padding);
            // Inserted at index 0 only after collection, so positions in checkableItems still
            // match the checked array.
            content.addView(explanation, 0);
        }
        callback.onLoad(checkableItems);

        final boolean[] checked = new boolean[checkableItems.size()];

        for (int index = 0; index < checkableItems.size(); index++) {
            final int position = index;
            final View item = checkableItems.get(position);
            // Reads each row's state after onLoad, which fixes the starting values.
            checked[index] = ((Checkable) item).isChecked();
            final CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {

                    // The callback runs before the array is updated, so during the call
                    // checked[position] still holds the old state.
                    callback.onItemChanged(position, checkableItems, isChecked);
                    checked[position] = isChecked;
                }
            };
            if (item instanceof CheckBox) {
                ((CheckBox) item).setOnCheckedChangeListener(listener);
            } else if (item instanceof HelpCheckBox) {
                ((HelpCheckBox) item).setOnCheckedChangeListener(listener);
            }
        }

        // A snapshot of the starting states, compared on dismiss.
        final boolean[] originalChecked = Arrays.copyOf(checked, checked.length);

        createBuilder(context).setTitle(ResourceIds.Z7)
                .setNeutralButton(
                        android.R.string.ok, null).setView(content)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog) {
                        // Example: starting states [true, false]. If the second row is ticked and
                        // then unticked again, the arrays are equal and onChecked is not called.
                        if (!Arrays.equals(checked, originalChecked)) {
                            callback.onChecked(checked);
                        }
                    }
                }).show();
    }

    public interface ListResultCallback {
        void onResult(List<Schedule.TYPE> types);
    }

    public static void showConfirmListDialog(final Context context, final List<String> permissionList,
                                             final OnClickListener listener) {
        // Example: ["Calendar", "Storage"] becomes "Calendar, Storage" inside the ResourceIds.f
        // HTML text.
        final String permissions = Joiner.on(", ").join(permissionList);

        createBuilder(context).setTitle(ResourceIds.g).setMessage(
                        HtmlUtils.fromHtml(context.getString(ResourceIds.f,
                                permissions))).setPositiveButton(android.R.string.yes, listener).setNegativeButton(
                        android.R.string.no,
                        null).create().show();
    }

    public static void showCheckboxListSimple(final Context context, final int items, final DialogFactory.CheckableListCallback callback) {
        // The same as showCheckboxList, without the bold explanation line.
        showCheckboxList(context, items, 0, callback);
    }

    public static void showScheduleDialog(final Context context, final ScheduleCallback onScheduleConfirmed, final String password) {
        // When a password is passed, the password field is hidden and its validation skipped, and
        // the given password is forwarded. updateAtDownload starts checked.
        View content = LayoutInflater.from(context).inflate(LayoutIds.r, null);
        final PasswordView passwordView = content.findViewById(ViewIds.f0);

        if (password != null) {
            passwordView.setVisibility(View.GONE);
        }

        final HelpCheckBox updateAtDownload = content.findViewById(ViewIds.j0);
        updateAtDownload.setChecked(true);
        final CheckBox updateAllEvents = content.findViewById(ViewIds.e0);
        final CheckBox calendarTypes = content.findViewById(ViewIds.d0);
        // Without the new API the calendar-type box is hidden and unchecked, so CALDAV is never
        // added to types.
        if (!AppConstants.hasNewApi) {
            calendarTypes.setVisibility(View.GONE);
            calendarTypes.setChecked(false);
        }
        final CheckBox importTypes = content.findViewById(ViewIds.h0);
        final CheckBox exportTypes = content.findViewById(ViewIds.g0);
        final CheckBox transferTypes = content.findViewById(ViewIds.i0);

        // The dialog cannot be closed by back or an outside touch. Cancel calls onCancel2, and the
        // OK button is rewired after show().
        final AlertDialog topDialog = DialogFactory.createBuilder(context).setTitle(ResourceIds.V3)
                .setView(content).setCancelable(false).setPositiveButton(
                        android.R.string.ok, null).setNegativeButton(
                        android.R.string.cancel,
                        new OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                onScheduleConfirmed.onCancel2();
                            }
                        }).setOnCancelListener(
                        new DialogInterface.OnCancelListener() {

                            @Override
                            public void onCancel(final DialogInterface dialog) {
                                onScheduleConfirmed.onCancel2();
                            }
                        }).create();

        topDialog.show();
        topDialog.getButton(DialogInterface.BUTTON_POSITIVE).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        // Blocks only when no password was passed and the field fails validation.
                        // For example, password null with invalid input keeps the dialog open,
                        // while a given password proceeds whatever the hidden field holds.
                        if (!passwordView.validate() && (password == null)) {
                            return;
                        }
                        // Each ticked box adds its type, and a HashSet keeps each type at most
                        // once.
                        final Set<Schedule.TYPE> types = new HashSet<>();
                        if (calendarTypes.isChecked()) {
                            types.add(Schedule.TYPE.CALDAV);
                        }
                        if (importTypes.isChecked()) {
                            types.add(Schedule.TYPE.IMPORT);
                        }
                        if (exportTypes.isChecked()) {
                            types.add(Schedule.TYPE.EXPORT);
                        }
                        if (transferTypes.isChecked()) {
                            types.add(Schedule.TYPE.TRANSFER);
                        }

                        // The callback runs before the dialog is dismissed. A given password takes
                        // priority over the field's text.
                        onScheduleConfirmed.onConfirm(password == null ? passwordView.getPassword() : password,
                                updateAtDownload.isChecked(), updateAllEvents.isChecked(), types);
                        topDialog.dismiss();
                    }

                });
    }

    public static Dialog showSummaryDialog(final Context context, final SettingsTransfer.TransferStats stats, final String name) {
        final StringBuilder result = new StringBuilder();

        // Each non-zero count adds one line ending in <br>. Example: favoritesImported=3 with all
        // else zero gives the ResourceIds.O3 line, then <br>, then the closing ResourceIds.P3 line
        // with name.
        if (stats.favoritesImported > 0) {
            result.append(context.getString(ResourceIds.O3,
                    stats.favoritesImported));
            result.append("<br>");
        }
        if (stats.preferencesImported > 0) {
            result.append(context.getString(ResourceIds.T3,
                    stats.preferencesImported));
            result.append("<br>");
        }
        // scheduleCounts is indexed by Schedule.TYPE ordinal, one slot per type.
        if (stats.scheduleCounts[Schedule.TYPE.CALDAV.ordinal()] > 0) {
            result.append(
                    context.getString(ResourceIds.N3,
                            stats.scheduleCounts[Schedule.TYPE.CALDAV.ordinal()]));
            result.append("<br>");
        }
        if (stats.scheduleCounts[Schedule.TYPE.IMPORT.ordinal()] > 0) {
            result.append(
                    context.getString(ResourceIds.R3,
                            stats.scheduleCounts[Schedule.TYPE.IMPORT.ordinal()]));
            result.append("<br>");
        }
        if (stats.scheduleCounts[Schedule.TYPE.EXPORT.ordinal()] > 0) {
            result.append(
                    context.getString(ResourceIds.Q3,
                            stats.scheduleCounts[Schedule.TYPE.EXPORT.ordinal()]));
            result.append("<br>");
        }

        if (stats.scheduleCounts[Schedule.TYPE.TRANSFER.ordinal()] > 0) {
            result.append(
                    context.getString(ResourceIds.S3,
                            stats.scheduleCounts[Schedule.TYPE.TRANSFER.ordinal()]));
            result.append("<br>");
        }

        // The closing line with name is always added, so the message is never empty.
        result.append(context.getString(ResourceIds.P3, name));

        // The shown dialog is returned so the caller can dismiss it.
        final Dialog summary = createBuilder(context)
                .setTitle(ResourceIds.U3).setMessage(
                        HtmlUtils.fromHtml(result.toString())).setPositiveButton(android.R.string.ok, null)
                .create();

        summary.show();
        return summary;
    }

    public static Dialog showSectionPicker(final Context context, final CalendarListAdapter adapter, final AdapterView.OnItemClickListener onCalendarPicked,
                                           final DialogInterface.OnClickListener onConfigureClicked) {
        // The dialog closes after a calendar is picked, on cancel, or through the optional
        // configure button.
        final AlertDialog.Builder builder = createBuilder(context);
        builder.setTitle(ResourceIds.E);

        // The list gets its size, adapter, empty view and pinned header before it goes into the
        // dialog.
        final ViewGroup rootView = (ViewGroup) LayoutInflater.from(context).inflate(LayoutIds.j, null, false);
        final SectionListView listView = rootView.findViewById(ViewIds.K);
        KeyboardUtils.setRelativeSize(listView, 0.6f, 0.5f);
        listView.setAdapter(adapter);
        listView.setEmptyView(rootView.findViewById(ViewIds.J));
        listView.setPinnedHeaderView(LayoutInflater.from(context).inflate(LayoutIds.f0, listView, false));
        builder.setView(rootView);

        builder.setNegativeButton(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // cancel() rather than dismiss(), so any cancel listener runs before the dialog
                // closes.
                dialog.cancel();
            }
        });

        // The configure button appears only when a handler is given.
        if (onConfigureClicked != null) {
            builder.setPositiveButton(ResourceIds.H1, onConfigureClicked);
        }

        // Created before the row listener is set, so the listener can dismiss it.
        final Dialog dialog = builder.create();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The caller's handler runs before the dialog is dismissed.
                onCalendarPicked.onItemClick(parent, view, position, id);
                dialog.dismiss();
            }
        });

        dialog.show();
        return dialog;
    }

    public static void showPrivacyInfo(final Context context, final DialogInterface.OnDismissListener onDismissListener) {
        final String about;
        // The text inserted into ResourceIds.O1 depends on the app type.
        if (AppType.getAppType(context) == AppType.TYPE.GENERIC) {
            about = context.getString(ResourceIds.v7);
        } else {
            about = context.getString(ResourceIds.w7);
        }
        Dialog d = createBuilder(context).setTitle(ResourceIds.P1).setPositiveButton(android.R.string.ok, null)
                .setMessage(formatMessage(context.getString(ResourceIds.O1,
                        about))).create();
        // onDismissListener runs however the dialog closes. Links are enabled once the dialog is
        // shown.
        d.setOnDismissListener(onDismissListener);
        d.show();
        linkifyMessage(d);
    }

    public static Dialog showStatistics(final Context context, final SettingsTransfer.TransferStats stats) {
        // No dismiss listener.
        return showStatisticsDialog(context, stats, null);
    }

    public static Dialog showStatisticsDialog(final Context context, final SettingsTransfer.TransferStats stats, final DialogInterface.OnDismissListener dismissListener) {

        // Like showSummaryDialog, but with skipped counts per type and two extra CalDAV counters,
        // and no closing line. When every count is zero the message is empty.
        StringBuilder result = new StringBuilder();

        if (stats.favoritesImported > 0) {
            result.append(context.getString(ResourceIds.k4,
                    stats.favoritesImported));
            result.append("<br>");
        }
        if (stats.preferencesImported > 0) {
            result.append(context.getString(ResourceIds.r4,
                    stats.preferencesImported));
            result.append("<br>");
        }
        if (stats.scheduleCounts[Schedule.TYPE.CALDAV.ordinal()] > 0) {
            result.append(
                    context.getString(ResourceIds.g4,
                            stats.scheduleCounts[Schedule.TYPE.CALDAV.ordinal()]));
            result.append("<br>");
        }
        if (stats.skippedScheduleCounts[Schedule.TYPE.CALDAV.ordinal()] > 0) {
            result.append(
                    context.getString(ResourceIds.j4,
                            stats.skippedScheduleCounts[Schedule.TYPE.CALDAV.ordinal()]));
            result.append("<br>");
        }
        // skippedCaldavCounts and caldavCounts are read only at the CALDAV ordinal.
        if (stats.skippedCaldavCounts[Schedule.TYPE.CALDAV.ordinal()] > 0) {
            result.append(
                    context.getString(ResourceIds.h4,
                            stats.skippedCaldavCounts[Schedule.TYPE.CALDAV.ordinal()]));
            result.append("<br>");
        }
        if (stats.caldavCounts[Schedule.TYPE.CALDAV.ordinal()] > 0) {
            result.append(
                    context.getString(ResourceIds.i4,
                            stats.caldavCounts[Schedule.TYPE.CALDAV.ordinal()]));
            result.append("<br>");
        }
        if (stats.scheduleCounts[Schedule.TYPE.IMPORT.ordinal()] > 0) {
            result.append(
                    context.getString(ResourceIds.n4,
                            stats.scheduleCounts[Schedule.TYPE.IMPORT.ordinal()]));
            result.append("<br>");
        }
        if (stats.skippedScheduleCounts[Schedule.TYPE.IMPORT.ordinal()] > 0) {
            result.append(
                    context.getString(ResourceIds.o4,
                            stats.skippedScheduleCounts[Schedule.TYPE.IMPORT.ordinal()]));
            result.append("<br>");
        }

        if (stats.scheduleCounts[Schedule.TYPE.EXPORT.ordinal()] > 0) {
            result.append(
                    context.getString(ResourceIds.l4,
                            stats.scheduleCounts[Schedule.TYPE.EXPORT.ordinal()]));
            result.append("<br>");
        }
        if (stats.skippedScheduleCounts[Schedule.TYPE.EXPORT.ordinal()] > 0) {
            result.append(
                    context.getString(ResourceIds.m4,
                            stats.skippedScheduleCounts[Schedule.TYPE.EXPORT.ordinal()]));
            result.append("<br>");
        }

        if (stats.scheduleCounts[Schedule.TYPE.TRANSFER.ordinal()] > 0) {
            result.append(
                    context.getString(ResourceIds.p4,
                            stats.scheduleCounts[Schedule.TYPE.TRANSFER.ordinal()]));
            result.append("<br>");
        }
        if (stats.skippedScheduleCounts[Schedule.TYPE.TRANSFER.ordinal()] > 0) {
            result.append(
                    context.getString(ResourceIds.q4,
                            stats.skippedScheduleCounts[Schedule.TYPE.TRANSFER.ordinal()]));
            result.append("<br>");
        }

        // The builder accepts a null dismiss listener, so showStatistics can pass null.
        final Dialog d = DialogFactory.createBuilder(context)
                .setTitle(ResourceIds.s4)
                .setMessage(
                        HtmlUtils.fromHtml(result.toString())).setPositiveButton(android.R.string.ok, null)
                .setOnDismissListener(dismissListener).create();

        d.show();
        return d;
    }

    public static void showThreeOptions(final Context context, final OnClickListener firstAction, final OnClickListener secondAction,
                                        final OnClickListener cancelAction) {
        // firstAction runs on the positive button, secondAction on the neutral one and
        // cancelAction on the negative one. Links are enabled once the dialog is shown.
        final Dialog dialog = DialogFactory.createBuilder(context).setTitle(ResourceIds.L3).setMessage(
                        DialogFactory.formatMessage(context.getString(ResourceIds.K3))).setPositiveButton(
                        ResourceIds.H3,
                        firstAction).setNeutralButton(
                        ResourceIds.J3,
                        secondAction).setNegativeButton(
                        ResourceIds.I3, cancelAction)
                .show();
        linkifyMessage(dialog);
    }

    public static void showTextEntry(final Context context, final PasswordCallback newCallback) {
        // Non-empty text (".+") is required. ResourceIds.u4 becomes the title, ResourceIds.lc the
        // hint and ResourceIds.t4 the error text.
        showInputDialogWithType(context, null, ".+",
                android.R.string.ok,
                ResourceIds.u4,
                ResourceIds.lc,
                ResourceIds.t4,
                InputType.TYPE_TEXT_VARIATION_PASSWORD | InputType.TYPE_CLASS_TEXT, new TextInputCallback() {

                    @Override
                    public void onConfirm(final String text) {
                        newCallback.onResult(text);
                    }

                    // A cancel is ignored, so newCallback hears only about confirmed text.
                    @Override
                    public void onCancel() {
                    }
                });

    }
}
