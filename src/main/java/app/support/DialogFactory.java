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
import androidx.appcompat.widget.s1_2;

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
import resources.LayoutIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import settings.SettingsFragment;
import ui.adapters.ListBackedAdapter;
import util.AppSettingsIntents;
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
 * Static helpers that build and show app dialogs. Like any dialog code, these run on the UI
 * thread, except showCalendarPicker, which must be called off it.
 */
public abstract class DialogFactory {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("example.ical.tools.DialogFactory");

    public static void showConfirmDialog(final Context context, final OnClickListener listener) {
        createBuilder(context)
                .w(ResourceIds.G3).i(
                ResourceIds.F3).s(
                ResourceIds.Gc, listener).l(
                ResourceIds.c8,
                null).a().show();
    }

    public static void showTrialDialog(final Context context, final License lastLicense, final BaseActivity.PremiumClickListener premiumClickListener) {
        final String message;
        // The trial-end date appears only when a license exists and is still in trial. Otherwise
        // the generic t text is shown.
        if ((lastLicense != null) && lastLicense.inTrial()) {
            message = context.getString(ResourceIds.u,
                    AppConstants.dateTimeFormat.format(lastLicense.getTrialEnd()));
        } else {
            message = context.getString(ResourceIds.t);
        }


        DialogFactory.createBuilder(context)
                .j(message).w(ResourceIds.v)
                .s(android.R.string.ok, null).l(ResourceIds.t2,
                premiumClickListener).z();
    }

