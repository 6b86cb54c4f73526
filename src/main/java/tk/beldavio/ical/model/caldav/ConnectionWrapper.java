/*
 * Adds connection state to a CalendarInfo so that calendars found on a server can be matched
 * against stored ones. mergeCalendarInfos combines the two lists. Entries present on both sides
 * are marked connected, and entries only on the server stay unconnected. Stored entries missing
 * from the server are kept but marked invalid. compareTo orders connected before unconnected, then
 * valid before invalid, then by display name.
 */
package tk.beldavio.ical.model.caldav;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.Iterator;
import java.util.List;

public class ConnectionWrapper implements Comparable<ConnectionWrapper>, Serializable {

    /**
     * A null list yields an empty list; each wrapper starts unconnected and valid.
     */
    public static List<ConnectionWrapper> fromConnectionInfo(List<CalendarInfo> infos) {
        List<ConnectionWrapper> list = new ArrayList<>(infos == null ? 0 : infos.size());
        if (infos == null) {
            return list;
        }
        for (CalendarInfo info : infos) {
            list.add(new ConnectionWrapper(info));
        }
        return list;
    }

    /**
     * Both arguments are changed: matched entries are removed from oldCalendarInfos, and new
     * wrappers get their flags and possibly their access mode set. Example: old [A, B] and new
     * [A', C], where A' equalsSemantically A, gives [A' connected, C unconnected, B connected but
     * invalid].
     */
    public static List<ConnectionWrapper> mergeCalendarInfos(
            List<ConnectionWrapper> oldCalendarInfos, List<ConnectionWrapper> newCalendarInfos,
            boolean keepOldAccessModes) {

        List<ConnectionWrapper> resultList = new ArrayList<>();

        for (ConnectionWrapper newCalendarInfo : newCalendarInfos) {
            Iterator<ConnectionWrapper> oldIterator = oldCalendarInfos.iterator();
            resultList.add(newCalendarInfo);
            while (oldIterator.hasNext()) {
                ConnectionWrapper oldCalendarInfo = oldIterator.next();
                if (oldCalendarInfo.getCalendarInfo().equalsSemantically(newCalendarInfo.getCalendarInfo())) {
                    newCalendarInfo.setConnected(true);
                    // Copying the old mode keeps whatever mode the stored entry had; the server's
                    // own mode stays available through remoteAccessLevel.
                    if (keepOldAccessModes) {
                        newCalendarInfo.getCalendarInfo().setAccessMode(
                                oldCalendarInfo.getCalendarInfo().getAccessMode());
                    }
                    // Removing the match keeps it from being appended again as invalid in the loop
                    // below.
                    oldIterator.remove();
                }
            }
        }

        // add the remaining, not-anymore valid connections, to the list
        for (ConnectionWrapper oldCalendarInfo : oldCalendarInfos) {
            oldCalendarInfo.isValid = false;
            oldCalendarInfo.isConnected = true;
            resultList.add(oldCalendarInfo);
        }

        return resultList;
    }

    private CalendarInfo info;

    private boolean isConnected = false;

    private boolean isValid = true;

    /**
     * Captured at construction, before mergeCalendarInfos may overwrite the info's access mode.
     */
    private CalendarInfo.ACCESS_MODE remoteAccessLevel;

    public ConnectionWrapper(CalendarInfo info) {
        this.info = info;
        this.remoteAccessLevel = info.getAccessMode();
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null || getClass() != o.getClass()) {
            return false;
        }

        ConnectionWrapper that = (ConnectionWrapper) o;

        if (isConnected != that.isConnected) {
            return false;
        }
        if (isValid != that.isValid) {
            return false;
        }
        //noinspection RedundantIfStatement
        if (info != null ? !info.equals(that.info) : that.info != null) {
            return false;
        }

        return true;
    }

    public CalendarInfo getCalendarInfo() {
        return info;
    }

    public CalendarInfo.ACCESS_MODE getRemoteAccessLevel() {
        return remoteAccessLevel;
    }

    @Override
    public int hashCode() {
        int result = info != null ? info.hashCode() : 0;
        result = 31 * result + (isConnected ? 1 : 0);
        result = 31 * result + (isValid ? 1 : 0);
        return result;
    }

    public boolean isConnected() {
        return isConnected;
    }

    public boolean isValid() {
        return isValid;
    }

    private void setConnected(boolean isConnected) {
        this.isConnected = isConnected;
    }

    @Override
    public int compareTo(ConnectionWrapper another) {
        if (this.isConnected && !another.isConnected) {
            return -1;
        } else if (!this.isConnected && another.isConnected) {
            return 1;
        }

        if (this.isValid && !another.isValid) {
            return -1;
        } else if (!this.isValid && another.isValid) {
            return 1;
        }

        return this.info.compareTo(another.info);
    }
}
