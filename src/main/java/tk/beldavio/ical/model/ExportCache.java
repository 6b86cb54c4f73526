/*
 * Gathers the events and timezones of one export so ExportFinalizer can link recurrence exceptions
 * to their originals before writing them out. Plain events go into the output list and are indexed
 * by source id and by UID. Events carrying recurrence info go into the output list and the
 * post-processing list but into neither index, so lookups only return plain events. The getters
 * hand out the live collections, which the finalizer reorders in place.
 */
package tk.beldavio.ical.model;

import android.util.Pair;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.fortuna.ical4j.model.TimeZone;
import net.fortuna.ical4j.model.component.VEvent;

public class ExportCache {
	private List<Pair<VEvent, RecurrenceInfo>> allEvents = new ArrayList<Pair<VEvent, RecurrenceInfo>>();
	private List<Pair<VEvent, RecurrenceInfo>> postProcessing = new ArrayList<Pair<VEvent, RecurrenceInfo>>();

	/**
	 * Keyed by timezone ID, so adding the same zone twice keeps a single entry, the later one.
	 */
	private Map<String, TimeZone> timezones = new HashMap<String, TimeZone>();

	private Map<Long, Pair<VEvent, RecurrenceInfo>> idMap = new HashMap<Long, Pair<VEvent, RecurrenceInfo>>();
	private Map<String, Pair<VEvent, RecurrenceInfo>> uuidMap = new HashMap<String, Pair<VEvent, RecurrenceInfo>>();

	/**
	 * A later event with the same UID or id replaces the earlier entry in that map.
	 */
	private void addToMaps(Pair<VEvent, RecurrenceInfo> vEvent, long id) {
		uuidMap.put(vEvent.first.getUid().getValue(), vEvent);
		idMap.put(id, vEvent);
	}

	public void addEventPostProcessing(VEvent vEvent,
			long id, long originalId, long originalInstanceTime, boolean originalAllDay) {
		Pair<VEvent, RecurrenceInfo> vEventWithId = new Pair<VEvent, RecurrenceInfo>(
				vEvent, new RecurrenceInfo(originalId, originalInstanceTime, originalAllDay));
		allEvents.add(vEventWithId);
		postProcessing.add(vEventWithId);
	}

	public void addProcessedEvent(VEvent vEvent, long id) {
		Pair<VEvent, RecurrenceInfo> vEventWithId = new Pair<VEvent, RecurrenceInfo>(
				vEvent, null);

		allEvents.add(vEventWithId);
		addToMaps(vEventWithId, id);
	}

	public void addTimezone(TimeZone timeZone) {
		timezones.put(timeZone.getID(), timeZone);
	}

	public List<Pair<VEvent, RecurrenceInfo>> getAllEvents() {
		return allEvents;
	}

	public Map<Long, Pair<VEvent, RecurrenceInfo>> getIdMap() {
		return idMap;
	}

	public List<Pair<VEvent, RecurrenceInfo>> getPostProcessing() {
		return postProcessing;
	}

	public Collection<TimeZone> getTimezones() {
		return timezones.values();
	}

	public Map<String, Pair<VEvent, RecurrenceInfo>> getUuidMap() {
		return uuidMap;
	}
	
	/**
	 * Links an exported exception to the event it modifies. An originalInstanceTime of 0 makes the
	 * finalizer treat the event as an extra occurrence instead.
	 */
	public class RecurrenceInfo {
		public long originalId;
		public long originalInstanceTime; // milliseconds since 1970, UTC
		public boolean originalAllDay;
		
		public RecurrenceInfo(long originalId, long originalInstanceTime, boolean originalAllDay) {
			this.originalId = originalId;
			this.originalInstanceTime = originalInstanceTime;
			this.originalAllDay = originalAllDay;
		}
	}

}
