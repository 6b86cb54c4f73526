package app.notifications;

import android.app.Notification;
import android.app.NotificationChannel;
import android.app.NotificationChannelGroup;
import android.app.NotificationManager;
import android.content.Context;
import android.os.Build;

import androidx.core.app.NotificationCompat;
import androidx.core.app.NotificationManagerCompat;

import java.util.HashSet;
import java.util.List;
import java.util.Set;

import keys.KeyProvider;

import notificationgroups.NotificationGroupSource;

/**
 * Builds, posts and cancels the app's notifications. From Android O every notification needs a
 * channel: the channels and channel groups of the notification groups (KeyProvider.get()) are
 * created when a notification is built for a channel that does not exist yet.
 */
public abstract class NotificationHelper {

    /**
     * A channel of a notification group: id, name and description string resources, and the
     * channel importance (NotificationManager.IMPORTANCE_*).
     */
    public static class ChannelSpec {
        public final String id;
        public final int nameRes;
        public final int descriptionRes;
        public final int importance;

        public ChannelSpec(String id, int nameRes, int descriptionRes, int importance) {
            this.id = id;
            this.nameRes = nameRes;
            this.descriptionRes = descriptionRes;
            this.importance = importance;
        }
    }

    /**
     * A notification channel group: id and name string resource.
     */
    public static class GroupSpec {
        public final String id;
        public final int nameRes;

        public GroupSpec(String id, int nameRes) {
            this.id = id;
            this.nameRes = nameRes;
        }
    }

    /**
     * A builder for a notification in the given channel, with title and text. The small icon is
     * the system's sync icon.
     */
    public static NotificationCompat.Builder createBuilder(Context context, String channelId,
                                                           CharSequence title, CharSequence message) {
        ensureChannel(context, channelId);
        return new NotificationCompat.Builder(context, channelId)
                .setSmallIcon(android.R.drawable.stat_notify_sync)
                .setContentTitle(title)
                .setContentText(message);
    }

    /**
     * Posts the notification under the id, replacing one with the same id. Returns false when the
     * user has turned the app's notifications off, so nothing is shown.
     */
    public static boolean post(Context context, int id, Notification notification) {
        NotificationManagerCompat manager = NotificationManagerCompat.from(context);
        if (!manager.areNotificationsEnabled()) {
            return false;
        }
        manager.notify(id, notification);
        return true;
    }

    public static void cancel(Context context, int id) {
        NotificationManagerCompat.from(context).cancel(id);
    }

    /**
     * Creates the given groups and their channels anew, updating names and descriptions, and
     * deletes the app's channels that none of the groups holds any more.
     */
    public static void update(Context context, List<NotificationGroupSource> groups) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        Set<String> channelIds = new HashSet<>();
        for (NotificationGroupSource group : groups) {
            for (ChannelSpec channel : group.getChannels()) {
                channelIds.add(channel.id);
            }
        }
        for (NotificationChannel channel : manager.getNotificationChannels()) {
            if (!channelIds.contains(channel.getId())) {
                manager.deleteNotificationChannel(channel.getId());
            }
        }
        createChannels(context, manager, groups);
    }

    private static void ensureChannel(Context context, String channelId) {
        if (Build.VERSION.SDK_INT < Build.VERSION_CODES.O) {
            return;
        }
        NotificationManager manager = (NotificationManager) context.getSystemService(Context.NOTIFICATION_SERVICE);
        if (manager.getNotificationChannel(channelId) == null) {
            createChannels(context, manager, KeyProvider.get());
        }
    }

    private static void createChannels(Context context, NotificationManager manager, List<NotificationGroupSource> groups) {
        for (NotificationGroupSource group : groups) {
            GroupSpec groupInfo = group.getGroupInfo();
            manager.createNotificationChannelGroup(new NotificationChannelGroup(groupInfo.id, context.getString(groupInfo.nameRes)));
            for (ChannelSpec spec : group.getChannels()) {
                NotificationChannel channel = new NotificationChannel(spec.id, context.getString(spec.nameRes), spec.importance);
                channel.setDescription(context.getString(spec.descriptionRes));
                channel.setGroup(groupInfo.id);
                manager.createNotificationChannel(channel);
            }
        }
    }
}
