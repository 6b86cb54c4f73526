/*
 * Refreshes an existing CalDavCalendar in place from a multistatus reply. It copies color, name,
 * timezone, sync token, ctag, URL and write access from each successful propstat. The same
 * calendar object is written for every response entry, so with several entries the values of the
 * last one remain. The method returns null, and the caller reads the updated calendar.
 */
package app.caldav;

import android.text.TextUtils;

import de.ralrenor.sardine.model.caldav.CalDavCalendar;

import multistatus.MultistatusResponse;
import multistatus.PropStat;
import multistatus.ResponseEntry;
import multistatus.ResponseProperties;

import java.util.List;

/**
 * Reads the properties of a single calendar from a multistatus response.
 */
public class CalendarUpdateHandler extends MultistatusParser {

	private CalDavCalendar calendar;

	public CalendarUpdateHandler(CalDavCalendar c) {
		calendar = c;
	}

	@Override
	public Void readMultistatus(MultistatusResponse response) {
		for (ResponseEntry re : (List<ResponseEntry>) response.getResponses()) {
			// A fresh checker is made per entry, so privileges from one entry do not carry over to
			// the next.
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
				// Uses the same reordering as the list handler, so "#RRGGBBAA" becomes
				// "#AARRGGBB".
				if (cc != null && cc.length() >= 9) {
					cc = "#" + cc.substring(cc.length() - 2, cc.length()) + cc.substring(1, cc.length() - 2);
				}
				calendar.setCalendarColor(cc);
				calendar.setDisplayName(rp.getText("displayname"));
				calendar.setDefaultVTimeZone(rp.getText("calendar-timezone"));
				calendar.setSyncToken(rp.getText("sync-token"));
				calendar.setcTag(rp.getText("getctag"));
				calendar.setUrl(re.getHref());
				checker.applyPrivileges(rp);

			}

			// Falls back to the last URL path segment, or to "Unknown" if reading the URL throws,
			// for example when it is null.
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

			calendar.setCanWrite(checker.canWrite());
		}
		return null;
	}
}
