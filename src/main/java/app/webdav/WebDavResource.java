/*
 * Turns one entry of a WebDAV multistatus response into a resource with a path, name, dates,
 * content type, length and etag. The constructor parses the href into a URI and looks up each
 * property through findProperty, which takes the value from the first non-failed PropStat that
 * contains it. A property that is absent leaves its field null. The name is derived from the last
 * path segment.
 */
package app.webdav;

import app.dates.DateParser;
import multistatus.PropStat;
import multistatus.ResponseEntry;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.net.URI;
import java.net.URISyntaxException;
import java.util.Date;
import java.util.List;

public class WebDavResource {
    private static Logger LOG = LoggerFactory.getLogger("de.ralrenor.sardine.DavResource");

    private final URI uri;

    private Date creationDate;
    private Date modifiedDate;
    private String contentType;
    private Long contentLength;
    private String etag;

    public WebDavResource(ResponseEntry res) throws URISyntaxException {
        // An href that is not a valid URI throws URISyntaxException and stops construction.
        uri = new URI(res.getHref());
        Object date = findProperty(res, "creationdate");
        if (date != null) {
            creationDate = DateParser.parse(date.toString());
        }
        date = findProperty(res, "getlastmodified");
        if (date != null) {
            modifiedDate = DateParser.parse(date.toString());
        }

        Object type = findProperty(res, "getcontenttype");
        if (type != null) {
            contentType = type.toString();
        }

        Object length = findProperty(res, "getcontentlength");
        if (length != null) {
            // A non-numeric length throws NumberFormatException from the constructor.
            contentLength = Long.parseLong(length.toString());
        }

        Object etag = findProperty(res, "getetag");
        if (etag != null) {
            this.etag = etag.toString();
        }
    }

    private Object findProperty(ResponseEntry res, String itemName) {
        // The cast is unchecked, and the first successful PropStat containing the property wins.
        for (PropStat propStat : (List<PropStat>) res.getPropStats()) {
            if (!propStat.isFailed() && propStat.getProperties().contains(itemName)) {
                return propStat.getProperties().getValue(itemName);
            }
        }
        return null;
    }

    public String getName() {
        String path = uri.getPath();
        try {
            // The trailing slash is stripped so that a directory path such as "/a/b/" yields the
            // name "b".
            if (path.endsWith("/")) {
                path = path.substring(0, path.length() - 1);
            }
            return path.substring(path.lastIndexOf('/') + 1);
        } catch (StringIndexOutOfBoundsException ex) {
            LOG.warn(String.format("Failed to parse name from path %s", path));
            return null;
        }
    }

    public Long getContentLength() {
        return contentLength;
    }

    public String getContentType() {
        return contentType;
    }

    public Date getModifiedDate() {
        return modifiedDate;
    }

    public String getPath() {
        return uri.getPath();
    }

    public boolean isDirectory() {
        // A directory is recognised only by this content-type prefix, so a resource with no
        // content type is never treated as one.
        return contentType != null && contentType.startsWith("httpd/unix-directory");
    }


    @Override
    public String toString() {
        return getPath();
    }
}
