package app.caldav;

import android.accounts.Account;
import android.content.Context;
import android.text.TextUtils;

import de.ralrenor.sardine.impl.CalDavSardineImpl;
import de.ralrenor.sardine.impl.SardineException;
import de.ralrenor.sardine.model.caldav.CalDavCalendar;
import de.ralrenor.sardine.model.caldav.CalDavPrincipal;
import de.ralrenor.sardine.model.caldav.CalendarHomeAndProxy;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import app.support.CalendarTools;
import provider.BaseProviderHelper;

import tk.beldavio.ical.exceptions.EncryptionMasterPasswordException;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.caldav.CalDavCalendarWrapper;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.model.models.AndroidCalendar;

/**
 * The CalDAV calls of account setup and sync over one {@link CalDavSardineImpl}: discovery
 * (principal, calendar-home-set, calendars), refreshing stored calendars, and the local schedule
 * and calendar that belong to a calendar of an account.
 */
public class CalDavClient {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.caldav.CalDavClient");

    /**
     * Discovers the user's calendars from a server URL: current-user-principal, its
     * calendar-home-set and the VEVENT calendars in each home, each with its properties (name,
     * colour, CTag, sync token, write access). Calendars of the principals the user is a proxy for
     * are added as shared; a proxy that cannot be read is skipped.
     */
    public static List<CalDavCalendarWrapper> listCalendars(String username, String url, CalDavSardineImpl sardine)
            throws IOException {
        LOG.info("Discovering calendars of {} at {}", username, url);
        CalDavPrincipal principal = sardine.getUserPrincipal(url);
        CalendarHomeAndProxy homes = sardine.getCalendarHomes(principal);

        List<CalDavCalendarWrapper> result = new ArrayList<>();
        for (String home : homes.getCalendarHomeSet()) {
            addCalendars(sardine, home, homes.getMailto(), false, result);
        }

        for (String proxy : homes.getCalendarProxies()) {
            try {
                CalDavPrincipal proxyPrincipal = new CalDavPrincipal(BaseProviderHelper.toUri(proxy));
                proxyPrincipal.setPrincipalName(BaseProviderHelper.toUri(proxy).getRawPath());
                CalendarHomeAndProxy proxyHomes = sardine.getCalendarHomes(proxyPrincipal);
                for (String home : proxyHomes.getCalendarHomeSet()) {
                    addCalendars(sardine, home, proxyHomes.getMailto(), true, result);
                }
            } catch (IOException e) {
                LOG.warn("Reading proxy {} failed: {}", proxy, e.getMessage());
            }
        }
        LOG.info("Found {} calendars.", result.size());
        return result;
    }

    private static void addCalendars(CalDavSardineImpl sardine, String home, String mailTo, boolean shared,
                                     List<CalDavCalendarWrapper> result) throws IOException {
        for (CalDavCalendar calendar : (List<CalDavCalendar>) sardine.getCalendars(home, false)) {
            // The listing names the collections only; their properties come from one PROPFIND
            // each.
            sardine.getCalendarInfo(calendar);
            calendar.setShared(shared);
            calendar.setMailTo(mailTo);
            if (findByUri(result, calendar.getFullUrl()) == null) {
                result.add(new CalDavCalendarWrapper(calendar, null));
            }
        }
    }

    /**
     * Reads the current properties (CTag, sync token, name, colour, access) of the stored
     * calendars. When one of them cannot be read any more (moved or deleted on the server), the
     * account's calendars are discovered again from its base URI instead.
     */
    public static List<CalDavCalendarWrapper> fetchCalendars(String username, String baseUri, CalDavSardineImpl sardine,
                                                             List<CalDavCalendar> calendars) throws IOException {
        List<CalDavCalendarWrapper> result = new ArrayList<>();
        try {
            for (CalDavCalendar calendar : calendars) {
                sardine.getCalendarInfo(calendar);
                result.add(new CalDavCalendarWrapper(calendar, null));
            }
        } catch (SardineException e) {
            LOG.warn("Stored calendar could not be read ({}), discovering calendars again…", e.getStatusCode());
            return listCalendars(username, baseUri, sardine);
        }
        return result;
    }

    /**
     * The wrapper whose calendar has exactly this full URL, or null.
     */
    public static CalDavCalendarWrapper findByUri(List<CalDavCalendarWrapper> wrappers, String fullUri) {
        for (CalDavCalendarWrapper wrapper : wrappers) {
            if (TextUtils.equals(wrapper.getCalendar().getFullUrl(), fullUri)) {
                return wrapper;
            }
        }
        return null;
    }

    /**
     * The CalDAV schedule that holds the jobs of one calendar, stored under "username@fullUri".
     * A calendar without one gets a new schedule, storing result overviews as the CalDAV
     * preference says.
     */
    public static Schedule getSchedule(Preferences preferences, Database database, String username, CalendarInfo calendarInfo) {
        Schedule schedule = database.getScheduleByCalendarUri(username, calendarInfo.getFullUri());
        if (schedule == null) {
            schedule = new Schedule(false, false, false, preferences.isStoreOverviewCalDAV());
            schedule.setType(Schedule.TYPE.CALDAV);
            schedule.setAccountName(username, calendarInfo.getFullUri());
            try {
                schedule = database.saveSchedule(schedule);
            } catch (EncryptionMasterPasswordException e) {
                // Only a schedule with an input adapter is encrypted; a CalDAV schedule has none.
                throw new IllegalStateException(e);
            }
        }
        return schedule;
    }

    /**
     * The device calendar of the account that stands for this server calendar, or null.
     */
    public static AndroidCalendar getAndroidCalendar(Context context, Account account, CalendarInfo calendarInfo) {
        return CalendarTools.findCalendarByAccount(context, account.name, account.type, calendarInfo.getFullUri());
    }
}
