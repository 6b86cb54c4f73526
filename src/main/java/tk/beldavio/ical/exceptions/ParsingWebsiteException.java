/*
 * Resource-backed error for a website that could not be parsed, optionally naming its URL.
 */
package tk.beldavio.ical.exceptions;

import android.text.TextUtils;

import app.resources.ResourceIds;

public class ParsingWebsiteException extends ResourceException {
    private String url;

    public ParsingWebsiteException(Exception e) {
        super(ResourceIds.error_parsing_website, e);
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

    public ParsingWebsiteException(String url, Exception e) {
        super(ResourceIds.error_parsing_website_url, e);

        this.url = url;
    }
}
