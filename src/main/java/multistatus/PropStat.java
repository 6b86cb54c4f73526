package multistatus;

/**
 * One <code>propstat</code> element: properties with the status they were answered with.
 */
public class PropStat {

    private final ResponseProperties.PropertyElement element;

    PropStat(ResponseProperties.PropertyElement element) {
        this.element = element;
    }

    /**
     * An empty propstat: no properties, and not failed.
     */
    public PropStat() {
        this(new ResponseProperties.PropertyElement("propstat"));
    }

    /**
     * The <code>prop</code> element, or null when there is none.
     */
    public ResponseProperties getProperties() {
        ResponseProperties.PropertyElement prop = element.getChild("prop");
        return prop != null ? new ResponseProperties(prop) : null;
    }

    /**
     * True when the status is not 2xx. A propstat without status counts as answered.
     */
    public boolean isFailed() {
        ResponseProperties.PropertyElement status = element.getChild("status");
        if (status == null) {
            return false;
        }
        int code = MultistatusResponse.statusCode(status);
        return code < 200 || code >= 300;
    }
}
