/*
 * Describes the notification channels and the group for transfer jobs. Running, success, failed
 * and fatal each get their own channel id and importance. getRunningType and getFinishedType
 * report the running and success ids. The failed and fatal channels are reached only through their
 * public fields.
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

@TargetApi(26)
public class Transfer extends BaseNotificationGroup implements NotificationGroupSource, Serializable
{
	/**
	 * Group id passed with the group's name resource in getGroupInfo.
	 */
	private static String groupName = "transferGroup";

	public static String runningType = "transferRunning";
	public static String successType = "transferSuccess";
	public static String failedType = "transferFailed";
	public static String fatalType = "transferFatal";

	// last argument is the channel importance
	@Override
	public List<NotificationHelper.ChannelSpec> getChannels()
	{
		List<NotificationHelper.ChannelSpec> list = new ArrayList<>();
		// On Android's importance scale, running is low (2), success and failed are default (3)
		// and fatal is high (4).
		list.add(new NotificationHelper.ChannelSpec(runningType, ResourceIds._not_transferRunning_name, ResourceIds._not_transferRunning_desc, 2));
		list.add(new NotificationHelper.ChannelSpec(successType, ResourceIds._not_transferSuccess_name, ResourceIds._not_transferSuccess_desc, 3));
		list.add(new NotificationHelper.ChannelSpec(failedType, ResourceIds._not_transferFailed_name, ResourceIds._not_transferFailed_desc, 3));
		list.add(new NotificationHelper.ChannelSpec(fatalType, ResourceIds._not_transferFatal_name, ResourceIds._not_transferFatal_desc, 4));
		return list;
	}

	@Override
	public String getRunningType()
	{
		return runningType;
	}

	@Override
	public String getFinishedType()
	{
		// Returns the success channel even for jobs that end badly; callers wanting failedType or
		// fatalType must name them directly.
		return successType;
	}

	@Override
	public NotificationHelper.GroupSpec getGroupInfo()
	{
		return new NotificationHelper.GroupSpec(groupName, ResourceIds._not_general_transfer_group);
	}
}
