/*
 * Presents a remote FTP directory tree as FileEntry objects over an Apache Commons Net FTPClient.
 * A root wrapper holds the resource and credentials and connects on its first listing. Every
 * wrapper it creates, whether child or parent, receives the same client, so one connection serves
 * the whole browse. close disconnects that shared client. Listing and folder creation run on
 * AbstractAsyncTask and report through ListingCallback, and creation relists the directory when it
 * succeeds. Paths are plain strings; directory children end in "/", and getParent derives the
 * parent by cutting off the last segment.
 */
package tk.beldavio.ical.tools.dialog;

import android.app.Activity;
import android.os.Looper;
import android.text.TextUtils;

import java.io.IOException;
import java.util.ArrayList;
import java.util.List;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPFile;

import app.tasks.AbstractAsyncTask;
import app.ui2.AppConstants;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import tk.beldavio.ical.exceptions.DirectoryCreationFailedException;
import tk.beldavio.ical.exceptions.InvalidUsernamePasswordException;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.inputAdapters.connectionhandles.ConnectionFactory;

public class FtpFileWrapper extends FileEntry {

    private static final Logger log = LoggerFactory.getLogger("tk.beldavio.ical.tools.dialog.FtpFileWrapper");
    /**
     * Null for wrappers built from a path alone (root and parents). getName, getSize,
     * getLastModified and delete need it non-null.
     */
    private FTPFile file;
    /**
     * Server path of this entry; an empty value is reported by getPath as "/".
     */
    private String path;
    private Resource resource;
    /**
     * Set on root wrappers and copied by getParent; children built from a listing get the live
     * client instead.
     */
    private String username;
    private String password;
    /**
     * Null until listChildren first connects, then shared with every wrapper created from this
     * one.
     */
    private FTPClient client;
    private Activity activity;

    public FtpFileWrapper(Activity activity, Resource resource, String username, String password) {
        // Passes a null client, so no connection is made until listing starts.
        this(activity, null, resource, username, password);
    }

    public FtpFileWrapper(Activity activity, FTPClient client, FTPFile file, String parentPath, Resource resource) {
        this.file = file;
        // For example, parent path "/cal/" and a directory named "work" give "/cal/work/", while a
        // file "a.ics" gives "/cal/a.ics".
        this.path = parentPath + file.getName();

        this.resource = resource;

        if (file.isDirectory()) {
            path += "/";
        }

        this.client = client;
        this.activity = activity;
    }

    public FtpFileWrapper(Activity activity, FTPClient client, Resource resource, String username, String password) {
        this.client = client;
        this.resource = resource;
        // The listing starts at the resource's own path.
        this.path = resource.getPath();

        this.username = username;
        this.password = password;
        this.activity = activity;
    }

    protected FtpFileWrapper(Activity activity, FTPClient client, String path, Resource resource) {
        this.path = path;
        this.resource = resource;
        this.client = client;
        this.activity = activity;
    }

    @Override
    public FtpFileWrapper getParent() {
        String parentPath = findParentPath();

        if (parentPath == null) {
            return null;
        }

        FtpFileWrapper wrapper = new FtpFileWrapper(activity, client, parentPath, resource);
        // Credentials are copied so the parent can log in itself if it ever has to connect.
        wrapper.username = username;
        wrapper.password = password;

        return wrapper;
    }

    private FTPClient connect() throws IOException {
        // Creates the client and logs in; any IOException goes back to listChildren and from there
        // to onListFailed.
        FTPClient ftpClient = ConnectionFactory.createFtpClient(activity, resource);
        ConnectionFactory.loginFtp(ftpClient, resource, username, password);

        return ftpClient;
    }

    private String findParentPath() {
        // Traces: "/cal/work/" drops the trailing slash, finds the slash at 4 and gives "/cal";
        // "/cal" finds it at 0 and gives "/"; "/" shrinks to "" and gives null. The result carries
        // no trailing slash.
        String localPath = path;

        int index = localPath.lastIndexOf('/');
        if (index == localPath.length() - 1) {
            localPath = localPath.substring(0, index);
            index = localPath.lastIndexOf('/');
        }

        if (index == -1) {
            return null;
        }

        String parentPath;

        if (index == 0) {
            parentPath = "/";
        } else {
            parentPath = localPath.substring(0, index);
        }

        log.debug("Parent of: {} is {}", path, parentPath);

        return parentPath;
    }

