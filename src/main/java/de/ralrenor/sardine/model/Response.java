package de.ralrenor.sardine.model;

import multistatus.PropStat;

import org.simpleframework.xml.Element;

/**
 * Fields marked required = false may be missing from the parsed XML and stay null.
 */
public class Response {

    @Element
    protected String href;

    @Element
    protected PropStat propstat;

    @Element(required = false)
    protected Error error;

    @Element(required = false)
    protected String status;

    @Element(required = false)
    protected String responsedescription;

    /**
     * The URI of the resource or collection.
     * <p>
     * Maps to {@code href} element.
     */
    public String getHref() {
        // Empty values are created once and kept in the field, so these two getters never return
        // null.
        if (href == null) {
            href = new String();
        }
        return href;
    }

    /**
     * Container for WebDAV property nodes
     * <p>
     * Maps to {@code propstat} element.
     */
    public PropStat getPropstat() {
        if (propstat == null) {
            propstat = new PropStat();
        }

        return propstat;
    }

    /**
     * Container for errors as a response
     * <p>
     * Maps to {@code error} element.
     */
    public Error getError() {
        // Unlike href and propstat, error and status are optional and may come back null.
        return error;
    }

    public String getResponsedescription() {
        return responsedescription;
    }

    /**
     * HTTP-Status string
     * <p>
     * Maps to {@code status} element.
     */
    public String getStatus() {
        return status;
    }

    public void setError(Error error) {
        this.error = error;
    }

    public void setResponsedescription(final String pResponsedescription) {
        this.responsedescription = pResponsedescription;
    }

    public void setStatus(final String pStatus) {
        this.status = pStatus;
    }


}
