/*
 * Wraps a location held either as a java.net.URL or as an Android Uri, depending on the
 * constructor used; each accessor reads the URL when it is set and the Uri otherwise. Uri isn't
 * serializable, so that field is transient. Custom serialization writes it as a string after the
 * default fields and parses it back in the same order.
 */
package tk.beldavio.ical.inputAdapters;

import android.net.Uri;
import android.text.TextUtils;

import java.io.IOException;
import java.io.ObjectInputStream;
import java.io.ObjectOutputStream;
import java.io.Serializable;
import java.net.MalformedURLException;
import java.net.URL;

public class Resource implements Serializable {

    private URL url;
    private transient Uri uri;

    public Resource(URL urlResource) {
        this.url = urlResource;
    }

    private void readObject(ObjectInputStream in)
            throws IOException, ClassNotFoundException {

        in.defaultReadObject();

        // Must mirror writeObject: the string follows the default fields, and null means no Uri
        // was held.
        String readString = (String) in.readObject();

        if (readString != null) {
            uri = Uri.parse(readString);
        }

    }

    private void writeObject(ObjectOutputStream out) throws IOException {
        out.defaultWriteObject();

        out.writeObject(uri != null ? uri.toString() : null);

    }

    public String getHost() {
        if (url != null) {
            return url.getHost();
        }

        return uri.getHost();
    }

    public String getFileName() {
        String uri = this.toString();

        if (TextUtils.isEmpty(uri)) {
            return uri;
        }

        return uri.substring(uri.lastIndexOf('/') + 1);
    }

    public String getPath() {
        if (url != null) {
            return url.getPath();
        }

        return uri.getPath();
    }

    public String getParentPath() {
        String uri = this.toString();

        if (TextUtils.isEmpty(uri)) {
            return null;
        }

        if (uri.startsWith("file://")) {
            uri = uri.replaceFirst("file://", "/");
        }

        int lastSlash = uri.lastIndexOf('/');

        if (lastSlash == -1) {
            return uri + "/";
        }

        return uri.substring(0, lastSlash);
    }

    /**
     * Unlike getParentPath, uses only the path and keeps the trailing slash: "/d/c.ics" gives
     * "/d/", and an empty path gives "/".
     */
    public String getDirectory() {
        String path = null;
        if (url != null) {
            path = this.getUrl().getPath();
        } else {
            path = uri.getPath();
        }
        if (TextUtils.isEmpty(path)) {
            return "/";
        } else {
            int lastSlashIndex = path.lastIndexOf('/');
            if (lastSlashIndex > -1) {
                return path.substring(0, lastSlashIndex + 1);
            } else {
                return path;
            }
        }
    }

    public URL getUrl() {
        return url;
    }

    public int getPort() {
        if (url != null) {
            return url.getPort();
        }
        return uri.getPort();
    }

    public String getScheme() {
        if (url != null) {
            return url.getProtocol();
        }

        return uri.getScheme();
    }

    /**
     * A Uri-backed resource is converted through its string, which throws MalformedURLException
     * for schemes java.net.URL doesn't know, such as content.
     */
    public URL toUrl() throws MalformedURLException {
        return url == null ? new URL(uri.toString()) : url;
    }

    public String getExternalForm() {
        if (url != null) {
            return url.toExternalForm();
        }

        return uri.toString();
    }

    /**
     * The new resource keeps this one's kind, so a URL-backed one throws on text that java.net.URL
     * can't parse.
     */
    public Resource resolve(String urlString) throws MalformedURLException {
        if (url != null) {
            return new Resource(new URL(urlString));
        } else {
            return new Resource(Uri.parse(urlString));
        }
    }

    @Override
    public String toString() {
        if (url != null) {
            return url.toString();
        } else {
            return uri.toString();
        }
    }

    public Resource(Uri uri) {
        this.uri = uri;
    }

    /**
     * Any object whose toString text matches counts as equal, whether it holds a URL or a Uri.
     */
    @Override
    public boolean equals(Object o) {
        if (o == null) {
            return false;
        }
        return o.toString().equals(this.toString());
    }

    public Uri getUri() {
        return uri;
    }
}
