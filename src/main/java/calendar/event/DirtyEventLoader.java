/*
 * Collects the dirty events of one calendar and tidies their recurrence links along the way.
 * loadDirtyEvents queries the rows through queryEvents and hands them to resolveParents, which
 * swaps recurrence exceptions for their parents and folds cancelled exceptions into the parent's
 * EXDATE via mergeCancelledChild. loadChildren then attaches the ids of each remaining parent's
 * exception rows. Loading has side effects on the provider: parent EXDATE values are rewritten and
 * cancelled exception rows are deleted.
 */
package calendar.event;

import android.content.ContentValues;
import android.database.Cursor;
import android.text.TextUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.HashSet;
import java.util.LinkedList;
import java.util.List;
import java.util.Map;
import java.util.Set;

import tk.beldavio.ical.model.models.AndroidCalendar;
import tk.beldavio.ical.model.models.Event;

import app.support.CalendarUris;
import app.support.VEventTools;

import app.provider.proxy.BaseProvider;

import query.QueryBuilder;

import app.io.IoUtils;

public abstract class DirtyEventLoader
{
	/**
	 * Matches rows whose status is not cancelled; the IS NULL branch is needed because a
	 * comparison with NULL is never true in SQL, so rows without a status would otherwise be
	 * dropped.
	 */
	public static final String notCancelledSelection = "(" + Event.STATUS + " != " + Event.STATUS_CANCELED + " OR "
													   + Event.STATUS + " IS NULL)";
	private static final Logger log = LoggerFactory.getLogger(DirtyEventLoader.class);


	// Adds the child's original instance time to the parent's EXDATE and removes the cancelled child.
	private static void mergeCancelledChild(final BaseProvider provider, final EventRecord parent,
											final EventRecord child)
	{
		log.debug("Adjusting parent.");

		String exdate = null;

		Cursor cursor = null;
		try
		{
			cursor = provider.query(CalendarUris.appendId(Event.CONTENT_URI, parent.getId()),
									new String[] { Event.EXDATE }, null, null, null);
			if (cursor.moveToNext())
			{
				exdate = cursor.getString(0);
			}
		}
		finally
		{
			IoUtils.closeQuietly(cursor);
		}

		final String newExDate = VEventTools.formatUtcDateTime(child.getOriginalInstanceTime());

		// A new value is appended only if absent: an existing "A" with a new "B" becomes "A,B",
		// while a new "A" leaves it unchanged; an empty or null EXDATE is simply replaced.
		if (TextUtils.isEmpty(exdate))
		{
			exdate = newExDate;
		}
		else if (!exdate.contains(newExDate))
		{
			exdate += ("," + newExDate);
		}

		final ContentValues values = new ContentValues();
		values.put(Event.EXDATE, exdate);

		final int updated = provider.update(CalendarUris.appendId(Event.CONTENT_URI, parent.getId()),
											values, null, null);
		if (updated <= 0)
		{
			log.error("Updating exdate of event: {} failed. Exdate: {}", parent.getId(), exdate);
		}

		// The child is deleted even when the EXDATE update failed; both failures are only logged.
		final int deleted = provider.delete(CalendarUris.appendId(Event.CONTENT_URI, child.getId()), null,
											null);
		if (deleted <= 0) log.warn("Removing cancelled child failed. -> {}", child.getId());
	}


	private static void loadChildren(final BaseProvider provider, final List events)
	{
		for (Object o : events)
		{
			final EventRecord event = (EventRecord) o;

			// Only non-exception rows are looked up as parents; exceptions keep children null.
			if (event.isRecurrenceException()) continue;

			Cursor cursor = null;
			try
			{
				final String[] projection = { Event._ID };

				final String selection;
				// A deleted parent gathers every non-cancelled exception, deleted ones included,
				// while a live parent gathers only non-deleted ones.
				if (event.isDeleted())
					selection = Event.ORIGINAL_ID + " = ? AND " + notCancelledSelection;
				else
					selection = Event.ORIGINAL_ID + " = ? AND " + Event.DELETED + " = 0 AND "
								+ notCancelledSelection;

				final String[] args = { Long.toString(event.getId()) };

				cursor = provider.query(Event.CONTENT_URI, projection, selection, args, null);

				// With no matches, children stays null, so hasChildren is false and collectIds
				// returns just the parent id.
				if (cursor != null && cursor.getCount() != 0)
				{
					final List list = new LinkedList();

					while (cursor.moveToNext())
					{
						list.add(cursor.getLong(0));
					}
					event.setChildren(list);
				}
			}
			finally
			{
				IoUtils.closeQuietly(cursor);
			}
		}
	}


