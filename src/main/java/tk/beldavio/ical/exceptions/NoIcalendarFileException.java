/*
 * Resource-backed error for input that is not an iCalendar file, optionally naming its URL.
 */
package tk.beldavio.ical.exceptions;

import android.text.TextUtils;

import app.resources.ResourceIds;

public class NoIcalendarFileException extends ResourceException {
    private String url;

    public NoIcalendarFileException(Exception e) {
        super(ResourceIds.error_no_icalendar_file, e);
    }

    @Override
    protected Object[] getStringParams() {
        // A non-empty URL is passed twice as format arguments for the url resource; otherwise the
        // base class's empty parameters apply.
        if (!TextUtils.isEmpty(url)) {
            return new Object[]{url, url};
        } else {
            return super.getStringParams();
        }
    }

    public NoIcalendarFileException(String url, Exception e) {
        super(ResourceIds.error_no_icalendar_file_url, e);

        this.url = url;
    }
}
