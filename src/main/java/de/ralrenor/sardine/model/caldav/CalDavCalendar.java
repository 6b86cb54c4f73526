/*
 * Serializable holder for one calendar's properties: colour, display name, ctag, sync token, mail
 * address, default time zone, and sharing and write flags. It keeps the base URI given at
 * construction. It pairs the relative url with fullUrl, which setUrl resolves against that base
 * through BaseProviderHelper.resolve. setFullUrl writes fullUrl on its own, so after both setters
 * run, fullUrl reflects whichever ran last.
 */
package de.ralrenor.sardine.model.caldav;

import android.text.TextUtils;

import java.io.Serializable;
import java.net.URI;

import provider.BaseProviderHelper;

public class CalDavCalendar implements Serializable {
    private String calendarColor, displayName, url, cTag, mailTo;
    private String defaultVTimeZone;
    private URI baseUrl;
    private String fullUrl;
    private boolean shared;
    private boolean canWrite;
    private String sync_token;

    public CalDavCalendar(final URI baseUrl) {
        this.baseUrl = baseUrl;
    }

    public void setUrl(String pUrl) {
        // Null or empty input clears url and fullUrl together, so getFullUrl then returns null
        // rather than the bare base.
        if (TextUtils.isEmpty(pUrl)) {
            url = null;
            fullUrl = null;
        } else {
            url = pUrl;
            fullUrl = BaseProviderHelper.resolve(baseUrl, pUrl);
        }
    }

    public String getBaseUrl() {
        // Returns the ASCII form, with non-ASCII characters percent-encoded. This throws
        // NullPointerException if the object was built with a null base URI.
        return baseUrl.toASCIIString();
    }

    public String getCalendarColor() {
        return calendarColor;
    }

    public String getDefaultVTimeZone() {
        return defaultVTimeZone;
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getFullUrl() {
        return fullUrl;
    }

    public String getMailTo() {
        return mailTo;
    }

    public String getSyncToken() {
        return sync_token;
    }

    public String getUrl() {
        return url;
    }

    public String getcTag() {
        return cTag;
    }

    public boolean isCanWrite() {
        return canWrite;
    }

    public boolean isShared() {
        return shared;
    }

    public void setCalendarColor(final String pCalendarColor) {
        calendarColor = pCalendarColor;
    }

    public void setCanWrite(final boolean pCanWrite) {
        this.canWrite = pCanWrite;
    }

    public void setDefaultVTimeZone(final String pDefaultVTimeZone) {
        this.defaultVTimeZone = pDefaultVTimeZone;
    }

    public void setDisplayName(final String pDisplayName) {
        displayName = pDisplayName;
    }

    public void setFullUrl(String pFullUrl) {
        this.fullUrl = pFullUrl;
    }

    public void setMailTo(String pMailTo) {
        this.mailTo = pMailTo;
    }

    public void setShared(final boolean pShared) {
        this.shared = pShared;
    }

    public void setSyncToken(final String pSyncToken) {
        this.sync_token = pSyncToken;
    }

    public void setcTag(String pCTag) {
        this.cTag = pCTag;
    }

    @Override
    public String toString() {
        // Leaves out fullUrl, the sync token, mail address, time zone and both flags.
        return "Calendar [calendarColor=" + calendarColor + ", displayName="
                + displayName + ", url=" + url + ", cTag=" + cTag + "]";
    }
}