	public static List loadDirtyEvents(final BaseProvider provider, final AndroidCalendar calendar)
	{
		final QueryBuilder query = new QueryBuilder().setUri(Event.CONTENT_URI)
				.whereEquals(Event.CALENDAR_ID, calendar.getIdAsString())
				.andEquals(Event.DIRTY, 1);

		// resolveParents runs first so that loadChildren sees the final list, including parents
		// fetched in place of their exceptions.
		final List events = resolveParents(provider, queryEvents(query, provider), calendar);
		loadChildren(provider, events);

		if (log.isDebugEnabled())
		{
			for (Object o : events)
			{
				final EventRecord r = (EventRecord) o;
				log.debug("Event: {}, deleted: {}, parent: {}, children: {}", new Object[] {
						r.getId(), r.isDeleted(), r.getOriginalId(), r.getChildren() });
			}
		}

		return events;
	}


	// Replaces recurrence exceptions by their parent events where the parent can be found.
	private static List resolveParents(final BaseProvider provider, final List events,
									   final AndroidCalendar calendar)
	{
		// Ids of all dirty rows, used to tell whether an exception's parent is already in the
		// list; eventMap gives the matching record.
		final Set mIds = new HashSet<Long>();
		final Map eventMap = new HashMap<Long, EventRecord>();

		for (Object o : events)
		{
			final EventRecord event = (EventRecord) o;
			mIds.add(event.getId());
			eventMap.put(event.getId(), event);
		}

		final List filtered = new LinkedList();

		for (Object o : events)
		{
			final EventRecord record = (EventRecord) o;

			if (record.isRecurrenceException())
			{
				// The parent is already dirty, so the exception is left out of the result and the
				// parent stands for it.
				if (mIds.contains(record.getOriginalId()))
				{
					log.debug("Parent already in modification list, wont add parent.");
					if (record.isCancelled())
					{
						mergeCancelledChild(provider, (EventRecord) eventMap.get(record.getOriginalId()),
											record);
					}
				}
				else
				{
					final EventRecord parent = findEventById(record.getOriginalId(), provider, calendar);
					if (parent == null)
					{
						// An orphan whose original instance time equals its own start is kept as
						// is; any other orphan is marked deleted but still returned.
						if (record.getOriginalInstanceTime() == record.getDtStart())
						{
							log.trace("Self recurring event, won't delete");
						}
						else
						{
							log.info("Parent not found, will delete child.");
							record.setDeleted(true);
						}
						filtered.add(record);
					}
					else
					{
						log.debug("Replaced child: {}, by parent: {}", record.getId(), parent.getId());

						filtered.add(parent);
						if (record.isCancelled()) mergeCancelledChild(provider, parent, record);
					}
				}
			}
			else
			{
				filtered.add(record);
			}
		}

		return filtered;
	}


	private static List queryEvents(final QueryBuilder query, final BaseProvider p)
	{
		Cursor cursor = null;
		try
		{
			// The projection order fixes the cursor indexes read below: 0 id, 1 href, 2 etag, 3
			// deleted, 4 original instance time, 5 original id, 6 status, 7 start. Deleted rows
			// sort first.
			cursor = query.setProjection(Event._ID, Event.SYNC_HREF, Event.SYNC_ETAG, Event.DELETED,
										 Event.ORIGINAL_INSTANCE_TIME, Event.ORIGINAL_ID, Event.STATUS,
										 Event.DTSTART)
					.setSortOrder(Event.DELETED + " desc").build().query(p);

			// A null or empty cursor yields an empty list, never null.
			if (cursor == null || cursor.getCount() == 0) return new LinkedList();

			final int size = cursor.getCount();
			final List list = new ArrayList(size);

			while (cursor.moveToNext())
			{
				final EventRecord record = new EventRecord(cursor.getLong(0), cursor.getInt(3) == 1,
														   cursor.getString(1), cursor.getString(2),
														   cursor.getLong(4), cursor.getLong(5),
														   cursor.getInt(6), cursor.getLong(7));
				list.add(record);

			}
			return list;
		}
		finally
		{
			IoUtils.closeQuietly(cursor);
		}
	}


	private static EventRecord findEventById(final long id, final BaseProvider p,
											 final AndroidCalendar calendar)
	{
		// The id goes into the URI itself; the first row returned is taken, or null when there is
		// none.
		final QueryBuilder query = new QueryBuilder().setUri(CalendarUris.appendId(Event.CONTENT_URI, id));
		final List records = queryEvents(query, p);
		if (records == null || records.size() == 0) return null;
		return (EventRecord) records.get(0);
	}
}
