/*
 * Builds a list of CalDavCalendar objects, one per response entry that the server marks as a
 * calendar collection. For each entry, the successful propstats fill color, name, timezone, sync
 * token, ctag and URL, record VEVENT support, and feed privileges to a WritePrivilegeChecker. An
 * entry is then dropped if it is not a calendar, if it lacks VEVENT support while that is
 * required, or if it is a proxy collection. A missing display name falls back to the last path
 * segment of the URL.
 */
package app.caldav;

import android.text.TextUtils;

import de.ralrenor.sardine.model.caldav.CalDavCalendar;

import multistatus.MultistatusResponse;
import multistatus.PropStat;
import multistatus.ResponseEntry;
import multistatus.ResponseProperties;
import provider.BaseProviderHelper;

import java.net.URI;
import java.util.LinkedList;
import java.util.List;

/**
 * Reads the list of calendars from a multistatus response.
 */
public class CalendarListHandler extends MultistatusParser {

	private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger(CalendarListHandler.class);

	private URI baseUri;
	/**
	 * When true, calendars that do not list VEVENT among their supported components are still
	 * returned.
	 */
	private boolean allowWithoutVevent;

	public CalendarListHandler(String baseUrl, boolean allowWithoutVevent) {
		super();
		this.baseUri = BaseProviderHelper.toUri(baseUrl);
		this.allowWithoutVevent = allowWithoutVevent;
	}

	@Override
	public List readMultistatus(MultistatusResponse response) {
		List list = new LinkedList();
		for (ResponseEntry re : (List<ResponseEntry>) response.getResponses()) {

			CalDavCalendar calendar = new CalDavCalendar(baseUri);

			boolean isCalendar = false;
			boolean hasVEvent = false;
			WritePrivilegeChecker checker = new WritePrivilegeChecker();
			for (PropStat ps : (List<PropStat>) re.getPropStats()) {
				if(ps.isFailed()) {
					continue;
				}
				if(ps.getProperties() == null) {
					continue;
				}

				ResponseProperties rp = ps.getProperties();
				String cc = rp.getText("calendar-color");
				// Moves a trailing two-character alpha to the front, so "#11223344" becomes
				// "#44112233". Values shorter than nine characters pass through unchanged.
				if (cc != null && cc.length() >= 9) {
					cc = "#" + cc.substring(cc.length() - 2, cc.length()) + cc.substring(1, cc.length() - 2);
				}
				calendar.setCalendarColor(cc);
				calendar.setDisplayName(rp.getText("displayname"));
				calendar.setDefaultVTimeZone(rp.getText("calendar-timezone"));
				calendar.setSyncToken(rp.getText("sync-token"));
				calendar.setcTag(rp.getText("getctag"));
				calendar.setUrl(re.getHref());

				// The flag is assigned rather than OR-ed, so when there are several successful
				// propstats the last one decides.
				isCalendar = rp.contains("resourcetype", "calendar");

				List<ResponseProperties.PropertyElement> vEvent = (List<ResponseProperties.PropertyElement>) rp.getElements("supported-calendar-component-set", "comp");
				for(ResponseProperties.PropertyElement propertyElement : vEvent) {
					String name = propertyElement.getAttribute("name");
					if(TextUtils.equals("VEVENT", name)) {
						hasVEvent = true;
						break;
					}
				}
				checker.applyPrivileges(rp);
			}
			if(!isCalendar) {
				LOG.debug("Did not find resource calendar.");
				continue;
			}
			// For example, the URL "/cal/u/work/" loses its trailing slash and then everything up
			// to the last slash, giving "work". A null URL throws and yields "Unknown".
			if(TextUtils.isEmpty(calendar.getDisplayName())) {
				try {
					String url = calendar.getUrl();
					if(url.endsWith("/")) {
						url = url.substring(0, url.length() - 1);
					}
					int pos = url.lastIndexOf("/");
					url = url.substring(pos + 1);
					calendar.setDisplayName(url);
				} catch(Exception e) {
					calendar.setDisplayName("Unknown");
				}
			}

			if(!hasVEvent && !allowWithoutVevent) {
				LOG.debug("No vevent support");
				continue;
			}

			// proxy collections are not added
			if(calendar.getFullUrl().endsWith("calendar-proxy-read/") || calendar.getFullUrl().endsWith("calendar-proxy-write/")) {
				continue;
			}

			// This is decided only after every propstat of the entry has been applied to the
			// checker, because privileges accumulate across them.
			calendar.setCanWrite(checker.canWrite());

			list.add(calendar);

		}
		return list;
	}
}
