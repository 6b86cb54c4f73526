/*
 * Builds the fixed list of four notification group sources that the app's channel setup works
 * from.
 */
package keys;

import java.util.Arrays;
import java.util.List;

import notificationgroups.NotificationGroupSource;

import tk.beldavio.ical.notifications.groups.impl.Background;
import tk.beldavio.ical.notifications.groups.impl.Export;
import tk.beldavio.ical.notifications.groups.impl.Import;
import tk.beldavio.ical.notifications.groups.impl.Transfer;

/**
 * The app's notification groups, whose channels NotificationHelper creates.
 */
public abstract class KeyProvider {

    public static List<NotificationGroupSource> get() {
        // Each call creates new group instances; the order of the list is Background, Import,
        // Export, Transfer.
        return Arrays.<NotificationGroupSource>asList(new Background(), new Import(), new Export(), new Transfer());
    }
}
