/*
 * Turns an ExportCache into calendar components, first resolving each post-processed event against
 * the plain event it belongs to. finalize must run its steps in this order: timezones are appended
 * first, then postProcess rewrites UIDs and the RECURRENCE-ID, SEQUENCE, EXDATE and RDATE
 * properties and reorders the cache's event list, and only then are all events appended in that
 * final order. Events whose parent cannot be found are written unchanged.
 */
package tk.beldavio.ical.model;

import android.util.Pair;

import java.util.Iterator;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import util.KeyboardUtils;

import net.fortuna.ical4j.model.Calendar;
import net.fortuna.ical4j.model.ComponentList;
import net.fortuna.ical4j.model.Date;
import net.fortuna.ical4j.model.DateTime;
import net.fortuna.ical4j.model.Property;
import net.fortuna.ical4j.model.TimeZone;
import net.fortuna.ical4j.model.component.VEvent;
import net.fortuna.ical4j.model.property.DtStart;
import net.fortuna.ical4j.model.property.ExDate;
import net.fortuna.ical4j.model.property.RDate;
import net.fortuna.ical4j.model.property.RecurrenceId;
import net.fortuna.ical4j.model.property.Sequence;

import app.support.VEventTools;

public class ExportFinalizer {
	private static final Logger LOGGER = LoggerFactory.getLogger("tk.beldavio.ical.model.ExportFinalizer");

	/**
	 * Appends events in the order of getAllEvents(), which postProcess may have changed; the
	 * logged size also counts the timezone components already added.
	 */
	private static void addAll(ExportCache cache, Calendar calendar) {
		ComponentList components = calendar.getComponents();

		for (Pair<VEvent, ExportCache.RecurrenceInfo> eventWithId : cache.getAllEvents()) {
			components.add(eventWithId.first);
		}

		LOGGER.debug("Added {} events to calendar. Postprocessed: {}", components
				.size(), cache.getPostProcessing().size());
	}

	private static void addTimeZones(ExportCache cache, Calendar calendar) {
		ComponentList components = calendar.getComponents();

		for (TimeZone timeZone : cache.getTimezones()) {
			components.add(timeZone.getVTimeZone());
		}
	}

	public static void finalize(ExportCache cache, Calendar calendar) {
		final long start = System.currentTimeMillis();
		LOGGER.debug("Started export finalizing…");

		addTimeZones(cache, calendar);
		LOGGER.debug("Added timezones…");

		postProcess(cache, calendar);
		LOGGER.debug("Post processed…");

		addAll(cache, calendar);
		LOGGER.debug("Finished export finalizing {}ms…", System
				.currentTimeMillis()
				- start);
	}

	/**
	 * Looks the parent up by the source originalId first and falls back to the event's own UID; a
	 * miss, or a match on the event itself, returns null.
	 */
	private static Pair<VEvent, ExportCache.RecurrenceInfo> getOriginalEvent(ExportCache cache,
			Pair<VEvent, ExportCache.RecurrenceInfo> event) {
		Pair<VEvent, ExportCache.RecurrenceInfo> findEvent = cache.getIdMap().get(
				event.second.originalId);

		LOGGER.debug("original_id: {}, uuid: {}", event.second.originalId, event.first.getUid().getValue());

		if (findEvent == null) {
			findEvent = cache.getUuidMap().get(
					event.first.getUid().getValue());
		}

		if (findEvent == null || findEvent == event) {
			LOGGER.error("Could not find parent event.");
			return null;
		}

		return findEvent;
	}

