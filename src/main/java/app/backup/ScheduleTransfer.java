package app.backup;

import android.content.Context;
import android.net.Uri;

import java.util.LinkedList;
import java.util.List;
import java.util.Set;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

import app.backup.SettingsTransfer.TransferStats;
import app.support.CalendarTools;
import app.support.DialogFactory;

import tk.beldavio.ical.exceptions.EncryptionMasterPasswordException;
import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Schedule;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.services.jobservice.JobService;

/**
 * Imports and exports the configured schedules as JSON, together with the Android calendars
 * they refer to.
 */
abstract class ScheduleTransfer
{

    /**
     * Exports schedules from the database into the given JSONArray. Schedules of the given types,
     * except CalDAV schedules, are appended as JSONObject. The statistics object will be filled
     * according to the exported schedules.
     *
     * @param context        the context to access the database to read schedules.
     * @param schedules      the JSONArray to write the exported schedules to.
     * @param stats          statistics object that will be filled.
     * @param scheduleTypes  the types of schedules to export.
     */
    static void exportSchedules(Context context, JSONArray schedules, TransferStats stats,
                                Set<Schedule.TYPE> scheduleTypes)
            throws JSONException
    {
        // All schedules are read. Filtering by type happens in the loop.
        List<Schedule> syncSchedules = Database.getInstance(context).getSchedules(null, true);
        // Loaded once, so each per-schedule lookup below searches this list without another query.
        List<AndroidCalendar> androidCalendars = CalendarTools.loadAllCalendars(context);

        for (Schedule schedule : syncSchedules)
        {
            // CalDAV schedules are not exported here
            if (schedule.getType() == Schedule.TYPE.CALDAV)
            {
                continue;
            }

            // An empty type set exports nothing.
            if (!scheduleTypes.contains(schedule.getType()))
            {
                continue;
            }

            JSONObject jsonObject = schedule.toJSON();

            //find corresponding Android calendar
            AndroidCalendar calendar =
                    CalendarTools.findCalendarInList(schedule.getCalendarId(), androidCalendars);

            // The key is left out when the ID matches no calendar on this device. Import treats
            // that as no source calendar.
            if (calendar != null)
            {
                jsonObject.put("calendar", calendar.toJSON());
            }

            // Looked up for every type, though import uses it only for TRANSFER schedules.
            AndroidCalendar androidCalendar2 =
                    CalendarTools.findCalendarInList(schedule.getDestinationCalendarId(), androidCalendars);

            if (androidCalendar2 != null)
            {
                jsonObject.put("calendar2", androidCalendar2.toJSON());
            }

            schedules.put(jsonObject);
            // Indexed by enum ordinal. TransferStats sizes the arrays to
            // Schedule.TYPE.values().length.
            stats.scheduleCounts[schedule.getType().ordinal()]++;
        }
    }


