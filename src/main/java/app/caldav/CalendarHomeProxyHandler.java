/*
 * Turns a multistatus reply about a CalDAV principal into a CalendarHomeAndProxy. Only response
 * entries whose href contains the principal's name are read. From each of their successful
 * propstats, the href values under calendar-home-set, calendar-proxy-read-for,
 * calendar-proxy-write-for and group-membership are resolved against the principal's full URI and
 * added to the result. The calendar-user-address-set values supply the mailto address.
 */
package app.caldav;

import android.text.TextUtils;

import de.ralrenor.sardine.model.caldav.CalDavPrincipal;
import de.ralrenor.sardine.model.caldav.CalendarHomeAndProxy;

import multistatus.MultistatusResponse;
import multistatus.PropStat;
import multistatus.ResponseEntry;
import multistatus.ResponseProperties;
import provider.BaseProviderHelper;

import java.net.URI;
import java.util.ArrayList;
import java.util.List;

public class CalendarHomeProxyHandler extends MultistatusParser {

	private CalDavPrincipal principal;
	/**
	 * Relative hrefs found in the reply are resolved against this URI, which is built from the
	 * principal's full name.
	 */
	private URI baseUri;

	public CalendarHomeProxyHandler(CalDavPrincipal principal) {
		this.baseUri = BaseProviderHelper.toUri(principal.getFullPrincipalName());
		this.principal = principal;
	}

	/**
	 * Collects the non-empty text of every element found at the given path. A missing path gives
	 * an empty list rather than null, so callers can loop without checking.
	 */
	private List hrefValues(PropStat sa, String... xpath) {
		List urls = new ArrayList();
		List values = sa.getProperties().getElements(xpath);
		if (values != null) {
			for (ResponseProperties.PropertyElement pe : (List<ResponseProperties.PropertyElement>) values) {
				if (!TextUtils.isEmpty(pe.getText())) {
					urls.add(pe.getText());
				}
			}
		}
		return urls;
	}
	@Override
	public CalendarHomeAndProxy readMultistatus(MultistatusResponse response) {
		CalendarHomeAndProxy result = new CalendarHomeAndProxy();

		for (ResponseEntry response2 : (List<ResponseEntry>) response.getResponses()) {

			// This is a substring match, so any href that merely contains the principal name also
			// passes.
			if (response2.getHref() == null || response2.getHref().contains(principal.getPrincipalName()) == false) {
				// not our principal
				continue;
			}

			if (response2.getPropStats().isEmpty()) {
				continue;
			}

			for (PropStat sa : (List<PropStat>) response2.getPropStats()) {

				if(sa.isFailed()) {
					continue;
				}

				if(sa.getProperties() == null) {
					continue;
				}

				for(String hrefValue : (List<String>) hrefValues(sa, "calendar-home-set", "href")) {
					result.addCalendarHomeSet(BaseProviderHelper.resolve(baseUri, hrefValue));
				}
				for(String hrefValue : (List<String>) hrefValues(sa, "calendar-proxy-read-for", "href")) {
					result.addCalendarReadProxy(BaseProviderHelper.resolve(baseUri, hrefValue));
				}
				for(String hrefValue : (List<String>) hrefValues(sa, "calendar-proxy-write-for", "href")) {
					result.addCalendarWriteProxy(BaseProviderHelper.resolve(baseUri, hrefValue));
				}
				// The group-membership hrefs are added to the same write-proxy collection as
				// calendar-proxy-write-for.
				for(String hrefValue : (List<String>) hrefValues(sa, "group-membership", "href")) {
					result.addCalendarWriteProxy(BaseProviderHelper.resolve(baseUri, hrefValue));
				}
				for(String hrefValue : (List<String>) hrefValues(sa, "calendar-user-address-set", "href")) {
					// A mailto: value wins and ends the loop, while a plain value is stored but
					// can be replaced by a later one; for example, ["/u/1", "mailto:x"] leaves
					// "x".
					if(hrefValue.startsWith("mailto:")) {
						// strip the mailto: prefix
						result.setMailto(hrefValue.substring(hrefValue.indexOf(":") + 1));
						break;
					} else {
						result.setMailto(hrefValue);
					}
				}

			}
		}
		return result;
	}

}