	@SuppressWarnings("unchecked")
	private static void handleExdateEvent(ExportCache cache,
			Pair<VEvent, ExportCache.RecurrenceInfo> event) {
		Pair<VEvent, ExportCache.RecurrenceInfo> findEvent = getOriginalEvent(cache, event);

		if (findEvent == null) {
			// Event could not be found... Lets not do anything strange, better leave it as it is...
			return;
		}

		modifyOutputOrder(cache, findEvent, event);

		// The exception takes the parent's UID, which ties it to the parent series in the output.
		event.first.getUid().setValue(
				findEvent.first.getUid().getValue());
		
		Date foundStartDate;
		
		// An all-day instance or a date-only parent start yields a plain Date RECURRENCE-ID.
		// Otherwise it is a UTC DateTime set to originalInstanceTime, so the value has the same
		// kind as the parent's start.
		if (event.second.originalAllDay || VEventTools.isDateOnly(findEvent.first.getStartDate())) {
			foundStartDate = new Date(event.second.originalInstanceTime);
		} else {
			foundStartDate = new DateTime(true);
			((DateTime)foundStartDate).setTime(event.second.originalInstanceTime);
		}

		event.first.getProperties().add(new RecurrenceId(foundStartDate));
		event.first.getProperties().add(new Sequence(1));

		ExDate exDate = (ExDate) findEvent.first
				.getProperty(Property.EXDATE);
		if (exDate != null) {

			Date toDelete = null;
			// Scans all EXDATE values; if several equal the instance start, only the last one
			// found is removed.
			for (Iterator<Date> iterator = exDate.getDates()
					.iterator(); iterator.hasNext();) {
				final Date cur = iterator.next();

				if (foundStartDate.equals(cur)) {
					toDelete = cur;
				}
			}

			if (toDelete != null) {
				exDate.getDates().remove(toDelete);
			}
			
			// An EXDATE left with no dates is removed from the parent entirely.
			if (exDate.getDates().size() == 0) {
				findEvent.first.getProperties().remove(exDate);
			}
		}
	}

	@SuppressWarnings("unchecked")
	private static void handleRdateEvent(ExportCache cache,
			Pair<VEvent, ExportCache.RecurrenceInfo> event) {
		Pair<VEvent, ExportCache.RecurrenceInfo> findEvent = getOriginalEvent(cache, event);

		if (findEvent == null) {
			// Event could not be found... Lets not do anything strange, better leave it as it is...
			return;
		}

		modifyOutputOrder(cache, findEvent, event);

		event.first.getUid().setValue(
				findEvent.first.getUid().getValue());
		RDate rDate = null;

		// Reuses the parent's RDATE property or creates a UTC one, so all extra occurrences of one
		// parent share a single property.
		rDate = (RDate) findEvent.first.getProperty(Property.RDATE);

		if (rDate == null) {
			rDate = new RDate();
			rDate.setUtc(true);
			findEvent.first.getProperties().add(rDate);
		}

		DtStart startDate = event.first.getStartDate();
		final DateTime date;
		try {
			// The event's start is converted to milliseconds and added as a DateTime. If
			// conversion throws, the error is logged and the event keeps its copied UID, while an
			// RDATE created above stays on the parent, possibly empty.
			final long milliseconds = VEventTools.getDateMillis(startDate);
			date = new DateTime(milliseconds);
			rDate.getDates().add(date);
			LOGGER.debug("Successfully added rdate to original event, originalInstanceTime[{}]-originalId[{}]", event.second.originalInstanceTime, event.second.originalId);
		} catch (Exception e) {
			LOGGER.error("rdate could not be converted to utc.", e);
		}
	}

	// Places the event directly after its original event in the output list
	private static void modifyOutputOrder(ExportCache cache,
			Pair<VEvent, ExportCache.RecurrenceInfo> originalEvent, Pair<VEvent, ExportCache.RecurrenceInfo> event) {

		// Moves the original pair so it sits right after the event. With the event at 3 and the
		// original at 1, the original is removed, the event shifts to 2, and the original is
		// re-added at 3. With the event at 1 and the original at 4, the original is re-added at 2.
		// Nothing moves when the original is already at eventPosition + 1.
		final int originalEventPosition = KeyboardUtils.indexOf(originalEvent, cache.getAllEvents());
		final int eventPosition = KeyboardUtils.indexOf(event, cache.getAllEvents());
		final int originalInsertPosition = eventPosition + 1;

		if (originalEventPosition != originalInsertPosition) {
			cache.getAllEvents().remove(originalEventPosition);

			if (eventPosition > originalEventPosition) {
				cache.getAllEvents().add(eventPosition, originalEvent);
			} else {
				cache.getAllEvents().add(originalInsertPosition, originalEvent);
			}
		}

	}

	private static void postProcess(ExportCache cache, Calendar calendar) {
		for (Pair<VEvent, ExportCache.RecurrenceInfo> event : cache.getPostProcessing()) {
			// A nonzero originalInstanceTime marks an instance that replaces one occurrence of the
			// parent; zero marks an extra occurrence to be listed in the parent's RDATE.
			if (event.second.originalInstanceTime != 0) {
				LOGGER.debug("Found exdate event.");
				handleExdateEvent(cache, event);
			} else {
				LOGGER.debug("Found rdate event.");
				handleRdateEvent(cache, event);
			}
		}

	}
}
