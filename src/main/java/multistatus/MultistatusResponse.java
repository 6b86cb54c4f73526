package multistatus;

import org.xmlpull.v1.XmlPullParser;
import org.xmlpull.v1.XmlPullParserException;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

/**
 * A WebDAV <code>multistatus</code> body, read from a pull parser that stands on its root element.
 */
public class MultistatusResponse {

    private final List<ResponseEntry> responses = new ArrayList<>();
    private final String syncToken;

    public MultistatusResponse(XmlPullParser parser) throws XmlPullParserException, IOException {
        ResponseProperties.PropertyElement root = ResponseProperties.PropertyElement.read(parser);

        for (ResponseProperties.PropertyElement child : root.getChildren("response")) {
            responses.add(new ResponseEntry(child));
        }
        ResponseProperties.PropertyElement token = root.getChild("sync-token");
        syncToken = token != null ? token.getText() : null;
    }

    public List<ResponseEntry> getResponses() {
        return responses;
    }

    /**
     * The token of a sync-collection report, or null when the body carries none.
     */
    public String getSyncToken() {
        return syncToken;
    }

    /**
     * The code of an HTTP status line such as "HTTP/1.1 404 Not Found", or -1 when there is none.
     */
    static int statusCode(ResponseProperties.PropertyElement status) {
        if (status == null) {
            return -1;
        }
        String[] parts = status.getText().split(" ");
        try {
            return parts.length > 1 ? Integer.parseInt(parts[1]) : -1;
        } catch (NumberFormatException e) {
            return -1;
        }
    }
}
