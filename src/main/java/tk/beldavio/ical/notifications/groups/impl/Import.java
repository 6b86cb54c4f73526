/*
 * Describes the notification channels and the group for import jobs. Running, success, failed and
 * fatal each get their own channel id and importance. getRunningType and getFinishedType report
 * the running and success ids. The failed and fatal channels are reached only through their public
 * fields.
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
public class Import extends BaseNotificationGroup implements NotificationGroupSource, Serializable
{
	/**
	 * Group id passed with the group's name resource in getGroupInfo.
	 */
	private static String groupName = "importGroup";

	public static String runningType = "importRunning";
	public static String successType = "importSuccess";
	public static String failedType = "importFailed";
	public static String fatalType = "importFatal";

	// last argument is the channel importance
	@Override
	public List<NotificationHelper.ChannelSpec> getChannels()
	{
		List<NotificationHelper.ChannelSpec> list = new ArrayList<>();
		// On Android's importance scale, running is low (2), success and failed are default (3)
		// and fatal is high (4).
		list.add(new NotificationHelper.ChannelSpec(runningType, ResourceIds._not_importRunning_name, ResourceIds._not_importRunning_desc, 2));
		list.add(new NotificationHelper.ChannelSpec(successType, ResourceIds._not_importSuccess_name, ResourceIds._not_importSuccess_desc, 3));
		list.add(new NotificationHelper.ChannelSpec(failedType, ResourceIds._not_importFailed_name, ResourceIds._not_importFailed_desc, 3));
		list.add(new NotificationHelper.ChannelSpec(fatalType, ResourceIds._not_importFatal_name, ResourceIds._not_importFatal_desc, 4));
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
		return new NotificationHelper.GroupSpec(groupName, ResourceIds._not_general_import_group);
	}
}
