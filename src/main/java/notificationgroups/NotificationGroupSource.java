package notificationgroups;

import java.util.List;

import app.notifications.NotificationHelper;

/**
 * A group of notification channels: the channel group, its channels, and the channel types for
 * running and finished operations.
 */
public interface NotificationGroupSource {

    List<NotificationHelper.ChannelSpec> getChannels();

    String getRunningType();

    String getFinishedType();

    NotificationHelper.GroupSpec getGroupInfo();
}
