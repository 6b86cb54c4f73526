package app.notifications.channels;

import tk.beldavio.ical.notifications.groups.impl.Background;

/**
 * Channel ids used outside the notification groups' own types.
 */
public abstract class NotificationChannels2 {

    /**
     * Errors that offer the user an action to fix them go to the background group's interaction
     * channel.
     */
    public static final String ERRORS = Background.interactionType;
}