    public static void showCertificateDialog(final Context context, final X509Certificate cert, final UIUserInteraction.ResultHolder resultHolder) {
        DialogFactory.createBuilder(context).w(ResourceIds.N1)
                .j(
                        HtmlUtils.fromHtml(context.getString(ResourceIds.L1)
                                        + formatCertificate(context, cert))).n(
                        ResourceIds.M1,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                resultHolder.setResult(UIUserInteraction.RESULT.PERSIST);
                            }
                        }).d(false).l(
                        ResourceIds.K1,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                resultHolder.setResult(UIUserInteraction.RESULT.REJECT);
                            }
                        }).a().show();
    }

    public static void showAboutDialog(final Context context, final OnClickListener defaultClickListener,
                                       final OnClickListener acceptClickListener) {
        final AlertDialog.Builder builder = createBuilder(context).w(
                        ResourceIds.l2).j(
                        formatMessage(context.getString(ResourceIds.k2)));

        builder.s(ResourceIds.h1,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Acceptance is saved before the caller's listener runs, so the listener
                        // already sees it as stored.
                        PreferencesGen.getInstance(context).setAboutAccepted();
                        acceptClickListener.onClick(dialog, which);
                    }
                });
        builder.l(ResourceIds.j1, defaultClickListener);
        builder.d(false);

        final Dialog dialog = builder.a();
        dialog.show();
        linkifyMessage(dialog);
    }

    public static Dialog showVendorAutostartDialog(final Activity activity, final boolean onDemand, final DialogInterface.OnDismissListener acceptClickListener) {

        final Preferences preferences = PreferencesGen.getInstance(activity);
        final boolean isXiaomi = DeviceInfo.hasXiaomiAutoStartActivity(activity);
        final boolean autostartAvailable = isXiaomi || DeviceInfo.hasHuaweiProtectActivity(activity);
        final boolean shouldShowVendorDialog = onDemand && !preferences.isShowVendorSpecificDialog();
        // No dialog is shown when neither vendor screen exists. It is also skipped when the call
        // is on demand and the preference is already turned off. In both cases the method returns
        // null and acceptClickListener is never called, so callers must handle null.
        if (!autostartAvailable || shouldShowVendorDialog) {
            return null;
        }

        final String title;
        String message;
        final Intent intent = new Intent();
        // If both vendor screens are present, the Xiaomi branch wins.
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
        // On-demand calls add an extra paragraph to the message. They also get the P4 button,
        // which turns the preference off without opening the vendor screen.
        if (onDemand) {
            message += activity.getString(ResourceIds.Q4);
        }

        final AlertDialog.Builder builder = createBuilder(activity)
                .x(title)
                .j(HtmlUtils.fromHtml(message)).s(
                        ResourceIds.R4,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                getLogger().info("Opening {} premission screen…", isXiaomi ? "xiaomi" : "huawei");
                                // When the call is on demand, opening the vendor screen also turns
                                // the preference off, so the dialog is not offered again.
                                if (onDemand) {
                                    preferences.setShowVendorSpecificDialog(false);
                                }
                                // The vendor activity may not be startable even though it was
                                // found earlier. Any failure is logged and shown as an error
                                // dialog instead of crashing.
                                try {
                                    activity.startActivity(intent);
                                } catch (Exception e) {
                                    getLogger().error("Failed to open {} autostart dialog…", isXiaomi ? "xiaomi" : "huawei", e);
                                    DialogFactory.showExceptionDialog(activity, e);
                                }
                            }

                        }).l(ResourceIds.O0,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                getLogger().info("Cancelling {} permission dialog…", isXiaomi ? "xiaomi" : "huawei");
                            }

                        });
        if (onDemand) {
            builder.n(
                    ResourceIds.P4,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            getLogger().info("Disabling {} ondemand permission dialog…", isXiaomi ? "xiaomi" : "huawei");
                            preferences.setShowVendorSpecificDialog(false);
                        }
                    });
        }

        final Dialog dialog = builder.z();
        // The dismiss listener is set after the dialog is built, so it runs for every way the
        // dialog can close.
        dialog.setOnDismissListener(acceptClickListener);
        return dialog;

    }

    public static void showCharsetPicker(final Context context, final CharsetCallback callback) {
        // Entries are computed once per call from the charsets the running VM supports.
        final Set<String> charsetList = Charset.availableCharsets().keySet();
        final List<CharSequence> charSequences = new ArrayList<>();
        charSequences.add(context.getString(ResourceIds.Rb));
        charSequences.addAll(charsetList);
        final CharSequence[] choices = charSequences.toArray(new CharSequence[charSequences.size()]);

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
                        }).w(ResourceIds.Sb).s(
                android.R.string.cancel, null).z();
    }

    public static void showPasswordDialog(final Context context, final PasswordCallback callback) {
        View content = LayoutInflater.from(context).inflate(LayoutIds.l, null);
        final PasswordView passwordView = content.findViewById(ViewIds.N);
        final TextView explanationText = (TextView) content.findViewById(ViewIds.M);
        explanationText.setText(HtmlUtils.fromHtml(context.getString(ResourceIds.A2)));

        final AlertDialog dialog = DialogFactory.createBuilder(context)
                .w(ResourceIds.D2).y(
                        content).s(
                        android.R.string.ok,
                        null).l(
                        android.R.string.cancel,
                        null).a();

        // The click handler is attached after show(). It replaces the builder's null handler so
        // that this code alone decides whether the dialog closes.
        dialog.show();
        dialog.l(-1)
                .setOnClickListener(
                        new View.OnClickListener() {

                            @Override
                            public void onClick(final View v) {
                                // The password is handed over, and the dialog closed, only when
                                // the view validates. Otherwise the dialog stays open.
                                if (passwordView.validate()) {
                                    callback.onResult(passwordView.getPassword());
                                    dialog.dismiss();
                                }
                            }

                        });
    }

    public static void showErrorDialog(final Activity activity, final Exception exception,
                                       final DialogInterface.OnDismissListener listener, final String positiveButtonText,
                                       final DialogInterface.OnClickListener callback) {

        final String errorMessage = ExceptionToString.getErrorMessage(exception, activity);
        final AlertDialog.Builder builder = DialogFactory.createBuilder(activity).w(
                ResourceIds.F2)
                .n(
                        android.R.string.cancel,
                        null).d(false).l(
                        ResourceIds.E2,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                showFailureDialog(activity,
                                        new LogReportListener(activity, "Error", exception), null);
                            }
                        });

        if (positiveButtonText != null) {
            builder.o(positiveButtonText, callback);
        }
        // An SSL handshake failure while the deprecated-cipher preference is off gets a button
        // that leads to settings. In that case ExceptionToString.openIntent is never consulted.
        // Otherwise the button appears only when openIntent returns an intent.
        final boolean deprecatedCipherError = ExceptionToString.instanceOf(exception, SSLHandshakeException.class)
                && !PreferencesGen.getInstance(activity).isSupportDeprecatedCiphers();
        final Intent openIntent;
        if (!deprecatedCipherError) {
            openIntent = ExceptionToString.openIntent(activity, exception);
        } else {
            openIntent = null;
        }
        if (deprecatedCipherError || (openIntent != null)) {
            builder.s(ResourceIds.N2,
                    new DialogInterface.OnClickListener() {
                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            if (deprecatedCipherError) {
                                // Inside MainActivity the settings fragment is pushed in place.
                                // Any other activity starts StartActivity with a fragment stack
                                // that opens settings.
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
        // The error text may contain HTML, which formatMessage turns into spans. enableLinks then
        // makes any links in it clickable. The full stack trace is shown in a separate view.
        textView.setText(formatMessage(errorMessage));
        stackTraceView.setText(Log.getStackTraceString(exception));
        enableLinks(textView);

        builder.y(errorMessageView);
        final Dialog dialog = builder.a();
        dialog.setOnDismissListener(listener);
        dialog.show();
    }

    public static void showErrorRetryDialog(final Activity activity, final OnClickListener retryListener) {
        final AlertDialog dialog = createBuilder(activity)
                .w(ResourceIds.L)
                .i(ResourceIds.K)
                .s(ResourceIds.E2, null)
                .l(ResourceIds.J, retryListener)
                .d(false)
                .a();
        dialog.show();
        final OnClickListener reportClickListener = new LogReportListener(activity, "Error");
        dialog.l(-1).setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                reportClickListener.onClick(dialog, 0);
            }
        });
    }

    public static void showMessage(final Context context, final String message
    ) {
        DialogFactory.createBuilder(context)
                .w(ResourceIds.F2)
                .j(message)
                .s(
                        android.R.string.ok,
                        null).z();
    }

    public static Dialog showListDialog(final Context context, ListBackedAdapter listAdapter) {
        Dialog d = createBuilder(context)
                .w(ResourceIds.G2)
                .setAdapter(listAdapter, null)
                .n(android.R.string.ok,
                        null).a();
        d.show();
        return d;
    }

    public static void showMultiChoiceDialog(final Context context, final EventDisplayFragment.StatusFilter[] passedStates, final boolean[] oldStates, final boolean[] newStates, final DialogInterface.OnClickListener okClick) {
        DialogFactory.createBuilder(context).setMultiChoiceItems(passedStates,
                oldStates,
                new DialogInterface.OnMultiChoiceClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which, final boolean isChecked) {
                        // Each toggle is written straight into newStates, and cancelling does not
                        // roll it back. okClick must read newStates itself. Both arrays must be at
                        // least as long as passedStates.
                        newStates[which] = isChecked;
                    }
                }).w(ResourceIds.T2).s(
                ResourceIds.R2,
                okClick).l(
                ResourceIds.S2, null).z();
    }

    public static void showStartupErrorDialog(final Activity activity, final Throwable throwable, final DialogInterface.OnDismissListener listener) {
        final AlertDialog.Builder dialogBuilder = DialogFactory.createBuilder(activity)
                .w(ResourceIds.O2)
                .j(HtmlUtils.fromHtml(activity.getString(ResourceIds.L2,
                        ExceptionToString.getErrorMessage(throwable, activity))))
                .n(ResourceIds.K2,
                        null).d(false).l(
                        ResourceIds.M2,
                        new LogReportListener(activity, "App won't start up", throwable)
                );
        // The settings button is offered only for a SecurityException whose message contains
        // "CalendarProvider" (the check is case-sensitive), or for NoCalendarPermission. Other
        // startup errors get only the report and close buttons.
        if (throwable instanceof SecurityException) {
            final String message = throwable.getMessage();
            if (!TextUtils.isEmpty(message) && message.contains("CalendarProvider")) {
                dialogBuilder.s(ResourceIds.N2, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        AppSettingsIntents.openAppSettings(activity);
                    }
                });
            }
        } else if (throwable instanceof NoCalendarPermission) {
            dialogBuilder.s(ResourceIds.N2, new DialogInterface.OnClickListener() {

                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    AppSettingsIntents.openAppSettings(activity);
                }
            });

        }
        final Dialog dialog = dialogBuilder
                .a();
        dialog.setOnDismissListener(listener);
        dialog.show();
    }

    public static Dialog showSelectionDialog(final Context context, final List items,
                                             final FavoriteAdapter.FavoriteActionListener escalationResponseListener) {
        final ListView list = new ListView(context);
        list.setPadding(0, context.getResources().getDimensionPixelSize(ColorIds.c), 0, 0);
        list.setAdapter(new FavoriteAdapter(items, escalationResponseListener, true));
        final Dialog d = createBuilder(context).y(list)
                .w(ResourceIds.c0)
                .l(android.R.string.cancel,
                        null).a();

        d.show();
        return d;
    }

    public static void showNonEmptyInput(final Context context, final String oldText, final TextInputCallback callback) {
        // ".+" requires at least one character, and whitespace-only text passes.
        showSimpleInputDialog(context, oldText, ".+",
                ResourceIds.e3, ResourceIds.P2, ResourceIds.d3, ResourceIds.c3, callback);
    }

    public static void showAlphanumericInput(final Context context, final String oldText, final TextInputCallback callback) {
        // Only ASCII letters, digits, underscore and hyphen are accepted, with at least one
        // character.
        showSimpleInputDialog(context, oldText, "[a-zA-Z0-9_-]+",
                ResourceIds.W2, ResourceIds.X2, ResourceIds.V2, ResourceIds.U2, callback);
    }

    public static void showSimpleInputDialog(final Context context, final String oldText, final String matchPattern, final int positiveButtonText, final int warningText,
                                             final int hint, final int hintText, final TextInputCallback callback) {
        showInputDialogWithType(context, oldText, matchPattern, positiveButtonText, warningText, hint, hintText, 0, callback);
    }

    public static void showInputDialogWithType(final Context context, final String oldText, final String matchPattern, final int positiveButtonText, final int warningText,
                                               final int hint, final int hintText, final int inputType, final TextInputCallback callback) {

        showInputDialog(context, oldText, matchPattern, positiveButtonText, warningText, hint, hintText, inputType, callback, null);
    }

    public interface InputValidator {
        boolean isValid(String text);
    }

    public interface TextInputCallback {
        void onConfirm(String text);

        void onCancel3();

    }

    public static void showInfoText(final String info, final Context context
    ) {
        showInfoDialog(info, context, null);
    }

    public static void showInfoDialog(final String info, final Context context, final DialogInterface.OnDismissListener onDismissListener) {
        Dialog d = DialogFactory.createBuilder(context)
                .x("Info")
                .j(formatMessage(info))
                .n(android.R.string.ok,
                        null).a();
        // The listener is optional here, unlike several other helpers that set it even when it is
        // null.
        if (onDismissListener != null) {
            d.setOnDismissListener(onDismissListener);
        }
        d.show();
        linkifyMessage(d);
    }


    public static void showInfoResource(final int info, final Context context
    ) {
        showInfoDialog(context.getString(info), context, null);

    }


    public static void showSectionListDialog(final Context context, final List<FileEntry> items, final FileChooseDialog.ChooseCallback onFileChosen) {
        View view = LayoutInflater.from(context).inflate(LayoutIds.o, null);
        final SectionListView listView = (SectionListView) view.findViewById(ViewIds.T);
        final AlertDialog dialog = createBuilder(context).w(ResourceIds.Q2)
                .y(view)
                .n(android.R.string.cancel, null).a();

        dialog.show();
        final DialogItemAdapter adapter = new DialogItemAdapter(items, false, false);
        listView.setPinnedHeaderView(LayoutInflater.from(context).inflate(LayoutIds.i0, listView, false));
        listView.setEmptyView(view.findViewById(ViewIds.S));
        listView.setAdapter(adapter);

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // Every adapter item must be a FileEntry. The dialog closes right after the choice
                // is delivered.
                onFileChosen.onFileChosen((FileEntry) parent.getAdapter().getItem(position));
                dialog.dismiss();
            }

        });
    }

    public static Dialog showCustomDialog(final Context context, final int titleId, final int messageId,
                                          final int positiveButtonId, final int negativeButtonId, final OnClickListener onClickOk,
                                          final OnClickListener onClickCancel) {
        return createCustomDialog(context, context.getString(titleId), context.getString(messageId),
                context.getString(positiveButtonId), context.getString(negativeButtonId), onClickOk, onClickCancel);
    }

    public static Dialog showOkCancelDialogById(final Context context, final int titleId, final int messageId,
                                                final OnClickListener onClickOk, final OnClickListener onClickCancel) {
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
        final AlertDialog w = createBuilder(context).x(title)
                .j(formatMessage(message))
                .t(positiveButtonText, onClickOk)
                .m(negativeButtonText,
                        onClickCancel).z();
        linkifyMessage(w);
        return w;
    }

    public static void showConfirmWithMessage(final Context context, final String text, final OnClickListener listener,
                                              final OnClickListener cancelListener) {
        createBuilder(context).w(ResourceIds.g2).j(
                        context.getString(ResourceIds.e2,
                                text)).s(
                        ResourceIds.f2,
                        listener).l(android.R.string.cancel, cancelListener).z();
    }

    public static void showSyncSummary(final Account account, final Context context, final List<String> pushCalendars,
                                       final List<String> importCalendars, final List<String> taskList,
                                       final boolean failedOnly, final DialogInterface.OnDismissListener listener) {
        final StringBuilder summary = new StringBuilder();
        if ((pushCalendars != null) && (pushCalendars.size() > 0)) {
            summary.append(context.getString(ResourceIds.h,
                    Joiner.on(", ").join(pushCalendars)));

        }
        if ((importCalendars != null) && (importCalendars.size() > 0)) {
            summary.append(context.getString(ResourceIds.i,
                    Joiner.on(", ").join(importCalendars)));
        }
        // With no push and no import calendars (null or empty), no dialog is shown. The listener
        // is called at once with a null dialog, so it must accept null.
        if (summary.length() == 0) {
            listener.onDismiss(null);
            return;
        }
        // This extra paragraph is appended only when there are push calendars, so it never appears
        // in an import-only summary.
        if ((pushCalendars.size() > 0)) {
            summary.append(context.getString(ResourceIds.j));
        }

        final AlertDialog.Builder builder = createBuilder(context).w(
                        ResourceIds.k).j(
                        HtmlUtils.fromHtml(summary.toString()));

        // The e button, which starts a sync for this account, is offered only when there are push
        // calendars and failedOnly is false.
        if ((pushCalendars.size() > 0) && !failedOnly) {
            builder.l(
                    ResourceIds.e,
                    new DialogInterface.OnClickListener() {

                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            JobService.startSync("CaldavDialogSync", context,
                                    JobService.forAccount(context, account), true);
                        }

                    });
        }

        final Dialog dialog = builder.s(
                        android.R.string.ok,
                        null).a();
        dialog.setOnDismissListener(listener);
        dialog.show();

    }

    public interface CharsetCallback {
        void onResult(String result);
    }

    public interface PasswordCallback {
        void onResult(String result);
    }

    public interface WlanItemCallback {
        void onSelected(WlanItem item);
    }

    public static void showThreeButtonDialog(final Context context, final OnClickListener leftId, final OnClickListener right,
                                             final OnClickListener cancel) {
        DialogFactory.createBuilder(context).w(ResourceIds.B3).j(
                        HtmlUtils.fromHtml(context.getString(ResourceIds.x3))).s(ResourceIds.A3, leftId)
                .n(android.R.string.ok, null).n(
                        ResourceIds.z3, right).l(
                        ResourceIds.y3, cancel)

                .a().show();
    }

    public static void showCertificateDialogForHost(final Context context, final String hostname, final X509Certificate cert,
                                                    final UIUserInteraction.ResultHolder resultHolder) {
        DialogFactory.createBuilder(context).w(ResourceIds.N1)
                .j(
                        HtmlUtils.fromHtml(context.getString(ResourceIds.Y2, hostname)
                                + DialogFactory.formatCertificate(context, cert))).n(
                        ResourceIds.Gc,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                resultHolder.setResult(UIUserInteraction.RESULT.PERSIST);
                            }
                        }).d(false).l(
                        ResourceIds.K1,
                        new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                resultHolder.setResult(UIUserInteraction.RESULT.REJECT);
                            }
                        }).a().show();
    }

    /**
     * The serial number and the signature are printed in base 16 through BigInteger. For example,
     * a serial of 4096 is shown as "1000".
     */
    private static String formatCertificate(final Context context, final X509Certificate cert) {
        return context.getString(ResourceIds.P0,
                cert.getVersion(), cert.getSerialNumber().toString(16),
                cert.getSubjectDN(), cert.getIssuerDN(),
                cert.getNotBefore(), cert.getNotAfter(),
                cert.getSigAlgName(), new BigInteger(cert.getSignature()).toString(16));
    }

    public static void showInputDialog(final Context context, final String defaultText, final String pattern,
                                       final int positiveButtonResId, final int titleResId, final int hint, final int error, final int inputType,
                                       final TextInputCallback callback, final InputValidator validator) {
        final View view = LayoutInflater.from(context).inflate(LayoutIds.p, null);
        final EditText input = view.findViewById(ViewIds.X);
        // The default text is inserted only when it is non-empty, and the cursor is placed at its
        // end. A value of 0 for inputType or hint keeps the layout's own setting. A titleResId of
        // 0 falls back to P2.
        if (!TextUtils.isEmpty(defaultText)) {
            input.setText(defaultText);
            input.setSelection(defaultText.length());
        }
        if (inputType != 0) {
            input.setInputType(inputType);
        }
        if (hint != 0) {
            input.setHint(hint);
        }

        final int resId = titleResId == 0 ? ResourceIds.P2 : titleResId;
        final AlertDialog dialog = DialogFactory.createBuilder(context).w(resId).y(view)
                .s(positiveButtonResId, null).l(
                        android.R.string.cancel,
                        new DialogInterface.OnClickListener() {
                            @Override
                            public void onClick(final DialogInterface dialog, final int which) {
                                // Cancelling hides the keyboard before notifying the callback.
                                // Closing the dialog by back or an outside touch does not call
                                // onCancel3.
                                KeyboardUtils.hideKeyboard(input);
                                callback.onCancel3();
                            }

                        }).d(true).a();

        dialog.show();
        dialog.l(-1).setOnClickListener(
                new View.OnClickListener() {
                    @Override
                    public void onClick(final View v) {
                        // The pattern and the validator are only enforced when an error text is given
                        if (((error != 0) && !input.getText().toString().matches(pattern))) {
                            input.setError(input.getContext().getString(error));
                        } else {
                            final String text = input.getText().toString();
                            if ((validator != null) && !validator.isValid(text) && (error != 0)) {
                                input.setError(input.getContext().getString(error));
                                return;
                            }
                            // The callback runs before the keyboard is hidden and the dialog is
                            // dismissed. The dialog closes only on this path, so invalid input
                            // keeps it open with the error shown.
                            callback.onConfirm(text);
                            KeyboardUtils.hideKeyboard(input);
                            dialog.dismiss();
                        }
                    }

                });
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
     * The message view is looked up from the dialog, so this is called after show(). If the view
     * is missing or is not a TextView, nothing happens.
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
        final AlertDialog.Builder builder = DialogFactory.createBuilder(activity).w(
                ResourceIds.j7);


        if (licenseState == LicenseController.LICENSE.PREMIUM_LICENSE_ERROR) {
            builder.j(HtmlUtils.fromHtml(activity.getString(ResourceIds.i7)));
        } else if (licenseState == LicenseController.LICENSE.FREE_LICENSE_ERROR) {
            builder.j(HtmlUtils.fromHtml(activity.getString(ResourceIds.k7)));
        } else {
            builder.i(ResourceIds.l7);
        }

        builder.d(true);
        builder.l(android.R.string.ok, null).s(
                ResourceIds.E2,
                new LogReportListener(activity, "License"));

        final Dialog dialog = builder.a();
        if (listener != null) {
            dialog.setOnDismissListener(listener);
        }

        dialog.show();
    }

    public static void showStatusInfo(final Context context) {
        final Dialog d = createBuilder(context).w(ResourceIds.g3).j(
                        HtmlUtils.fromHtml(context.getString(ResourceIds.f3)))
                .n(android.R.string.ok, null)
                .a();

        d.show();
        linkifyMessage(d);

    }

    public static void showPrivacyDialog(final Context context) {
        final AlertDialog.Builder dialog = createBuilder(context).w(
                        ResourceIds.k1)
                .j(formatMessage(context.getString(ResourceIds.i1)))
                .s(android.R.string.ok, null);
        dialog.d(true);

        final Dialog d = dialog.a();
        d.show();
        linkifyMessage(d);
    }

    public static void showSyncDialog(final Context context, final OnClickListener onClickListener,
                                      final OnClickListener cancel) {
        DialogFactory.createBuilder(context).w(
                        ResourceIds.z2).i(
                        ResourceIds.u5).s(
                        ResourceIds.y2,
                        onClickListener).l(android.R.string.cancel, cancel).z();

    }

    public static void showDeleteCalendarDialog(final Context context, final AndroidCalendar entry,
                                                final OnClickListener onClickListener, final OnClickListener onConfig) {
        DialogFactory.createBuilder(context).w(
                        ResourceIds.p1).j(
                        context.getString(ResourceIds.o1,
                                entry.getDisplayName())).s(
                        ResourceIds.n1,
                        onClickListener).n(
                        ResourceIds.m1,
                        onConfig).l(
                        ResourceIds.l1,
                        null).z();
    }

    public static void showMasterSyncDialog(final Context context, final DialogInterface.OnDismissListener dismissListener) {
        final Dialog dialog = DialogFactory.createBuilder(context).w(
                ResourceIds.k3).s(
                ResourceIds.Gc,
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // This switches on the device-wide automatic sync setting, not only this
                        // app's sync.
                        ContentResolver.setMasterSyncAutomatically(true);
                    }
                }).j(formatMessage(context.getString(ResourceIds.j3))).l(
                ResourceIds.c8, null).d(true).a();
        dialog.setOnDismissListener(dismissListener);
        dialog.show();
    }

    public static void showChoiceDialog(final Context context, final OnClickListener onClickListener,
                                        final int defaultId) {
        DialogFactory.createBuilder(context).w(
                        ResourceIds.y7).setSingleChoiceItems(new CharSequence[]{
                                context.getString(ResourceIds.D7), context.getString(ResourceIds.C7)}, defaultId,
                        onClickListener)
                .l(ResourceIds.O0, null).z();
    }

    public static void showAccountRemoveDialog(final Context context, final Account account, final OnClickListener onClicked) {
        createBuilder(context).w(ResourceIds.r1).j(
                        context.getString(ResourceIds.q1)).s(android.R.string.yes, onClicked).l(
                        android.R.string.no,
                        null).a().show();
    }

    public static void showConfirmDeleteDialog(final Context activity, final OnClickListener deleteAllEntries) {
        createBuilder(activity).w(ResourceIds.o0).i(
                        ResourceIds.n0).s(android.R.string.yes, deleteAllEntries).l(
                        android.R.string.cancel, null).a().show();
    }

    public static void showCrashDialog(final Activity activity, final Throwable throwable, final DialogInterface.OnDismissListener listener) {
        final Dialog d = createBuilder(activity).w(ResourceIds.v1).i(
                        ResourceIds.t1).l(android.R.string.cancel, null).d(false)
                .s(ResourceIds.u1, new LogReportListener(activity, "App Crash", throwable)).a();
        d.setOnDismissListener(listener);
        d.show();
    }

    public static void showPermissionRationale(final Context context, final String[] permissions, final DialogInterface.OnDismissListener dismissListener) {
        Resources resources = context.getResources();

        StringBuilder text = new StringBuilder();
        text.append(resources.getString(ResourceIds.r3));


        Set<String> displayedText = new HashSet<>();
        for (String permission : permissions) {
            String permissionText = null;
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
            // The READ and WRITE calendar permissions share one text, and the set makes sure it is
            // appended only once. Permissions not listed here add nothing, so an unknown list
            // shows just the r3 header.
            if ((permissionText != null) && !displayedText.contains(permissionText)) {

                displayedText.add(permissionText);
                text.append(permissionText);
            }
        }
        showInfoDialog(text.toString(), context, dismissListener);
    }

    public static void showYesNoOtherDialog(final Context context, final OnClickListener yesResult,
                                            final OnClickListener otherResult) {
        DialogFactory.createBuilder(context).w(ResourceIds.Vb).i(
                        ResourceIds.Tb).s(ResourceIds.Wb,
                        yesResult).l(ResourceIds.Ub, otherResult)
                .z();
    }

    public static void showPlannerImportDialog(final Context context, final Preferences prefs, final OnClickListener plannerClick,
                                               final OnClickListener importClick) {
        final int plannerOrImport = prefs.getPlannerOrImport();
        // A value of 0 means no choice is stored, so the dialog asks. If the checkbox is ticked,
        // the choice is stored as 1 for planner or 2 for import. Later calls skip the dialog: 1
        // goes to planner and any other value goes to import. In that case the callback receives a
        // null dialog and 0.
        if (plannerOrImport == 0) {
            final View view = LayoutInflater.from(context).inflate(LayoutIds.k, null);
            final CheckBox checkbox = view.findViewById(ViewIds.L);
            checkbox.setText(HtmlUtils.fromHtml(context.getString(ResourceIds.X1)));

            DialogFactory
                    .createBuilder(context).w(ResourceIds.Z1)
                    .y(view)
                    .l(ResourceIds.Y1,
                            new OnClickListener() {

                                @Override
                                public void onClick(final DialogInterface dialog, final int which) {
                                    if (checkbox.isChecked()) {
                                        prefs.setPlannerOrImport(1);
                                    }
                                    plannerClick.onClick(dialog, which);
                                }

                            }).n(ResourceIds.W1, new OnClickListener() {

                        @Override
                        public void onClick(final DialogInterface dialog, final int which) {
                            if (checkbox.isChecked()) {
                                prefs.setPlannerOrImport(2);
                            }
                            importClick.onClick(dialog, which);
                        }
                    }).d(false).a().show();
        } else if (plannerOrImport == 1) {
            plannerClick.onClick(null, 0);
        } else {
            importClick.onClick(null, 0);
        }
    }

    public static void showRatingDialog(final Context context, final DialogInterface.OnClickListener listener) {
        final View view = LayoutInflater.from(context).inflate(LayoutIds.i, null);
        final RatingBar ratingBar = view.findViewById(ViewIds.G);
        final View decreaseButton = view.findViewById(ViewIds.H);
        final View increaseButton = view.findViewById(ViewIds.I);

        final View.OnClickListener ratingClickListener = new View.OnClickListener() {

            @Override
            public void onClick(final View view) {
                int rating = (int) ratingBar.getRating();
                // The buttons keep the rating between 1 and 5, and each button is hidden at its
                // limit. For example, at 2 a decrease goes to 1 and hides the decrease button. The
                // float rating is truncated before the comparison.
                if (view == decreaseButton) {
                    if (rating >= 2) {
                        rating--;
                        ratingBar.setRating(rating);
                    }
                    increaseButton.setVisibility(rating == 5 ? View.INVISIBLE : View.VISIBLE);
                    decreaseButton.setVisibility(rating == 1 ? View.INVISIBLE : View.VISIBLE);
                } else if (view == increaseButton) {
                    if (rating < 5) {
                        rating++;
                        ratingBar.setRating(rating);
                    }
                    increaseButton.setVisibility(rating == 5 ? View.INVISIBLE : View.VISIBLE);
                    decreaseButton.setVisibility(rating == 1 ? View.INVISIBLE : View.VISIBLE);
                }
            }
        };
        // The decrease button starts hidden. The increase button keeps its layout visibility until
        // the first click.
        decreaseButton.setVisibility(View.INVISIBLE);
        decreaseButton.setOnClickListener(ratingClickListener);
        increaseButton.setOnClickListener(ratingClickListener);
        createBuilder(context)
                .w(ResourceIds.D1)
                .l(ResourceIds.B1, new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // This button and cancelling both report 0. Only the C1 button reports the
                        // chosen rating, so 0 means no rating was given.
                        listener.onClick(dialog, 0);
                    }
                }).s(ResourceIds.C1, new DialogInterface.OnClickListener() {

            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                // The float rating is truncated to an int, so 3.5 is reported as 3.
                listener.onClick(dialog, (int) ratingBar.getRating());
            }
        }).setOnCancelListener(new DialogInterface.OnCancelListener() {

            @Override
            public void onCancel(final DialogInterface dialog) {
                listener.onClick(dialog, 0);
            }
        }).y(view).z();

    }

    public static void showScheduleChoiceDialog(final Context context, final FileEntry[] entries, final DialogInterface.OnClickListener listener) {
        // The listener receives an index that matches the position in entries.
        final CharSequence[] paths = new CharSequence[entries.length];
        for (int i = 0; i < paths.length; i++) {
            paths[i] = entries[i].getPath();
        }
        DialogFactory.createBuilder(context).w(
                ResourceIds.a2).d(true).setItems(paths, listener).l(
                android.R.string.cancel, null).z();
    }

    public static void showSnackbar(final View view, final int stringId, final View.OnClickListener listener) {
        Snackbar.make(view, stringId, 0).setAction(ResourceIds.M9, listener).Y();
    }

    public static void showTypeSelector(final Context context, final int[] availableTypes, final ListResultCallback resultCallback) {
        final Preferences preferences = PreferencesGen.getInstance(context);

        final List<String> types = new ArrayList<>();
        final Map<Integer, Schedule.TYPE> typeMap = new HashMap<>();
        // This is a copy of the stored types, so toggling rows and then cancelling leaves the
        // preference unchanged. Types that have no row keep their stored state and are saved back
        // unchanged by the confirm button.
        final List<Schedule.TYPE> enabledTypes = new ArrayList<>(preferences.getStartAllTypes());

        int count = 0;
        // availableTypes is indexed by Schedule.TYPE ordinal, and it must be long enough for all
        // four types. A row is added only for a type whose count is above 0, and typeMap maps each
        // row position to its type. For example, if only IMPORT and TRANSFER have schedules, row 0
        // is IMPORT and row 1 is TRANSFER.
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
            typeMap.put(count, Schedule.TYPE.TRANSFER);
        }

        final boolean[] selection = new boolean[types.size()];
        for (int i = 0; i < types.size(); i++) {
            // Each row starts checked if its type is in the currently stored set.
            selection[i] = (enabledTypes.contains(typeMap.get(i)));
        }

        DialogFactory.createBuilder(context).w(ResourceIds.w4).setMultiChoiceItems(
                        types.toArray(new CharSequence[types.size()]),
                        selection, new OnMultiChoiceClickListener() {

                            @Override
                            public void onClick(final DialogInterface dialog, final int which, final boolean checked) {
                                final Schedule.TYPE type = typeMap.get(which);
                                if (checked) {
                                    // The contains check stops a type from being added twice when
                                    // a row is re-checked.
                                    if (!enabledTypes.contains(type)) {
                                        enabledTypes.add(type);
                                    }
                                } else {
                                    enabledTypes.remove(type);
                                }
                            }
                        })
                .s(ResourceIds.v4, new OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // Only this button saves the selection. The w4 button returns every type
                        // without saving anything.
                        preferences.setStartAllTypes(enabledTypes);
                        resultCallback.onResult(enabledTypes);

                    }
                })
                .n(ResourceIds.w4, new OnClickListener() {

                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // This returns every TYPE value, including types that had no row in the
                        // list.
                        resultCallback.onResult(Arrays.asList(Schedule.TYPE.values()));
                    }
                })
                .l(ResourceIds.O0, null).z();

    }

    public static void showRetryDialog(final Context context, final int retryCount, final DialogInterface.OnClickListener onClickListener, final String title) {

        // After two confirmations the action runs without asking again
        if (retryCount > 1) {
            onClickListener.onClick(null, 0);
            return;
        }
        final AlertDialog.Builder builder = createBuilder(context).w(ResourceIds.I);

        final String text;

        if (retryCount == 0) {
            text = context.getString(ResourceIds.F,
                    title);
        } else {
            text = context.getString(ResourceIds.G,
                    title);
        }
        builder.j(text);
        builder.s(ResourceIds.H, new OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                showRetryDialog(context, retryCount + 1, onClickListener, title);
            }
        });
        builder.l(android.R.string.cancel, null).z();
    }

    private static void createSpannedDialog(final int titleId, final Spanned message, final Context context, final OnClickListener clearData, final OnClickListener onDismiss, final OnClickListener retry) {
        final AlertDialog.Builder builder = createBuilder(context)
                .w(titleId)
                .j(message)
                .l(ResourceIds.z4, new OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // This opens a second dialog that lets the user clear data. It reuses
                        // onDismiss as that dialog's cancel handler.
                        showFailureDialog(context, clearData,
                                onDismiss);
                    }
                }).n(android.R.string.ok, onDismiss).d(false);
        // The retry handler is attached after show() and never dismisses the dialog itself, so
        // retry can be pressed repeatedly. It receives a null dialog and 0.
        if (retry != null) {
            builder.s(ResourceIds.A4, null);
        }

        final AlertDialog dialog = builder.a();
        dialog.show();
        if (retry != null) {
            dialog.l(-1).setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(final View v) {
                    retry.onClick(null, 0);
                }
            });
        }
    }

    public static void showYesNoDialog(final Context context, final OnClickListener listener) {
        createBuilder(context).w(ResourceIds.i0).i(
                        ResourceIds.h0).s(android.R.string.yes, listener).l(android.R.string.cancel, null)
                .z();
    }

    public static void showFailureDialog(final Context context, final OnClickListener clearDataListener, final OnClickListener dismissListener) {
        final Dialog d = createBuilder(context).w(ResourceIds.F4).s(
                ResourceIds.B4, clearDataListener).j(formatMessage(context.getString(ResourceIds.D4))).l(
                android.R.string.cancel, dismissListener).d(false).a();

        d.show();
        linkifyMessage(d);
    }

    public static void showSpannedDialog(final Spanned message, final Context context, final OnClickListener clearData, final OnClickListener onDismiss,
                                         final OnClickListener retry) {
        createSpannedDialog(ResourceIds.h2, message, context, clearData, onDismiss,
                retry);
    }

    public static void showExceptionDialog(final Activity activity, final Exception e) {
        showExceptionDialogWithListener(activity, e, null);
    }

    public static void showExceptionDialogWithListener(final Activity activity, final Exception e, final DialogInterface.OnDismissListener listener) {
        showErrorDialog(activity, e, listener, null,
                null);
    }

    /**
     * Every dialog in this class starts from this builder, so a change here affects all of them.
     */
    public static AlertDialog.Builder createBuilder(final Context context) {
        return new AlertDialog.Builder(context).f(DrawableIds.h);
    }

    public static void showSpannedErrorDialog(final Spanned message, final Context context, final OnClickListener clearData, final OnClickListener onDismiss,
                                              final OnClickListener retry) {
        createSpannedDialog(ResourceIds.J2, message, context, clearData, onDismiss,
                retry);
    }

    public static void showSpannedWarningDialog(final Spanned message, final Context context, final OnClickListener clearData, final OnClickListener onDismiss,
                                                final OnClickListener retry) {
        createSpannedDialog(ResourceIds.b3, message, context, clearData, onDismiss,
                retry);
    }

    /**
     * This is package-visible so the anonymous listeners in this class can log through the shared
     * logger.
     */
    static org.slf4j.Logger getLogger() {
        return DialogFactory.LOG;
    }

    private static void enableLinks(final TextView view) {
        if (view == null) {
            return;
        }
        view.setMovementMethod(LinkMovementMethod.getInstance());
    }

    private static void showPremiumPrompt(final Context context, final OnClickListener activateTrialListener, final OnClickListener premiumPromptListener
            , final OnClickListener cancel, final String preMessage) {
        final AlertDialog.Builder builder = createBuilder(context).w(ResourceIds.v2);

        final CharSequence message;
        // The trial button is offered only without premium. activateTrialListener runs only after
        // the following info dialog is dismissed, and it receives that dialog and 0.
        if (!LicenseController.getInstance(context).hasPremium()) {
            builder.s(ResourceIds.t2, new OnClickListener() {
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
            if (AppType.getAppType(context) == AppType.TYPE.GENERIC) {
                message = context.getString(ResourceIds.q2);
            } else {
                message = context.getString(ResourceIds.r2);
            }
        }
        // With a preMessage, the two texts are joined with a blank line and parsed as HTML
        // together. Otherwise the message is used as it is.
        builder.j(preMessage != null ? HtmlUtils.fromHtml(preMessage + "<br><br>" + message) : message);

        if (AppType.getAppType(context) == AppType.TYPE.GENERIC) {
            builder.n(
                    ResourceIds.m2,
                    premiumPromptListener);
        } else {
            builder.n(
                    ResourceIds.n2,
                    premiumPromptListener);
        }
        builder.d(false);
        builder.setOnCancelListener(new DialogInterface.OnCancelListener() {
            @Override
            public void onCancel(final DialogInterface dialog) {
                // cancel may be null. It is then skipped here and also passed as a null handler to
                // the s2 button.
                if (cancel != null) {
                    cancel.onClick(dialog, 0);
                }
            }
        });

        builder.l(ResourceIds.s2, cancel).z();
    }

    public static void showPremiumPromptWithCancel(final Context context,  final OnClickListener activateTrialListener, final OnClickListener premiumPromptListener,
                                                   final OnClickListener cancel) {
        showPremiumPrompt(context, activateTrialListener, premiumPromptListener, cancel, null);
    }

    public static void showConfirmRemoveDialog(final Context context, final OnClickListener onRemoveConfirmed) {
        createBuilder(context).w(ResourceIds.w3)
                .i(
                        ResourceIds.v3)
                .s(ResourceIds.Gc, null).d(false)
                .l(ResourceIds.c8, onRemoveConfirmed)
                .a().show();
    }

    public static Dialog showInfoWithOptions(final Context context, final OnClickListener okListener, final OnClickListener moreListener) {
        return createBuilder(context).x("Info")
                .i(ResourceIds.F1).s(ResourceIds.G1, moreListener)
                .l(ResourceIds.E1, okListener)
                .n(ResourceIds.O0, null).d(true).z();
    }

    /**
     * Shows the dialog on the UI thread and blocks the calling thread until it is dismissed.
     */
    public static long showCalendarPicker(final Context context, final Schedule schedule, final AndroidCalendar src, final AndroidCalendar target, final boolean allowImportOnly) {
        // The calling thread waits on this latch until the dialog is dismissed. Calling this
        // method on the UI thread would block that thread before the dialog could be shown or
        // dismissed, so it must run on a worker thread. The context must be an Activity because of
        // the cast below.
        final CountDownLatch latch = new CountDownLatch(1);
        // This is a one-element array so that the anonymous click handlers can write the result
        // that the waiting thread returns. It stays 0 unless a button sets it, so dismissing the
        // dialog any other way returns 0.
        final long[] selectedCalendarId = new long[]{0};

        final View rootView = LayoutInflater.from(context).inflate(LayoutIds.q, null);
        final String calendarType;
        // The import wording is used for IMPORT schedules, and for TRANSFER schedules only when
        // allowImportOnly is set. Every other case uses the Z3 text.
        if ((schedule.getType() == Schedule.TYPE.IMPORT) || ((schedule.getType() == Schedule.TYPE.TRANSFER) && allowImportOnly)) {
            calendarType = context.getString(ResourceIds.a4);
        } else {
            calendarType = context.getString(ResourceIds.Z3);
        }

        final TextView textView = (TextView) rootView.findViewById(ViewIds.b0);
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
        // With no source calendar, the source view and its two companion views are hidden, and the
        // local-only W3 choice below is not offered.
        if (src == null) {
            sourceCalendarView.setVisibility(View.GONE);
            rootView.findViewById(ViewIds.Z).setVisibility(View.GONE);
            rootView.findViewById(ViewIds.a0).setVisibility(View.GONE);
        } else {
            sourceCalendarView.setCalendar(src);
            if (src.isLocalCalendar()) {
                ((TextView) rootView.findViewById(ViewIds.a0)).setText(HtmlUtils.fromHtml(context.getString(ResourceIds.d4)));
            } else {
                ((TextView) rootView.findViewById(ViewIds.a0)).setText(HtmlUtils.fromHtml(context.getString(ResourceIds.e4)));
            }
        }

        sourceCalendarView.disableInteraction();

        final CalendarView targetCalendarView = (CalendarView) rootView.findViewById(ViewIds.c0);
        targetCalendarView.setPreventEdit(true);
        targetCalendarView.setCanAcceptNull(true);
        targetCalendarView.setDisplayType(CalendarView.DISPLAY_TYPE.FULL_SKIP_UNINFORMATIVE);
        targetCalendarView.setCalendar(target);

        final AlertDialog.Builder dialogBuilder = DialogFactory.createBuilder(context)
                .w(ResourceIds.f4)
                .y(rootView)
                .l(ResourceIds.X3, new OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        selectedCalendarId[0] = 0;
                    }
                })
                .n(ResourceIds.Y3, new OnClickListener() {
                    @Override
                    public void onClick(final DialogInterface dialog, final int which) {
                        // This returns 0 when no target calendar is chosen, which the caller
                        // cannot tell apart from the X3 choice.
                        selectedCalendarId[0] = targetCalendarView.getCalendar() != null ? targetCalendarView.getCalendar().getId() : 0;
                    }
                });
        if ((src != null) && src.isLocalCalendar()) {
            dialogBuilder.s(ResourceIds.W3, new OnClickListener() {
                @Override
                public void onClick(final DialogInterface dialog, final int which) {
                    // -1 is returned only from this button, and this button exists only when the
                    // source is a local calendar.
                    selectedCalendarId[0] = -1;

                }
            });
        }
        ((Activity) context).runOnUiThread(new Runnable() {
            @Override
            public void run() {
                final AlertDialog.Builder dialog = dialogBuilder;
                final Dialog dialog1 = dialog.a();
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
            // If the wait is interrupted, the exception is swallowed and whatever value is in
            // selectedCalendarId at that moment is returned, normally 0.
            latch.await();
        } catch (Exception e) {

        }
        return selectedCalendarId[0];
    }

    public static void showListPicker(final Context context, final View.OnClickListener listener, final List providers) {
        final AlertDialog.Builder builder = DialogFactory.createBuilder(context);
        builder.w(ResourceIds.n);
        final ListView view = new ListView(context);
        view.setPadding(0, context.getResources().getDimensionPixelSize(ColorIds.c), 0, 0);
        builder.y(view);
        final Dialog dialog = builder.l(android.R.string.cancel, null).a();
        view.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {

            }
        });

        final ListBackedAdapter adapter = new ProviderListAdapter(new View.OnClickListener() {
            @Override
            public void onClick(final View v) {
                // Dismissing first lets the listener open another dialog without stacking it on
                // this one.
                dialog.dismiss();
                listener.onClick(v);
            }
        });
        adapter.setItems(providers);
        view.setAdapter(adapter);
        dialog.show();
    }

    public interface ScheduleCallback {
        void onConfirm(String password, boolean calendarOnly, boolean allOldEvents, Set<Schedule.TYPE> types);

        void onCancel2();
    }

    public static void showSingleChoice(final Context context, final List<String> items, final DialogInterface.OnClickListener onConfirmListener) {
        final CharSequence[] chars = new CharSequence[items.size()];
        for (int i = 0; i < chars.length; i++) {
            chars[i] = items.get(i);
        }

        createBuilder(context).w(ResourceIds.Xb).d(true).setItems(chars, onConfirmListener).l(
                android.R.string.cancel, null).z();
    }

    public interface CheckableListCallback {
        void onLoad(List<View> items);

        void onChecked(boolean[] checked);

        void onItemChanged(int position, List<View> items, boolean checked);

    }

    public static void showCheckboxList(final Context context, final int items, final int explanationId, final DialogFactory.CheckableListCallback callback) {
        final ViewGroup content = (ViewGroup) LayoutInflater.from(context).inflate(items, null);

        final List<View> checkableItems = new ArrayList<>();
        // The children are collected before the explanation is inserted at index 0. Positions in
        // checkableItems, checked and onItemChanged therefore match the inflated layout's child
        // order, and the explanation is never among them.
        for (int i = 0; i < content.getChildCount(); i++) {
            checkableItems.add(content.getChildAt(i));
        }
        if (explanationId != 0) {
            final s1_2 explanation = new s1_2(context);
            explanation.setText(HtmlUtils.fromHtml("<b>" + context.getString(explanationId) + "</b>"));
            final int padding = context.getResources().getDimensionPixelSize(ColorIds.a);
            explanation.setPadding(padding, 0, padding, padding);
            content.addView(explanation, 0);
        }
        // onLoad runs before the initial states are read. Any check state it sets becomes the
        // baseline, and it does not count as a change.
        callback.onLoad(checkableItems);

        final boolean[] checked = new boolean[checkableItems.size()];

        for (int index = 0; index < checkableItems.size(); index++) {
            final int position = index;
            final View item = checkableItems.get(position);
            // Every direct child of the inflated layout must implement Checkable, or this cast
            // throws. Only CheckBox and HelpCheckBox children get a change listener, so any other
            // Checkable child keeps its initial value in checked.
            checked[index] = ((Checkable) item).isChecked();
            final CompoundButton.OnCheckedChangeListener listener = new CompoundButton.OnCheckedChangeListener() {
                @Override
                public void onCheckedChanged(final CompoundButton buttonView, final boolean isChecked) {

                    // The callback is invoked before checked is updated, so during the callback
                    // the array still holds the previous state of this position.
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

        // This snapshot lets the dismiss handler report only real changes. For example, toggling
        // an item on and then off again leaves both arrays equal, so onChecked is never called.
        final boolean[] originalChecked = Arrays.copyOf(checked, checked.length);

        createBuilder(context).w(ResourceIds.Z7)
                .n(
                        android.R.string.ok, null).y(content)
                .setOnDismissListener(new DialogInterface.OnDismissListener() {
                    @Override
                    public void onDismiss(final DialogInterface dialog) {
                        if (!Arrays.equals(checked, originalChecked)) {
                            callback.onChecked(checked);
                        }
                    }
                }).z();
    }

    public interface ListResultCallback {
        void onResult(List<Schedule.TYPE> types);
    }

    public static void showConfirmListDialog(final Context context, final List<String> permissionList,
                                             final OnClickListener listener) {
        final String permissions = Joiner.on(", ").join(permissionList);

        createBuilder(context).w(ResourceIds.g).j(
                        HtmlUtils.fromHtml(context.getString(ResourceIds.f,
                                permissions))).s(android.R.string.yes, listener).l(
                        android.R.string.no,
                        null).a().show();
    }

    public static void showCheckboxListSimple(final Context context, final int items, final DialogFactory.CheckableListCallback callback) {
        showCheckboxList(context, items, 0, callback);
    }

    public static void showScheduleDialog(final Context context, final ScheduleCallback onScheduleConfirmed, final String password) {
        View content = LayoutInflater.from(context).inflate(LayoutIds.r, null);
        final PasswordView passwordView = content.findViewById(ViewIds.f0);

        if (password != null) {
            passwordView.setVisibility(View.GONE);
        }

        final HelpCheckBox updateAtDownload = content.findViewById(ViewIds.j0);
        // Updating at download starts checked. The other options keep their layout defaults.
        updateAtDownload.setChecked(true);
        final CheckBox updateAllEvents = content.findViewById(ViewIds.e0);
        final CheckBox calendarTypes = content.findViewById(ViewIds.d0);
        // Without the new API, the CalDAV checkbox is hidden and forced unchecked, so CALDAV never
        // ends up in the confirmed set.
        if (!AppConstants.hasNewApi) {
            calendarTypes.setVisibility(View.GONE);
            calendarTypes.setChecked(false);
        }
        final CheckBox importTypes = content.findViewById(ViewIds.h0);
        final CheckBox exportTypes = content.findViewById(ViewIds.g0);
        final CheckBox transferTypes = content.findViewById(ViewIds.i0);

        // The cancel button and back or outside-touch cancellation both report through onCancel2,
        // so the callback sees exactly one outcome. Closing is disabled except through these paths
        // and a successful confirm.
        final AlertDialog topDialog = DialogFactory.createBuilder(context).w(ResourceIds.V3)
                .y(content).d(false).s(
                        android.R.string.ok, null).l(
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
                        }).a();

        topDialog.show();
        topDialog.l(-1).setOnClickListener(
                new View.OnClickListener() {

                    @Override
                    public void onClick(final View v) {
                        // When a password is passed in, the password field is hidden and its
                        // validation result is ignored. Without one, the dialog stays open until
                        // the field validates.
                        if (!passwordView.validate() && (password == null)) {
                            return;
                        }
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

                        onScheduleConfirmed.onConfirm(password == null ? passwordView.getPassword() : password,
                                updateAtDownload.isChecked(), updateAllEvents.isChecked(), types);
                        topDialog.dismiss();
                    }

                });
    }

    public static Dialog showSummaryDialog(final Context context, final SettingsTransfer.TransferStats stats, final String name) {
        final StringBuilder result = new StringBuilder();

        // Each line is added only when its count is above 0. The final P3 line naming the source
        // is always present, so the message is never empty.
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

        result.append(context.getString(ResourceIds.P3, name));

        final Dialog summary = createBuilder(context)
                .w(ResourceIds.U3).j(
                        HtmlUtils.fromHtml(result.toString())).s(android.R.string.ok, null)
                .a();

        summary.show();
        return summary;
    }

    public static Dialog showSectionPicker(final Context context, final CalendarListAdapter adapter, final AdapterView.OnItemClickListener onCalendarPicked,
                                           final DialogInterface.OnClickListener onConfigureClicked) {
        final AlertDialog.Builder builder = createBuilder(context);
        builder.w(ResourceIds.E);

        final ViewGroup rootView = (ViewGroup) LayoutInflater.from(context).inflate(LayoutIds.j, null, false);
        final SectionListView listView = rootView.findViewById(ViewIds.K);
        KeyboardUtils.setRelativeSize(listView, 0.6f, 0.5f);
        listView.setAdapter(adapter);
        listView.setEmptyView(rootView.findViewById(ViewIds.J));
        listView.setPinnedHeaderView(LayoutInflater.from(context).inflate(LayoutIds.f0, listView, false));
        builder.y(rootView);

        builder.l(android.R.string.cancel, new DialogInterface.OnClickListener() {
            @Override
            public void onClick(final DialogInterface dialog, final int which) {
                dialog.cancel();
            }
        });

        if (onConfigureClicked != null) {
            builder.s(ResourceIds.H1, onConfigureClicked);
        }

        final Dialog dialog = builder.a();

        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(final AdapterView<?> parent, final View view, final int position, final long id) {
                // The caller's handler runs before the picker is dismissed, so it can still use
                // the parent view and position.
                onCalendarPicked.onItemClick(parent, view, position, id);
                dialog.dismiss();
            }
        });

        dialog.show();
        return dialog;
    }

    public static void showPrivacyInfo(final Context context, final DialogInterface.OnDismissListener onDismissListener) {
        final String about;
        if (AppType.getAppType(context) == AppType.TYPE.GENERIC) {
            about = context.getString(ResourceIds.v7);
        } else {
            about = context.getString(ResourceIds.w7);
        }
        Dialog d = createBuilder(context).w(ResourceIds.P1).s(android.R.string.ok, null)
                .j(formatMessage(context.getString(ResourceIds.O1,
                        about))).a();
        d.setOnDismissListener(onDismissListener);
        d.show();
        linkifyMessage(d);
    }

    public static Dialog showStatistics(final Context context, final SettingsTransfer.TransferStats stats) {
        return showStatisticsDialog(context, stats, null);
    }

    public static Dialog showStatisticsDialog(final Context context, final SettingsTransfer.TransferStats stats, final DialogInterface.OnDismissListener dismissListener) {

        StringBuilder result = new StringBuilder();

        // Each line is added only when its count is above 0. If every count is 0, the dialog shows
        // an empty message. The CalDAV skip and CalDAV counts are read only at the CALDAV ordinal.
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

        final Dialog d = DialogFactory.createBuilder(context)
                .w(ResourceIds.s4)
                .j(
                        HtmlUtils.fromHtml(result.toString())).s(android.R.string.ok, null)
                .setOnDismissListener(dismissListener).a();

        d.show();
        return d;
    }

    public static void showThreeOptions(final Context context, final OnClickListener firstAction, final OnClickListener secondAction,
                                        final OnClickListener cancelAction) {
        final Dialog dialog = DialogFactory.createBuilder(context).w(ResourceIds.L3).j(
                        DialogFactory.formatMessage(context.getString(ResourceIds.K3))).s(
                        ResourceIds.H3,
                        firstAction).n(
                        ResourceIds.J3,
                        secondAction).l(
                        ResourceIds.I3, cancelAction)
                .z();
        linkifyMessage(dialog);
    }

    public static void showTextEntry(final Context context, final PasswordCallback newCallback) {
        // The input is masked as a password and must not be empty. Cancelling is ignored, so
        // newCallback hears only about confirmed text.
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

                    @Override
                    public void onCancel3() {
                    }
                });

    }
}