    @Override
    public List listChildren() throws IOException {
        if (client == null) {
            client = connect();
            log.info("FTPClient connecting… {}", client.hashCode());
        }

        // created holds whether changeWorkingDirectory succeeded, not whether anything was made.
        boolean created = client.changeWorkingDirectory(path);
        // Checked before listing, so a failed login reaches the callback as
        // InvalidUsernamePasswordException instead of as an empty listing.
        int status = client.getReplyCode();
        // 530: not logged in
        if (status == 530) {
            throw new InvalidUsernamePasswordException();
        }

        log.debug("Changing to dir: {}, with success: {}", path, created);

        FTPFile[] ftpFiles;
        ftpFiles = client.listFiles();

        // The server's own view of the working directory becomes the children's parent path,
        // forced to end in "/" so names can be appended directly.
        String resultPath = client.printWorkingDirectory();
        if (!resultPath.endsWith("/")) {
            resultPath += "/";
        }

        List<FtpFileWrapper> result = new ArrayList<FtpFileWrapper>(ftpFiles.length);

        for (FTPFile file : ftpFiles) {
            result.add(new FtpFileWrapper(activity, client, file, resultPath, resource));
        }

        // On success the path is normalised to the server's form. On failure the wrapper switches
        // to its parent and lists again, for example "/cal/gone/" then "/cal". When no parent is
        // left, the listing already fetched is returned.
        if (TextUtils.isEmpty(path) || created) {
            path = resultPath;
        } else {
            // The directory could not be entered, list its parent instead
            String parentPath = findParentPath();
            if (parentPath != null) {
                path = parentPath;
                return listChildren();
            }
        }

        return result;
    }

    @Override
    public boolean canCreateFolder() {
        return true;
    }

    @Override
    public boolean createFolder(String name, final ListingCallback callback) {
        // Runs makeDirectory in the background. A false reply becomes
        // DirectoryCreationFailedException and goes to onCreateFailed; success relists, so the
        // callback then gets onListed. It returns true because the work is still pending.
        new AbstractAsyncTask<Void, Void>(activity) {
            @Override
            protected Void runInBackground(Void voids) throws IOException {
                // The name is joined with no separator, so path must end in "/". It does after
                // listChildren has set it from the server, which also makes client non-null.
                if (!client.makeDirectory(getPath() + name)) {
                    throw new DirectoryCreationFailedException();
                }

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
    public boolean isReadable() {
        return true; // Always readable...
    }

    public boolean isWritable() {
        return true; // Always writable?
    }

    public boolean delete() throws IOException {
        // Deletes by bare name, relative to the client's current working directory, not by this
        // wrapper's path.
        return client.deleteFile(file.getName());
    }

    public boolean isDirectory() {
        // A wrapper with no FTPFile (root or parent) always counts as a directory.
        if (file == null)
            return true;
        return file.isDirectory();
    }

    public String getPath() {
        return TextUtils.isEmpty(path) ? "/" : path;
    }

    public long getLastModified() {
        return file.getTimestamp().getTimeInMillis();
    }

    @Override
    public boolean isFile() {
        return !isDirectory();
    }

    public long getSize() {
        return file.getSize();
    }

    public String getName() {
        return file.getName();
    }

    public boolean isSelectable() {
        // With no FTPFile, isDirectory is true, so this returns false.
        if (file == null) {
            return !isDirectory();
        }

        // The double negation reduces to hasCalendarExtension, so only non-directory calendar
        // files are selectable.
        return !isDirectory() && !(!AppConstants.hasCalendarExtension(file.getName()));
    }

    @Override
    public boolean listChildrenAsync(final ListingCallback callback) {
        // Lists in the background with error logging turned off; every failure is handed to
        // onListFailed. It returns true because the result arrives later.
        new AbstractAsyncTask<Void, List>(activity) {
            @Override
            protected boolean shouldLogErrors() {
                return false;
            }

            @Override
            protected List runInBackground(Void aVoid) throws IOException {
                return listChildren();
            }

            @Override
            protected void onSuccess(List result) {
                callback.onListed(FtpFileWrapper.this, result);
            }

            @Override
            protected void onError(Exception result) {
                callback.onListFailed(result);
            }
        }.execute();

        return true;
    }

    public void close() {
        // Does nothing when no connection was ever opened or it has already dropped.
        if (client != null && client.isConnected()) {
            log.info("FTPClient Closing ftp connection...{}", client.hashCode());
            Runnable runnable = new Runnable() {
                @Override
                public void run() {
                    try {
                        client.disconnect();
                    } catch (IOException e) {
                        log.error("Closing ftp connection failed.", e);
                    }
                }
            };

            // Disconnecting does network I/O, which Android forbids on the main thread, so from
            // there it runs on a new thread. Failures are only logged.
            if (Looper.myLooper() == Looper.getMainLooper()) {
                new Thread(runnable).start();
            } else {
                runnable.run();
            }
        }
    }
}
