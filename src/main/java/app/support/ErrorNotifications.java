/*
 * Posts error notifications for failed schedules and for errors without a schedule.
 * showErrorNotification classifies the exception as user-fixable or not, then chooses the channel
 * and title from the schedule type. Tapping the notification, or its details action, opens a
 * report screen. A fixable error with a schedule gets an extra fix action that asks the report
 * screen to sync that schedule again. showActionNotification is a simpler variant that wires two
 * caller-supplied intents to the same kind of notification, and every PendingIntent takes its
 * flags from PendingIntentFlags.
 */
package app.support;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;
import android.text.Spanned;

import androidx.core.app.NotificationCompat;

import app.notifications.NotificationHelper;
import app.notifications.NotificationIds;

import app.resources.ResourceIds;

import app.notifications.channels.NotificationChannels2;
import tk.beldavio.android.utils.tls.NoTrustFoundCertificateException;
import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.exceptions.CoarseLocationException;
import tk.beldavio.ical.exceptions.ExceptionToString;
import tk.beldavio.ical.exceptions.LicenseException;
import tk.beldavio.ical.exceptions.NoCalendarPermission;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.notifications.groups.impl.Export;
import tk.beldavio.ical.notifications.groups.impl.Import;
import tk.beldavio.ical.notifications.groups.impl.Transfer;
import tk.beldavio.ical.sync.SyncerReportActivity;

import app.ui2.AppConstants;

public abstract class ErrorNotifications {

    /**
     * Four cases count as fixable: location permission, calendar permission, missing certificate
     * trust and license errors. The certificate case goes through ExceptionToString.containsCause,
     * while the other three use a plain instanceof on the exception itself.
     */
    private static boolean isUserFixable(Exception e) {

        if (e instanceof CoarseLocationException) {
            return true;
        }

        if (e instanceof NoCalendarPermission) {
            return true;
        }

        if (ExceptionToString.containsCause(e, NoTrustFoundCertificateException.class)) {
            return true;
        }

        if (e instanceof LicenseException) {
            return true;
        }
        return false;
    }

    public static void showActionNotification(Context context,
                                              int id,
                                              String title,
                                              String message,
                                              Intent btn1Intent,
                                              Intent btn2Intent) {
        // Request codes id+1 and id+2 keep the two PendingIntents apart. With FLAG_UPDATE_CURRENT,
        // an equal request code and an equal intent would reuse one entry and overwrite its
        // extras.
        PendingIntent btn1Pending = PendingIntent.getActivity(context,
                                                              id + 1,
                                                              btn1Intent,
                                                              PendingIntentFlags.getFlags());

        PendingIntent btn2Pending = PendingIntent.getActivity(context,
                                                              id + 2,
                                                              btn2Intent,
                                                              PendingIntentFlags.getFlags());

        // btn1 serves both as the tap target and as the details action, while btn2 backs the fix
        // action. Fix is added first, so it appears before details.
        NotificationHelper.post(context,
             id,
             NotificationHelper.createBuilder(context,
                           NotificationChannels2.ERRORS,
                           title,
                           message).setStyle(new NotificationCompat.BigTextStyle().bigText(message).setBigContentTitle(title)).setContentIntent(btn1Pending)
                     .addAction(0,
                        context.getString(
                                ResourceIds.errorActionFix),
                        btn2Pending)
                     .addAction(0,
                        context.getString(
                                ResourceIds.errorActionDetails),
                        btn1Pending).setAutoCancel(true)
                     .build());
    }