    /**
     * Each entry is skipped if an equal schedule is already stored, and otherwise the user is
     * asked for its calendar. Nothing is saved until every entry has been parsed and every picker
     * answered, so a JSONException on a later entry leaves the database unchanged.
     */
    static void importSchedules(Context context, JSONArray schedules, TransferStats stats)
            throws JSONException, EncryptionMasterPasswordException
    {
        // import schedules
        List<Schedule> existingSchedules = Database.getInstance(context).getSchedules(null, true);
        List<Schedule> toImport = new LinkedList<>();

        // Loaded once; entries from the backup are matched against this in-memory list.
        List<AndroidCalendar> androidCalendars = CalendarTools.loadAllCalendars(context);

        for (int i = 0; i < schedules.length(); i++)
        {
            JSONObject jsonObject = schedules.getJSONObject(i);

            Schedule schedule = Schedule.fromJSON(jsonObject);

            // Compared only with schedules already in the database. toImport is not checked, so
            // two equal entries in the same array are both imported.
            if (existingSchedules.contains(schedule))
            {
                stats.skippedScheduleCounts[schedule.getType().ordinal()]++;
                continue;
            }

            // Counted as imported before the calendar is chosen and before saving.
            stats.scheduleCounts[schedule.getType().ordinal()]++;
            // The list holds this same object, so the calendar IDs set below reach the saved
            // schedule.
            toImport.add(schedule);

            AndroidCalendar calendarOnSource = null;
            AndroidCalendar calendarOnTarget = null;

            // Find correct Android calendar
            if (jsonObject.has("calendar") && !jsonObject.isNull("calendar"))
            {
                calendarOnSource = AndroidCalendar.fromJSON(jsonObject.getJSONObject("calendar"));

                for (AndroidCalendar androidCalendar : androidCalendars)
                {
                    // Calendar IDs differ between devices, so matching uses the stored properties.
                    // The first match wins.
                    if (calendarOnSource.equalsSemantically(androidCalendar))
                    {
                        calendarOnTarget = androidCalendar;
                        break;
                    }
                }
            }

            // A return of 0 keeps the calendar ID read from JSON, -1 creates a calendar from the
            // backed-up properties, and any other value is used as the ID.
            long calendarId = DialogFactory
                    .showCalendarPicker(context, schedule, calendarOnSource, calendarOnTarget, true);

            if (calendarId != 0)
            {
                if (calendarId == -1)
                {
                    // create new calendar

                    calendarId = createCalendar(context, calendarOnSource);
                }
                schedule.setCalendarId(calendarId);
            }

            AndroidCalendar androidCalendar2 = null;
            AndroidCalendar androidCalendar2OnTarget = null;

            if (jsonObject.has("calendar2") && !jsonObject.isNull("calendar2"))
            {
                androidCalendar2 = AndroidCalendar.fromJSON(jsonObject.getJSONObject("calendar2"));

                for (AndroidCalendar androidCalendar : androidCalendars)
                {
                    if (androidCalendar2.equalsSemantically(androidCalendar))
                    {
                        androidCalendar2OnTarget = androidCalendar;
                        break;
                    }
                }
            }

            // Only TRANSFER schedules ask for a destination calendar. For other types the parsed
            // "calendar2" is not used.
            if (schedule.getType() == Schedule.TYPE.TRANSFER)
            {

                calendarId = DialogFactory
                        .showCalendarPicker(context, schedule, androidCalendar2, androidCalendar2OnTarget, false);

                if (calendarId != 0)
                {
                    if (calendarId == -1)
                    {
                        // create new calendar
                        calendarId = createCalendar(context, androidCalendar2);

                    }
                    schedule.setDestinationCalendarId(calendarId);
                }
            }
        }

        // Saving happens only after the loop, so the database is never left half-imported by a
        // parse failure.
        Database database = Database.getInstance(context);

        // insert schedules to database
        for (Schedule schedule : toImport)
        {

            database.saveSchedule(schedule);
            // Each saved schedule gets a job whose start is its next sync time.
            JobService.requestRetrigger("ScheduleImport", context, JobService.createWhoFromSchedule(schedule).setNextSync(schedule
                    .getNextSync()));
        }
    }


    /**
     * Creates a new Android calendar with the properties of the given calendar object.
     *
     * @param context  the current context to access the database with.
     * @param calendar the calendar object to copy the properties from.
     * @return the calendar ID of the newly created calendar.
     */
    private static long createCalendar(Context context, AndroidCalendar calendar)
    {
        // create new calendar
        AndroidCalendar.Builder builder = new AndroidCalendar.Builder();
        Uri insertedCalendar =
                builder.name(calendar.getName())
                        .displayName(calendar.getDisplayName())
                        .owner(calendar.getOwnerAccount())
                        .accountType(calendar.getAccountType())
                        .accountName(calendar.getAccountName())
                        .color(calendar.getColor())
                        .insert(context);


        // The insert Uri ends in the new row ID, so ".../calendars/42" gives 42. A non-numeric
        // segment throws NumberFormatException.
        return Long.parseLong(insertedCalendar.getLastPathSegment());
    }
}
