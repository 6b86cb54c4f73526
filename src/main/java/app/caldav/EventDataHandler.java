/*
 * Attaches calendar data from a multistatus reply to CalDavEvent objects that the caller already
 * holds. For each response entry, it reads the etag and calendar-data from the first propstat. It
 * then finds the matching event in the list given to the constructor, by href when the entry has
 * one and by etag otherwise. Finally it stores the new etag and body on that event. Entries
 * without a body or without a match are logged and skipped.
 */
package app.caldav;

import android.net.Uri;
import android.text.TextUtils;

import de.ralrenor.sardine.model.caldav.CalDavEvent;

import multistatus.MultistatusResponse;
import multistatus.PropStat;
import multistatus.ResponseEntry;
import provider.BaseProviderHelper;

import java.util.Iterator;
import java.util.List;

/**
 * Fills the bodies of known events from a multistatus response.
 */
public class EventDataHandler extends MultistatusParser {

	private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(EventDataHandler.class);

	/**
	 * This is the caller's list, whose matching events are modified in place, since
	 * readMultistatus returns nothing.
	 */
	private List events;

	public EventDataHandler(List events) {
		super();
		this.events = events;
	}

	/**
	 * Matches whole trailing path segments, trying the raw name and then its '@'-encoded form. The
	 * first event that matches wins.
	 */
	private CalDavEvent findByHref(String fileName) {
		String baseUrl = fileName.replace("@", "%40");
		for(Iterator iter = events.iterator(); iter.hasNext();) {
			CalDavEvent event = (CalDavEvent) iter.next();
			if(hrefMatches(event.getRelativeHref(), fileName)) {
				return event;
			}
			if(hrefMatches(event.getRelativeHref(), baseUrl)) {
				return event;
			}
		}
		return null;
	}

	/**
	 * For example, "/cal/x.ics" matches "x.ics", but "/cal/ax.ics" does not, because the name must
	 * follow a slash or equal the whole href.
	 */
	private static boolean hrefMatches(String href, String name) {
		return href.equals(name) || href.endsWith("/" + name);
	}

	private CalDavEvent findByEtag(String etag) {
		for(Iterator iter = events.iterator(); iter.hasNext();) {
			CalDavEvent event = (CalDavEvent) iter.next();
			if(event.geteTag().equals(etag)) {
				return event;
			}

		}
		return null;
	}

	@Override
	public Void readMultistatus(MultistatusResponse response) {
		for (ResponseEntry re : (List<ResponseEntry>) response.getResponses()) {

			CalDavEvent event = null;
			boolean hasHref = !TextUtils.isEmpty(re.getHref());

			String etag = null;
			String data = null;
			// Only the first propstat is consulted, and if it failed, etag and data stay null.
			if(re.getPropStats().size() > 0) {
				PropStat ps = (PropStat) re.getPropStats().get(0);
				if(!ps.isFailed() && ps.getProperties() != null) {
					etag = ps.getProperties().getText("getetag");
					data = ps.getProperties().getText("calendar-data");
				}
			}
			// An etag alone is enough when the href is missing, because the event can then be
			// found by etag.
			if(!hasHref && TextUtils.isEmpty(etag)) {
				LOG.error("No etag found or href found.");
				continue;
			}
			if(TextUtils.isEmpty(data)) {
				LOG.trace("No body found...");
				continue;
			}
			LOG.trace("Body size is: {}", data.length());

			if(hasHref) {
				event = findByHref(re.getHref());
				if(event == null) {
					// Any failure while parsing or decoding the href is swallowed and leaves the
					// event null, which is then logged below.
					try {
						// retry with the decoded last path segment of the href
						String fileName = BaseProviderHelper.decode(Uri.parse(re.getHref()).getLastPathSegment());
						event = findByHref(fileName);
					} catch(Exception e) {}
				}
			}
			else {
				event = findByEtag(etag);
			}

			if(event == null) {
				LOG.error("Could not find corresponding event...{}/{}", re.getHref(), etag);
				continue;
			}

			// When no etag came back, the event keeps its old one, but the body is still replaced.
			if(!TextUtils.isEmpty(etag)) {
				LOG.trace("Etag changed: {}, newetag: {}", event.geteTag(), etag);
				event.seteTag(etag);
			}

			LOG.trace("Setting body to: {}", event.geteTag());
			event.setVevent(data);
		}
		return null;
	}
}
