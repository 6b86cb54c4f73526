/*
 * Describes one CalDAV calendar (color, display name, URLs, access mode, sharing) and builds it
 * from sardine calendar objects or from a delimited string. toString(separator) and
 * fromString(string, delimiter) form a pair: five fields in fixed order, with commas in the
 * display name written as %2C. equals and hashCode rest on fullUri alone. equalsSemantically
 * compares URLs with scheme and host removed, and attributesEquals compares color, name and access
 * mode.
 */
package tk.beldavio.ical.model.caldav;

import android.graphics.Color;
import android.text.TextUtils;

import de.ralrenor.sardine.model.caldav.CalDavCalendar;

import java.io.Serializable;
import java.util.ArrayList;
import java.util.List;

public class CalendarInfo implements Serializable, Comparable<CalendarInfo> {

    public static List<CalendarInfo> fromCaldavWrapperList(List<CalDavCalendarWrapper> wrappers) {
        List<CalendarInfo> list = new ArrayList<>(wrappers.size());
        for (CalDavCalendarWrapper wrapper : wrappers) {
            list.add(fromCalDavCalendar(wrapper.getCalendar()));
        }
        return list;
    }

    /**
     * Sets READ_WRITE or READ_ONLY from the server's write flag, so the UNKOWN default never
     * survives this path.
     */
    public static CalendarInfo fromCalDavCalendar(CalDavCalendar calendar) {
        CalendarInfo info = new CalendarInfo();
        info.setColor(calendar.getCalendarColor());
        info.setDisplayName(calendar.getDisplayName());
        info.setFullUri(calendar.getFullUrl());
        info.setCalendarHome(calendar.getBaseUrl());
        info.setAccessMode(calendar.isCanWrite() ? CalendarInfo.ACCESS_MODE.READ_WRITE
                : CalendarInfo.ACCESS_MODE.READ_ONLY);
        info.isShared = calendar.isShared();
        info.mailTo = calendar.getMailTo();

        return info;
    }

    public static CalendarInfo fromString(String string, String delimiter) {
        String[] split = string.split(delimiter, -1);
        CalendarInfo info = new CalendarInfo();
        if (!TextUtils.isEmpty(split[0])) {
            info.setColor(split[0]);
        }
        if (!TextUtils.isEmpty(split[1])) {
            if (split[1].contains("%2C")) {
                info.setDisplayName(split[1].replace("%2C", ","));
            } else {
                info.setDisplayName(split[1]);
            }
        }
        if (!TextUtils.isEmpty(split[2])) {
            info.setFullUri(split[2]);
        }
        if (split.length > 3 && !TextUtils.isEmpty(split[3])) {
            info.setCalendarHome(split[3]);
        }
        if (split.length > 4 && !TextUtils.isEmpty(split[4])) {
            try {
                // An ordinal is tried first. A non-number or out-of-range index falls back to
                // reading the field as a boolean: "true" gives READ_WRITE and anything else
                // READ_ONLY.
                info.setAccessMode(ACCESS_MODE.values()[Integer.parseInt(split[4])]);
            } catch (Exception e) {
                info.setAccessMode(Boolean.parseBoolean(split[4]) ? CalendarInfo.ACCESS_MODE.READ_WRITE :
                        CalendarInfo.ACCESS_MODE.READ_ONLY);
            }
        }

        return info;
    }

    private static final long serialVersionUID = -4163999362279843025L;

    /**
     * Transient, like password below: neither is kept by Java serialization.
     */
    private transient String baseUri;

    private String calendarHome;

    private String color;

    private ACCESS_MODE accessMode = ACCESS_MODE.UNKOWN;

    private String displayName;

    private String fullUri;

    private boolean isShared;

    private String mailTo;

    private String username;

    private transient String password;

    public boolean attributesEquals(CalendarInfo info) {
        if (info == null) {
            return false;
        }

        if (!TextUtils.equals(color, info.color)) {
            return false;
        }
        if (!TextUtils.equals(displayName, info.displayName)) {
            return false;
        }

        // A READ_ONLY_FORCED mode on this object skips the access mode check, so the result can
        // differ when the two objects swap roles.
        if (accessMode != ACCESS_MODE.READ_ONLY_FORCED && accessMode != info.accessMode) {
            return false;
        }

        return true;
    }