    /**
     * Returns false without posting when the error is null, or when a schedule has both
     * all-notifications and error-notifications turned off. With a null schedule it always posts,
     * and it returns true after posting.
     */
    public static boolean showErrorNotification(Context context,
                                                Schedule schedule,
                                                Exception error) {
        // Example: a schedule with all-notifications off but error-notifications on still posts,
        // because both must be off to suppress.
        if (error == null || (schedule != null && !schedule.areAllNotificationsEnabled() && !schedule.areErrorNotificationsEnabled())) {
            return false;
        }

        final boolean userFixable = isUserFixable(error);

        String title;
        String channelId;
        int titleRes;

        final Intent reportIntent;

        // Without a schedule there is no type to choose from. It therefore uses the import fatal
        // channel with the generic error title, and opens StartActivity brought to the front
        // instead of the report screen.
        if (schedule == null) {
            channelId = Import.fatalType;
            titleRes = app.resources.ResourceIds.errorNotificationTitle;
            title = context.getString(titleRes);

            reportIntent = new Intent(context, StartActivity.class);
            reportIntent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP | Intent.FLAG_ACTIVITY_REORDER_TO_FRONT);
            // The timestamped action makes each intent differ under Intent.filterEquals. A fresh
            // PendingIntent is therefore created instead of updating an earlier one with the same
            // request code.
            reportIntent.setAction("Running muini" + System.currentTimeMillis());
        } else {
            reportIntent = new Intent(context,
                                      AppConstants.syncReportClass);
            reportIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            reportIntent.setAction("Running muini" + System.currentTimeMillis());
            reportIntent.putExtras(SyncerReportActivity.createScheduleErrorBundle(schedule.getId(),
                                                                                  error));

            // default comes first, but the switch still jumps to a matching case, so any type
            // other than IMPORT or EXPORT uses the transfer channel. Fixable errors go to the
            // "failed" channel of each group and the rest go to the "fatal" one.
            switch (schedule.getType()) {
                default:
                    channelId = userFixable ? Transfer.failedType : Transfer.fatalType;
                    titleRes = app.resources.ResourceIds.transferFailedTitle;
                    break;
                case IMPORT:
                    channelId = userFixable ? Import.failedType : Import.fatalType;
                    titleRes = app.resources.ResourceIds.importFailedTitle;
                    break;
                case EXPORT:
                    channelId = userFixable ? Export.failedType : Export.fatalType;
                    titleRes = app.resources.ResourceIds.exportFailedTitle;
                    break;
            }

            title = context.getString(titleRes);
        }

        // The error message is HTML and is shown as Spanned text in both the collapsed view and
        // the big-text style.
        Spanned shortMessage = HtmlUtils.fromHtml(ExceptionToString.getErrorMessage(error,
                                                                                    context));

        // Fixed request code 1 here and 0 for the sync intent; the timestamped actions keep
        // successive intents distinct.
        PendingIntent pendingReportIntent = PendingIntent.getActivity(context,
                                                                      1,
                                                                      reportIntent,
                                                                      PendingIntentFlags.getFlags());

        NotificationCompat.Builder builder = NotificationHelper.createBuilder(context,
                                  channelId,
                                  title,
                                  shortMessage).setContentIntent(pendingReportIntent)
                .setAutoCancel(true)
                .setStyle(new NotificationCompat.BigTextStyle().bigText(shortMessage).setBigContentTitle(title));

        // The fix action needs a schedule id for the sync-again bundle, so it is offered only when
        // a schedule exists.
        if (userFixable && schedule != null) {
            final Intent syncIntent = new Intent(context,
                                                 AppConstants.syncReportClass);
            syncIntent.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
            syncIntent.setAction("Running muini" + System.currentTimeMillis());
            syncIntent.putExtras(SyncerReportActivity.createScheduleSyncAgainBundle(schedule.getId()));

            PendingIntent pendingSyncIntent = PendingIntent.getActivity(context,
                                                                        0,
                                                                        syncIntent,
                                                                        PendingIntentFlags.getFlags());

            builder.addAction(0,
                      context.getString(
                              app.resources.ResourceIds.errorActionFix),
                      pendingSyncIntent);
        }

        // Details is added after the optional fix action, so fix is shown first when present.
        builder.addAction(0,
                  context.getString(
                          app.resources.ResourceIds.errorActionDetails),
                  pendingReportIntent);

        // The id comes from NotificationIds.forSchedule, which is also given null here. Posting
        // again with an id already shown replaces that notification.
        NotificationHelper.post(context,
             NotificationIds.forSchedule(schedule),
             builder.build());
        return true;
    }
}
