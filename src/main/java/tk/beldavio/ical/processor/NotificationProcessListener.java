/*
 * Adds a system notification to the counting listener and refreshes it after every recorded
 * status, merge and finish. Refreshes go through a Throttle unless forced, and are skipped
 * entirely while an activity context is attached. showException and setActiveContext work together
 * through two latches. When no activity is attached, showException posts an active notification
 * and blocks until setActiveContext supplies a context or ten minutes pass. It then hands the
 * exception and a dialog latch to ImportExceptionHandler, and setActiveContext(null) releases that
 * latch.
 */
package tk.beldavio.ical.processor;

import android.app.PendingIntent;
import android.content.Context;
import android.content.Intent;

import androidx.core.app.NotificationCompat;

import app.calendar.importer.ImportExceptionHandler;

import app.resources.ResourceIds;

import app.support.HtmlUtils;
import app.support.PendingIntentFlags;
import app.support.Throttle;

import app.notifications.NotificationHelper;

import notificationgroups.NotificationGroupSource;

import progress.CountingSink;

import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import tk.beldavio.ical.StartActivity;
import tk.beldavio.ical.notifications.groups.impl.Background;
import tk.beldavio.ical.tools.Success;

import navigation.FragmentStackBuilder;

public class NotificationProcessListener extends CountingProcessListener implements CountingSink {
    private String title;
    private transient Context activeContext;
    private CountDownLatch latch;
    private CountDownLatch dialogLatch;
    private transient Context appContext;
    private transient Throttle throttle = new Throttle(500);
    private NotificationGroupSource notificationGroup;
    private transient FragmentStackBuilder intentConfigurer;
    private int progressResource;
    private int notificationId;

    /**
     * The implicit super() call creates the event list and index and stamps the start time.
     */
    public NotificationProcessListener(
            Context appContext, int notificationId,
            FragmentStackBuilder configurePendingIntent, NotificationGroupSource notificationGroup) {
        this.appContext = appContext;
        this.notificationId = notificationId;
        this.intentConfigurer = configurePendingIntent;
        this.notificationGroup = notificationGroup;
    }

    /**
     * Returns without posting while an activity context is attached, or when the throttle refuses
     * a call that is not forced.
     */
    public void updateNotification(String status, boolean interactive,
                                   boolean force, boolean active) {
        if (activeContext != null) {
            return;
        }
        if (!throttle.tryAcquire(force)) {
            return;
        }

        Success success = this.getSuccess();
        // Finished items are processed plus deleted. The message falls back to the progress
        // resource formatted with this number and the overall count.
        int overallFinished = success.overallEventsProcessed
                + success.overallEventsProcessedDeleted;
        CharSequence message = status != null ? HtmlUtils.fromHtml(status) : appContext.getString(progressResource, overallFinished, success.overallCount);

        // Active prompts use the Background interaction type. Otherwise, interactive notifications
        // use the group's finished type and all others its running type.
        String type = active
                ? Background.interactionType
                : interactive
                ? notificationGroup.getFinishedType()
                : notificationGroup.getRunningType();

        NotificationCompat.Builder builder = NotificationHelper.createBuilder(appContext, type, title, message);

        builder.setContentTitle(title);

        if (active || interactive) {
            builder.setPriority(1);
            builder.setDefaults(2);
            if (active) {
                builder.setOngoing(true);
            }
        }

        if (!interactive) {
            // The bar is determinate only when more than one item remains. For example, 10 overall
            // with 4 finished shows 4 of 10, while 5 overall with 4 finished shows an
            // indeterminate bar.
            if (success.overallCount > overallFinished + 1) {
                builder.setProgress(success.overallCount, overallFinished, false);
            } else {
                builder.setProgress(-1, overallFinished, true);
            }
        } else {
            builder.setAutoCancel(true);
        }

        Intent intent = new Intent(appContext, StartActivity.class);
        // Every PendingIntent here uses request code 0, so the action, which includes the
        // notification id, is what keeps the intents of different notifications apart.
        intent.setAction("detached_" + this.notificationId);
        this.intentConfigurer.writeToIntent(intent);

        builder.setContentIntent(PendingIntent.getActivity(appContext, 0, intent, PendingIntentFlags.getFlags()));

        NotificationHelper.post(appContext, this.notificationId, builder.build());
    }

    /**
     * Synchronized with the latch creation in showException. Attaching a context releases a
     * waiting showException. Detaching releases the dialog latch once, clearing the field before
     * counting down.
     */
    public synchronized void setActiveContext(Context activeContext) {
        this.activeContext = activeContext;

        if (activeContext != null && latch != null) {
            latch.countDown();
        }
        if (activeContext == null && dialogLatch != null && dialogLatch.getCount() > 0) {
            CountDownLatch dialog = dialogLatch;
            dialogLatch = null;
            dialog.countDown();
        }
    }

    @Override
    public void setProgressTitle(String title, int progressResource) {
        this.title = title;
        this.progressResource = progressResource;
    }

    @Override
    public void onFinish(String status, boolean interactive, boolean force) {
        super.onFinish(status, interactive, force);
        this.updateNotificationProgress(status, false, interactive);
    }

    @Override
    protected void recordStatus(ProcessListener.TYPE type, ProcessListener.OPERATION operation,
                                ProcessListener.STATE state, int line) {
        super.recordStatus(type, operation, state, line);
        // Every recorded status attempts a throttled, non-forced refresh.
        this.updateNotificationProgress(null, false, false);
    }

    @Override
    public void mergeFrom(CountingProcessListener importListener) {
        super.mergeFrom(importListener);
        // A merge changes the totals all at once, so the refresh is forced past the throttle.
        this.updateNotificationProgress(null, false, true);
    }

    @Override
    public void showException(Context context, Exception e) {
        try {
            if (activeContext == null) {
                // The latch is created under the same lock as setActiveContext. If a context
                // arrived in the meantime, the latch is released at once and the wait returns
                // immediately.
                synchronized (this) {
                    latch = new CountDownLatch(1);
                    if (activeContext != null) {
                        latch.countDown();
                    }
                }
                dialogLatch = null;
                updateNotification(context.getString(ResourceIds.exceptionNotificationText), false, true,
                        true);

                // Waits until an activity context is attached.
                try {
                    // Waits for at most 600000 ms, ten minutes. An interrupt ends the wait early
                    // and sets the thread's interrupt flag again.
                    latch.await(10 * 60 * 1000, TimeUnit.MILLISECONDS);
                } catch (InterruptedException ignored1) {
                    Thread.currentThread().interrupt();
                }

                latch = null;
                this.dialogLatch = new CountDownLatch(1);
                ImportExceptionHandler.showExceptionAndWait(activeContext, e, this.dialogLatch);
            } else {
                this.dialogLatch = new CountDownLatch(1);
                ImportExceptionHandler.showExceptionAndWait(activeContext, e, this.dialogLatch);
            }
        } catch (Exception e2) {
            // Once a dialog latch exists, failures propagate. Earlier failures, such as posting
            // the notification, make the whole method run again.
            if (this.dialogLatch != null)
                throw e2;

            showException(context, e);
        }
    }

    public void updateNotificationProgress(String message, boolean interactive,
                                           boolean force) {
        // Progress refreshes are never the active, ongoing kind.
        this.updateNotification(message, interactive, force, false);
    }
}
