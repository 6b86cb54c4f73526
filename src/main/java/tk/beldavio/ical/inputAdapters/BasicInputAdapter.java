/*
 * Holds one Resource as the location of a calendar file and returns it in several forms: as
 * stored, as text, masked for logs, or with an automatic file name filled in for a given calendar.
 * Subclasses supply the type through getType, which toString prints beside the masked location.
 * Equality and hash code depend only on the resource and the exact class.
 */
package tk.beldavio.ical.inputAdapters;

import android.text.TextUtils;

import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Date;

import app.ui2.AppConstants;

import tk.beldavio.ical.model.models.AndroidCalendar;

public abstract class BasicInputAdapter implements Serializable{

    private Resource url;

    private static final long serialVersionUID = 5501989957856563922L;

    public BasicInputAdapter(Resource url) {
        this.url = url;
    }

    /**
     * Builds "<timestamp>_<name>.ics" from the display name, else the name; an unnamed calendar
     * gives "<timestamp>.ics".
     */
    public static String generateFileName(AndroidCalendar calendar) {
        String dispName = !TextUtils.isEmpty(calendar.getDisplayName()) ? "_"
                + calendar.getDisplayName() : (!TextUtils.isEmpty(calendar.getName()) ? "_"
                + calendar.getName() : "");

        return AppConstants.fileTimestampFormat.format(new Date()) + dispName + ".ics";
    }

    /**
     * Keeps the first nine characters and every odd position after them, and replaces each even
     * position from 10 on with '*'; in a 14-character string, positions 10 and 12 are masked.
     */
    private String getMaskedUrl() {
        char chars[] = url.toString().toCharArray();
        StringBuilder urlBuilder = new StringBuilder();

        int minPos = 9; // Keep the first 9 chars
        int evenIndicator = 2;
        for (int i = 0; i < chars.length; i++) {
            if (i < minPos || i % evenIndicator != 0) {

                urlBuilder.append(chars[i]);

            } else {
                urlBuilder.append("*");
            }
        }

        return urlBuilder.toString();
    }

    @Override
    public String toString() {

        return String.format("TYPE: %s, URL: %s", getType(), getMaskedUrl());
    }

    public Resource getUrl() {
        return url;
    }

    // Override this!
    public abstract CredentialInputAdapter.TYPE getType();

    public Resource getResource() {
        return url;
    }

    public String getUrlString() {
        return url.toString();
    }

    public void setFilePath(String filePath) throws MalformedURLException {
        url = new Resource(new URL("file://mnt/" + filePath));
    }

    /**
     * With no calendar the stored resource is returned as is. Otherwise a trailing
     * "[autotimestamp]" becomes generateFileName's result, and resolve builds a new Resource of
     * the same URL or Uri kind, leaving this one unchanged.
     */
    protected Resource resolveUrl(AndroidCalendar calendar) throws MalformedURLException {
        if (calendar == null) {
            return url;
        }

        String urlString = url.toString();
        if (urlString.endsWith("[autotimestamp]")) {
            urlString = urlString.replace("[autotimestamp]",
                    generateFileName(calendar));
        }

        return url.resolve(urlString);
    }

    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (obj == null)
            return false;
        if (getClass() != obj.getClass())
            return false;
        BasicInputAdapter other = (BasicInputAdapter) obj;
        if (url == null) {
            if (other.url != null)
                return false;
        } else if (!url.equals(other.url))
            return false;
        return true;
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = 1;
        result = prime * result + ((url == null) ? 0 : url.hashCode());
        return result;
    }

}
