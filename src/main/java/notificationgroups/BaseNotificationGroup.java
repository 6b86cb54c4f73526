package notificationgroups;

/**
 * The base of the app's notification groups (Background, Import, Export, Transfer).
 */
public abstract class BaseNotificationGroup implements NotificationGroupSource {
}
