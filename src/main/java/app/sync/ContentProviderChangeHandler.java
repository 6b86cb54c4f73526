/*
 * When the calendar provider reports a change, finds the accounts of this app's account type that
 * own calendars with dirty events and starts a forced job for each eligible one through
 * JobService. It runs two queries in order: first the calendars of the account type, then the
 * dirty events limited to those calendar ids. The matching calendars are mapped back to account
 * names. Each account is then skipped if it cannot be found, its interval setting does not apply,
 * or the last job of any of its calendars ended with a status other than SUCCESS.
 */
package app.sync;

import android.accounts.Account;
import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;

import app.provider.proxy.BaseProvider;
import app.io.IoUtils;
import query.QueryBuilder;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.HashMap;
import java.util.HashSet;
import java.util.Map;
import java.util.Set;

import tk.beldavio.ical.model.Database;
import tk.beldavio.ical.model.Job;
import tk.beldavio.ical.model.caldav.CalendarInfo;
import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.Event;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.tools.caldav.AccountHelper;

public abstract class ContentProviderChangeHandler
{
    private static final Logger            logger = LoggerFactory.getLogger("tk.beldavio.ical.services.jobservice.ContentProviderChangeHandler");

    /**
     * Checks who is interested into changes found.
     *
     * @param context
     *            The {@link android.content.Context}.
     */
    public static void handleContentChange(Context context)
    {
        logger.debug("Notified content change…");
        // try to determine if the change in content provider has something to
        // do with synchronization
        try
        {
            // Every exception from the check is caught and logged here, so a failed lookup never
            // reaches the caller.
            resyncChangedAccounts(context);
        }
        catch (Exception e)
        {
            logger.error("Failed to check for calendar content update...", e);
        }
    }

    private static void resyncChangedAccounts(Context context)
    {
        BaseProvider proxy = BaseProvider.forResolver(context);
        // Keyed by calendar row id; several calendars can share one account name.
        Map<Long, String> calendars = new HashMap<>();
        Cursor c = null;

        try
        {
            // Column order matters: index 0 is read as the calendar id and index 1 as the account
            // name.
            c = new QueryBuilder(AndroidCalendar.CONTENT_URI).columns(AndroidCalendar._ID, AndroidCalendar.ACCOUNT_NAME)
                    .where(AndroidCalendar.ACCOUNT_TYPE, "tk.beldavio.icalimportexport")
                    .query(proxy);

            while (c.moveToNext())
                calendars.put(c.getLong(0), c.getString(1));
        }
        finally
        {
            // Runs even if the query or iteration throws, because the same cursor variable is
            // reused for the second query below.
            IoUtils.closeQuietly(c);
        }

        // nobody to notify...
        if (calendars.size() <= 0)
        {
            logger.debug("Nobody to notify…");
            return;
        }

        // Builds dirty = 1 AND a group of calendar id tests. The first id opens the group with
        // andGroupEquals and each later id is added with orEquals. For ids 3 and 7 this gives
        // dirty = 1 AND (calendar id 3 OR calendar id 7). The map is non-empty here, so the group
        // is always opened before endGroup closes it.
        QueryBuilder qb = new QueryBuilder(Event.CONTENT_URI).columns(Event.CALENDAR_ID, Event._ID);

        qb.where(Event.DIRTY, 1);

        boolean first = true;

        for (long id : calendars.keySet())
        {
            if (first)
            {
                qb.andGroupEquals(Event.CALENDAR_ID, id);
                first = false;
            }
            else
            {
                qb.orEquals(Event.CALENDAR_ID, id);
            }
        }

        qb.endGroup();

        // Only the keys, the dirty calendar ids, are used below; the event id value keeps just the
        // last row seen per calendar.
        Map<Long, Long> dirtyCalendars = new HashMap<>();

        try
        {
            c = qb.query(proxy);

            while (c.moveToNext())
                dirtyCalendars.put(c.getLong(0), c.getLong(1));
        }
        finally
        {
            IoUtils.closeQuietly(c);
        }

        // Now filter again the subscribed calendars ...

        Set<String> publicNames = new HashSet<>();

        // Collapses dirty calendar ids to account names in a set, so an account with several dirty
        // calendars is handled once.
        for (Map.Entry<Long, String> entry : calendars.entrySet())
        {
            if (dirtyCalendars.containsKey(entry.getKey()))
                publicNames.add(entry.getValue());
        }

        if (publicNames.size() > 0)
        {
            AccountHelper accountHelper = new AccountHelper(context);
            Database db = Database.getInstance(context);

            for (String name : publicNames)
            {
                Account account = accountHelper.getAccountByName(name);

                if (account == null)
                {
                    logger.debug("Could not find account: {}", name);
                    continue;
                }

                // Check, if refresh is set to be not automatically..

                if (!accountHelper.getSettings(account).getInterval().applies())
                {
                    continue;
                }

                if (ContentResolver.isSyncActive(account, AndroidCalendar.AUTHORITY))
                {
                    logger.debug("Sync already running…");
                }

                // Check, if none of the last jobs went wrong.
                boolean jobFailed = false;
                // A null job counts as fine, as does a SUCCESS status. Any other status on any
                // calendar stops the scan and skips the whole account.
                for (CalendarInfo info : accountHelper.getCalendarInfos(account))
                {
                    Job job = db.getLastJob(db.getScheduleByCalendarUri(info.getUsername(), info.getFullUri()).getId());

                    if (job == null || job.getStatus() == Job.STATUS.SUCCESS)
                    {
                        continue;
                    }

                    logger.info("Don't trigger resync for account because one of the last jobs failed.");

                    jobFailed = true;
                    break;
                }

                if (jobFailed)
                    continue;

                JobService.startForced(
                        "ContentProviderChange",
                        context,
                        JobService.createWhoForAccount(context, account),
                        false);

                logger.debug("Starting sync…");
            }
        }
        else
        {
            logger.debug("Nobody to notify…");
        }
    }
}
