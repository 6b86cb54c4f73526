package multistatus;

import java.util.ArrayList;
import java.util.List;

/**
 * One <code>response</code> element of a multistatus body.
 */
public class ResponseEntry {

    private final ResponseProperties.PropertyElement element;

    ResponseEntry(ResponseProperties.PropertyElement element) {
        this.element = element;
    }

    public String getHref() {
        ResponseProperties.PropertyElement href = element.getChild("href");
        return href != null ? href.getText() : null;
    }

    public List<PropStat> getPropStats() {
        List<PropStat> propStats = new ArrayList<>();
        for (ResponseProperties.PropertyElement child : element.getChildren("propstat")) {
            propStats.add(new PropStat(child));
        }
        return propStats;
    }

    /**
     * True when the response itself has status 404: the member is gone (a sync report lists
     * removed members so) or was not found.
     */
    public boolean isDeleted() {
        return MultistatusResponse.statusCode(element.getChild("status")) == 404;
    }
}