    @Override
    public boolean equals(Object o) {
        if (this == o) {
            return true;
        }
        if (o == null) {
            return false;
        }
        if (getClass() != o.getClass()) {
            return false;
        }

        CalendarInfo other = (CalendarInfo) o;

        if (fullUri == null) {
            if (other.fullUri != null) {
                return false;
            }
        } else if (!fullUri.equals(other.fullUri)) {
            return false;
        }

        return true;
    }

    public boolean equalsSemantically(CalendarInfo info) {
        // Compares the URLs case-insensitively after scheme and host are stripped, so the same
        // path counts as one calendar regardless of http/https or host.
        return getRelativeCalendarUrl().equalsIgnoreCase(info.getRelativeCalendarUrl());
    }

    /**
     * Falls back to Color.BLUE when the color is empty or Color.parseColor rejects it.
     */
    public int getIntColor() {
        if (!TextUtils.isEmpty(color)) {
            try {
                return Color.parseColor(color);
            } catch (Exception e) {
                // ignore
            }

        }
        return Color.BLUE;
    }

    /**
     * Writes color, display name, full URI, calendar home and access mode ordinal, joined by
     * separator, with null fields left empty.
     */
    public String toString(String separator) {
        StringBuilder sb = new StringBuilder();
        if (color != null) {
            sb.append(color);
        }
        sb.append(separator);
        if (displayName != null) {
            if (displayName.contains(",")) {
                sb.append(displayName.replace(",", "%2C"));
            } else {
                sb.append(displayName);
            }
        }
        sb.append(separator);
        if (fullUri != null) {
            sb.append(fullUri);
        }
        sb.append(separator);
        if (calendarHome != null) {
            sb.append(calendarHome);
        }
        sb.append(separator);
        if (accessMode != null) {
            sb.append(accessMode.ordinal());
        }

        return sb.toString();
    }

    @Override
    public int compareTo(CalendarInfo another) {
        String a = displayName == null ? "" : displayName;
        String b = another.displayName == null ? "" : another.displayName;
        return a.compareTo(b);
    }

    @Override
    public String toString() {
        return "CalendarInfo [color=" + color + ", displayName=" + displayName + ", fullUri=" + fullUri + "]";
    }

    public ACCESS_MODE getAccessMode() {
        return accessMode;
    }

    public String getBaseUri() {
        return baseUri;
    }

    public String getCalendarHome() {
        return calendarHome;
    }

    public String getColor() {
        return color;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFullUri() {
        return fullUri;
    }

    public String getMailTo() {
        return mailTo;
    }

    public String getPassword() {
        return password;
    }

    public String getRelativeCalendarUrl() {
        String cUrl = fullUri;
        // remove http and friends
        cUrl = cUrl.replaceFirst("http[s]?://", "");
        // remove user and domain
        cUrl = cUrl.replaceFirst(".*?/", "");
        return cUrl;
    }

    public String getUsername() {
        return username;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((fullUri == null) ? 0 : fullUri.hashCode());
        return result;
    }

    public boolean isShared() {
        return isShared;
    }

    public void setAccessMode(ACCESS_MODE accessMode) {
        this.accessMode = accessMode;
    }

    public void setBaseUri(String baseUri) {
        this.baseUri = baseUri;
    }

    public void setCalendarHome(String calendarHome) {
        this.calendarHome = calendarHome;
    }

    public void setColor(String color) {
        this.color = color;
    }

    public void setDisplayName(String displayName) {
        this.displayName = displayName;
    }

    public void setFullUri(String fullUri) {
        this.fullUri = fullUri;
    }

    public void setPassword(String password) {
        this.password = password;
    }

    public void setUsername(String username) {
        this.username = username;
    }

    /**
     * toString(separator) stores the ordinal and fromString reads it back, so reordering or
     * inserting constants changes what saved strings mean. canWrite is true for UNKOWN and
     * READ_WRITE.
     */
    public enum ACCESS_MODE {
        UNKOWN(true), READ_ONLY(false), READ_WRITE(true), READ_ONLY_FORCED(false);

        private boolean canWrite;

        private ACCESS_MODE(boolean canWrite) {
            this.canWrite = canWrite;
        }

        public boolean isCanWrite() {
            return canWrite;
        }
    }

}
