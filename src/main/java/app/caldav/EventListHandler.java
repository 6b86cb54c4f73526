/*
 * Lists the members of a calendar from a multistatus reply as CalDavEvent stubs. Each stub carries
 * a relative and an absolute href plus either an etag or a deleted mark. The stubs are returned in
 * a Pair together with the reply's sync token. Entries with no href, the collection's own entry,
 * and live entries without an etag are skipped.
 */
package app.caldav;

import android.text.TextUtils;
import android.util.Pair;

import de.ralrenor.sardine.model.caldav.CalDavCalendar;
import de.ralrenor.sardine.model.caldav.CalDavEvent;

import multistatus.MultistatusResponse;
import multistatus.PropStat;
import multistatus.ResponseEntry;
import provider.BaseProviderHelper;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

/**
 * Reads the events of a calendar and the sync token from a multistatus response.
 */
public class EventListHandler extends MultistatusParser {

	private CalDavCalendar calendar;

	public EventListHandler(CalDavCalendar calendar) {
		this.calendar = calendar;
	}


	@Override
	public Pair readMultistatus(MultistatusResponse response) {
		URI base = BaseProviderHelper.toUri(calendar.getFullUrl());
		String baseUrl = calendar.getFullUrl().replace("@", "%40");
		List result = new ArrayList();
		String token = response.getSyncToken();
		for (ResponseEntry re : (List<ResponseEntry>) response.getResponses()) {
			if(TextUtils.isEmpty(re.getHref())) {
				continue;
			}

			String fileName = re.getHref().replace("@", "%40");
			// skip the calendar collection itself
			if(calendar.getFullUrl().endsWith(fileName) || baseUrl.endsWith(fileName)) {
				continue;
			}

			CalDavEvent file = new CalDavEvent();
			// An entry with no propstats or with a deleted status becomes an event marked deleted,
			// with no etag.
			if(re.getPropStats().isEmpty() || re.isDeleted()) {
				file.setDeleted();
			} else {
				PropStat ps = (PropStat) re.getPropStats().get(0);
				String etag = ps.getProperties().getText("getetag");
				if(etag == null) {
					continue;
				}
				file.seteTag(etag);
			}
			file.setRelativeHref(fileName);
			file.setAbsoluteHref(BaseProviderHelper.resolve(base, fileName));

			result.add(file);
		}

		return new Pair(result, token);
	}
}
