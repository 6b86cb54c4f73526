/*
 * Describes the notification channels and the group for background work as four channels, each
 * with an id string and an importance. getRunningType and getFinishedType tell the notification
 * code which of those ids to use for progress and completion. Other callers can reach the two
 * remaining channels through the public id fields.
 */
package tk.beldavio.ical.notifications.groups.impl;

import android.annotation.TargetApi;

import app.notifications.NotificationHelper;

import notificationgroups.BaseNotificationGroup;
import notificationgroups.NotificationGroupSource;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

import app.resources.ResourceIds;

/**
 * Notification channels and channel groups exist from API level 26.
 */
@TargetApi(26)
public class Background extends BaseNotificationGroup implements NotificationGroupSource, Serializable
{
	/**
	 * Group id passed with the group's name resource in getGroupInfo.
	 */
	private static String groupName = "backgroundGroup";

	/**
	 * These public strings are the channel ids. Code that posts a notification uses them to pick
	 * its channel.
	 */
	public static String runningType = "backgroundRunning";
	public static String finishedType = "backgroundFinished";

	public static String runningStatus = "backgroundRunningStatus";

	public static String interactionType = "backgroundInteraction";

	// last argument is the channel importance
	@Override
	public List<NotificationHelper.ChannelSpec> getChannels()
	{
		List<NotificationHelper.ChannelSpec> list = new ArrayList<>();
		// On Android's NotificationManager importance scale, 2 is low, 4 is high and 5 is max.
		// Here the running and running-status channels are low, finished is high and interaction
		// is max.
		list.add(new NotificationHelper.ChannelSpec(runningType,
				ResourceIds._not_backgroundRunning_name,
				ResourceIds._not_backgroundRunning_desc,
				2));
		list.add(new NotificationHelper.ChannelSpec(finishedType, ResourceIds._not_backgroundFinished_name, ResourceIds._not_backgroundFinished_desc, 4));
		list.add(new NotificationHelper.ChannelSpec(runningStatus, ResourceIds._not_backgroundRunningStatus_name, ResourceIds._not_backgroundRunningStatus_desc, 2));
		list.add(new NotificationHelper.ChannelSpec(interactionType,
				ResourceIds._not_backgroundInteraction_name,
				ResourceIds._not_backgroundInteraction_desc,
				5));
		return list;
	}

	@Override
	public String getRunningType()
	{
		// Running notifications use the runningStatus channel. Its id string differs from
		// runningType's.
		return runningStatus;
	}

	@Override
	public String getFinishedType()
	{
		return finishedType;
	}

	@Override
	public NotificationHelper.GroupSpec getGroupInfo()
	{
		return new NotificationHelper.GroupSpec(groupName, ResourceIds._not_general_background_group);
	}
}
