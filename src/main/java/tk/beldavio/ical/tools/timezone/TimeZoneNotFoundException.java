/*
 * Exception that carries the unresolved time zone id. The id "floatingTimeZone" selects a separate
 * message resource; any other id selects the not-found message.
 */
package tk.beldavio.ical.tools.timezone;

import android.text.TextUtils;

import tk.beldavio.icalimportexport.generic.R;

import tk.beldavio.ical.exceptions.ResourceException;

public class TimeZoneNotFoundException extends ResourceException {

	private static final long serialVersionUID = 6191466907225798390L;
	public String tzid;

	public TimeZoneNotFoundException( String tzid ) {
		super( (TextUtils.equals( "floatingTimeZone", tzid ) ? R.string.time_zone_floating
				: R.string.time_zone_not_found));
		this.tzid = tzid;
	}

	@Override
	protected Object[] getStringParams() {
		if ( TextUtils.equals( "floatingTimeZone", tzid ) ) {
			// The floating message takes no placeholder, so it gets no format arguments. Every
			// other id is passed as the single argument.
			return new Object[0];
		} else {
			return new String[] { this.tzid };
		}
	}

}
