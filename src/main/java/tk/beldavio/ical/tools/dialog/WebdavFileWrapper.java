/*
 * Presents a WebDAV collection tree as FileEntry objects over a SardineImpl client shared by every
 * wrapper. Each wrapper keeps a baseUrl (scheme, host, optional port) apart from its path and
 * builds request URIs by joining the two. Listing and folder creation run on AbstractAsyncTask and
 * report through ListingCallback. A listing that finds a missing path, or a file, moves to the
 * parent instead. Wrappers with no WebDavResource, the root and parents, act as directories, while
 * name, size and date come from the resource.
 */
package tk.beldavio.ical.tools.dialog;

import android.app.Activity;
import android.text.TextUtils;

import de.ralrenor.sardine.impl.SardineException;
import de.ralrenor.sardine.impl.SardineImpl;

import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.ArrayList;
import java.util.List;

import app.tasks.AbstractAsyncTask;
import app.ui2.AppConstants;
import app.webdav.WebDavResource;
import web.UrlUtils;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class WebdavFileWrapper extends FileEntry {

    private static final Logger log = LoggerFactory.getLogger("tk.beldavio.ical.tools.dialog.WebdavFileWrapper");
    /**
     * Null for the root and for parents; getName, getSize and getLastModified need it set.
     */
    private WebDavResource resource;
    private String path;
    private String baseUrl;
    private SardineImpl client;
    private Activity activity;

    public WebdavFileWrapper(Activity activity, SardineImpl sardine, URL base) {
        this.baseUrl = base.getProtocol() + "://" + base.getHost();

        if (base.getPort() != -1)
            baseUrl += ":" + base.getPort();

        this.path = base.getPath();
        this.client = sardine;

        this.activity = activity;
    }

    protected WebdavFileWrapper(Activity activity, SardineImpl client, String path, String baseUrl) {
        this.baseUrl = baseUrl;
        this.path = path;
        this.client = client;
        this.activity = activity;
    }

    private WebdavFileWrapper(Activity activity, SardineImpl client, WebDavResource child, String baseUrl) {
        this.resource = child;
        // Children take their path from the resource the server returned.
        this.path = child.getPath();
        this.client = client;

        this.activity = activity;
        this.baseUrl = baseUrl;
    }

    @Override
    public WebdavFileWrapper getParent() {
        log.info("Retrieving parent of: {}", path);

        String parentPath = findParentPath();
        if (parentPath == null) {
            return null;
        }

        // The parent has no resource, so it counts as a directory until listed.
        return new WebdavFileWrapper(activity, client, parentPath, baseUrl);
    }

    /**
     * Used to drop the listed collection's own entry from the results. An entry matches when the
     * directory flags agree and the paths are equal after trailing slashes are normalised, so
     * "/dav/cal" matches "/dav/cal/".
     */
    private boolean differsFrom(WebDavResource parent) {
        if (parent.isDirectory() != isDirectory()) {
            return true;
        }

        String path1 = parent.getPath();
        String path2 = getPath();

        if (!path1.endsWith("/")) {
            path1 += "/";
        }

        if (!path2.endsWith("/")) {
            path2 += "/";
        }

        return !TextUtils.equals(path1, path2);
    }

    private String findParentPath() {
        // Traces: "/dav/cal/" becomes "/dav/cal", the slash at 4 gives "/dav/"; "/dav" gives "/";
        // "/" and "" give null. A non-null result always ends in "/".
        String localPath = path;
        if (localPath.endsWith("/")) {
            localPath = localPath.substring(0, localPath.length() - 1);
        }

        int index = localPath.lastIndexOf('/');
        if (index == -1) {
            return null;
        }

        localPath = localPath.substring(0, index) + "/";

        return localPath;
    }

    @Override
    public List listChildren() throws IOException, URISyntaxException {
        log.debug("Browsing: {}{}", baseUrl, path);

        List<WebDavResource> sardineResource = null;
        boolean found = false;
        List<WebdavFileWrapper> result = new ArrayList<WebdavFileWrapper>();

        try {
            // URISyntaxException from building the URI propagates; it is reported through
            // onListFailed.
            sardineResource = client.list(UrlUtils.toUri(baseUrl + path));
        } catch (IOException e) {
            // A 404 also sets found, so a missing path falls back to the parent just as a file
            // does.
            if (e instanceof SardineException && ((SardineException) e).getStatusCode() == 404) {
                found = true;
            } else {
                throw e;
            }
        }

        if (sardineResource != null) {
            for (WebDavResource re : sardineResource) {
                if (differsFrom(re)) {
                    result.add(new WebdavFileWrapper(activity, client, re, baseUrl));
                } else if (!re.isDirectory()) {
                    found = true;
                }
            }
        }

        // Path missing or not a directory: list the parent instead
        if (result.size() == 0 && found) {
            // path is changed in place, so this wrapper now stands for the parent, and onListed
            // reports it that way. The recursion ends when findParentPath returns null at "/",
            // leaving the result empty.
            String parentPath = findParentPath();
            if (parentPath != null) {
                path = parentPath;
                result = listChildren();
            }
        }

        return result;
    }

    @Override
    public boolean createFolder(String name, final ListingCallback callback) {
        // Creates the collection in the background. Errors go to onCreateFailed and success
        // relists through listChildrenAsync. It returns true because the outcome arrives later.
        new AbstractAsyncTask<Void, Void>(activity) {
            @Override
            protected Void runInBackground(Void aVoid) throws IOException, URISyntaxException {
                // Adds a "/" after path when it lacks one, and relies on name having no leading slash.
                client.createDirectory(UrlUtils.toUri(baseUrl + (path.endsWith("/") ? path : path + "/") + name));

                return null;
            }

            @Override
            protected void onSuccess(Void aVoid) {
                super.onSuccess(aVoid);

                listChildrenAsync(callback);
            }

            @Override
            protected void onError(Exception result) {
                super.onError(result);

                callback.onCreateFailed(result);
            }
        }.execute();

        return true;
    }

    @Override
    public boolean canCreateFolder() {
        return true;
    }

    @Override
    public boolean isReadable() {
        return true; // Always readable...
    }

    public boolean isWritable() {
        return true; // Always writable?
    }

    public boolean delete() throws IOException {
        try {
            // Sends a WebDAV DELETE for baseUrl plus path; an IOException from the client
            // propagates to the caller.
            client.delete(UrlUtils.toUri(baseUrl + path));
        } catch (URISyntaxException e) {
            return true;
        }

        return true;
    }

    public boolean isDirectory() {
        // The root and parent wrappers carry no resource and always count as directories.
        if (resource == null) {
            return true;
        }
        return resource.isDirectory();
    }

    public String getPath() {
        return TextUtils.isEmpty(path) ? "/" : path;
    }

    public long getLastModified() {
        // Returns 0 when the server gave no modification date.
        if (resource.getModifiedDate() != null)
            return resource.getModifiedDate().getTime();

        return 0;
    }

    @Override
    public boolean isFile() {
        return !isDirectory();
    }

    public long getSize() {
        return resource.getContentLength();
    }

    public String getName() {
        return resource.getName();
    }

    public boolean isSelectable() {
        // With no resource, isDirectory is true, so this returns false.
        if (resource == null) {
            return !isDirectory();
        }
        // The double negation reduces to hasCalendarExtension, so only non-directory calendar
        // files are selectable.
        return !isDirectory() && !(!AppConstants.hasCalendarExtension(resource.getName()));
    }

    @Override
    public boolean listChildrenAsync(final ListingCallback callback) {
        // Runs listChildren in the background without logging errors; failures reach onListFailed,
        // and the true result means the answer is still pending.
        new AbstractAsyncTask<Void, List>(activity) {
            @Override
            protected boolean shouldLogErrors() {
                return false;
            }

            @Override
            protected List runInBackground(Void aVoid) throws IOException, URISyntaxException {
                return listChildren();
            }

            @Override
            protected void onSuccess(List result) {
                callback.onListed(WebdavFileWrapper.this, result);
            }

            @Override
            protected void onError(Exception result) {
                callback.onListFailed(result);
            }
        }.execute();

        return true;
    }
}
