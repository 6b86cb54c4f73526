/*
 * Pairs a CalDAV calendar from the sardine library with the Android account and Android calendar
 * it relates to, and orders such pairs. account and androidCalendar are transient, so after Java
 * serialization only the calendar remains and both come back null.
 */
package tk.beldavio.ical.model.caldav;

import android.accounts.Account;

import de.ralrenor.sardine.model.caldav.CalDavCalendar;

import java.io.Serializable;

import tk.beldavio.ical.model.models.AndroidCalendar;

public class CalDavCalendarWrapper implements Comparable<CalDavCalendarWrapper>, Serializable {
    private transient Account account;

    private transient AndroidCalendar androidCalendar;

    private CalDavCalendar calendar;

    public CalDavCalendarWrapper(CalDavCalendar calendar, Account account) {
        this.calendar = calendar;
        this.account = account;
    }

    @Override
    public int compareTo(CalDavCalendarWrapper another) {
        if (account == null && another.account == null || account != null && another.account != null) {
            return calendar.getDisplayName().compareTo(another.calendar.getDisplayName());
        } else {
            if (account == null) {
                return 1;
            }
            return -1;
        }
    }

    public Account getAccount() {
        return account;
    }

    public AndroidCalendar getAndroidCalendar() {
        return androidCalendar;
    }

    public CalDavCalendar getCalendar() {
        return calendar;
    }

    public void setAccount(Account account) {
        this.account = account;
    }

    public void setAndroidCalendar(AndroidCalendar androidCalendar) {
        this.androidCalendar = androidCalendar;
    }

    public void setCalendar(CalDavCalendar calendar) {
        this.calendar = calendar;
    }

    @Override
    public String toString() {
        return "CalDavCalendarWrapper [calendar=" + calendar + ", account=" + account + "]";
    }

}
