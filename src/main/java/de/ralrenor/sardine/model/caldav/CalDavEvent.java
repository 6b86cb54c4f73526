/*
 * Holds one calendar event's relative href, absolute href, ETag and VEVENT text, plus a deleted
 * flag that can only be switched on. The absolute href is either stored through setAbsoluteHref or
 * computed from a base URI by the overloaded getAbsoluteHref.
 */
package de.ralrenor.sardine.model.caldav;

import java.net.URI;

import provider.BaseProviderHelper;

public class CalDavEvent {
    private boolean deleted = false;

    private String ref;
    private String fullHref;

    private String eTag, vevent;


    public String getAbsoluteHref() {
        return fullHref;
    }

    public String getFixedRelativeHref() {
        String fixedRef;

        // encode the basename after the last slash
        int posOfBackslash = ref.lastIndexOf('/');
        // Encodes only when a slash exists and is not the last character. For "cal/a b.ics", only
        // "a b.ics" goes to encodeSegment, while "cal/" and "x.ics" come back unchanged. A null
        // ref throws NullPointerException.
        if ((posOfBackslash != -1) && (posOfBackslash != ref.length() - 1)) {
            String baseName = BaseProviderHelper.encodeSegment(ref.substring(posOfBackslash + 1, ref.length()));
            fixedRef = ref.substring(0, posOfBackslash + 1) + baseName;
        } else {
            fixedRef = ref;
        }
        return fixedRef;
    }

    public URI getAbsoluteHref(URI base) {
        return BaseProviderHelper.resolveHref(base, this.ref);
    }

    public String getRelativeHref() {
        return ref;
    }

    public String getVevent() {
        return vevent;
    }

    public String geteTag() {
        return eTag;
    }

    public boolean isDeleted() {
        return deleted;
    }


    public void setAbsoluteHref(String pFullHref) {
        this.fullHref = pFullHref;
    }

    public void setDeleted() {
        this.deleted = true;
    }

    public void setRelativeHref(String pHREF) {
        this.ref = pHREF;
    }

    public void setVevent(String pVevent) {
        this.vevent = pVevent;
    }

    public void seteTag(String pETag) {
        this.eTag = pETag;
    }
}
