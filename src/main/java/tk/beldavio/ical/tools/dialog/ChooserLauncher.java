/*
 * Opens choosers that let the user pick a remote or local file or folder, then writes the pick
 * into an InternetFavoriteView as URL text. The launch methods show an interactive
 * FileChooseDialog rooted at an entry built from a connection. The choose methods instead run a
 * FileListTask behind a loading indicator and show the listing through
 * DialogFactory.showSectionListDialog. Every path ends in a ChooseCallback from one of the build
 * methods. That callback prefixes host and port where there is one and routes the text through
 * setUrlText. FtpFileWrapper and SFTP handles are closed either when the listing task finishes or
 * from the callback's onDismissed.
 */
package tk.beldavio.ical.tools.dialog;

import android.app.Activity;
import android.content.Context;
import android.widget.Toast;

import androidx.fragment.app.Fragment;

import de.ralrenor.sardine.impl.CalDavSardineImpl;

import app.ui.loading.LoadingErrorView;
import app.resources.ResourceIds;
import app.support.DialogFactory;
import app.calendar.task.BootUpTask;
import app.calendar.task.FileListTask;

import java.io.File;
import java.io.IOException;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

import tk.beldavio.ical.exceptions.NoFsReadPermission;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.inputAdapters.connectionhandles.ConnectionFactory;
import tk.beldavio.ical.inputAdapters.connectionhandles.SFTPFileWrapper;
import tk.beldavio.ical.inputAdapters.connectionhandles.SftpClient;
import tk.beldavio.ical.views.io.InternetFavoriteView;

public abstract class ChooserLauncher {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.tools.dialog.DirectoryChooseFactory");

    /**
     * Directories get a trailing slash so the text marks them as folders. With path "h:2121/cal"
     * and a directory entry the view receives "h:2121/cal/". A path already ending in '/', or a
     * file entry, is passed through unchanged.
     */
    private static void setUrlText(InternetFavoriteView view, String path, FileEntry fileEntry) {
        if (fileEntry.isDirectory() && !path.endsWith("/")) {
            path += '/';
        }

        view.setInputUrlText(path);
    }

    /**
     * Opens the interactive chooser on a fresh FtpFileWrapper built from the resource and the
     * adapter's credentials. With writeAccess the dialog lists folders and files, offers an OK
     * button for the current folder and keeps only writable entries. Without it there is no OK
     * button, a pick happens by clicking a file, and entries need only be readable.
     */
    public static void launchDirectoryChooser(final Activity activity, final CredentialInputAdapter credentialInputAdapter, final Resource resource, final InternetFavoriteView view,
                                              boolean writeAccess) {
        // The same wrapper is both the dialog's root and the callback's root, so the callback's
        // onDismissed closes it once the dialog goes away.
        FtpFileWrapper rootDir = new FtpFileWrapper(activity, resource, credentialInputAdapter.getUsername(), credentialInputAdapter.getPassword());

        new FileChooseDialog().show(
                activity,
                rootDir,
                buildResourceCallback(resource, rootDir, view),

                writeAccess ?
                        FileChooseDialog.LIST_TYPE.BOTH : FileChooseDialog.LIST_TYPE.FILE,

                writeAccess ?
                        FileChooseDialog.WRITE_TYPE.READ_WRITE : FileChooseDialog.WRITE_TYPE.READ,
                false);
    }

    /**
     * Lists the resource's root in the background and shows the result as a section list instead
     * of the browsable dialog. The wrapper is closed on both outcomes before any dialog appears.
     * The callback therefore receives a null root, and its onDismissed has nothing to close.
     */
    public static void chooseRemoteDirectory(final Fragment fragment, final CredentialInputAdapter credentialInputAdapter, final Resource resource, final InternetFavoriteView view,
                                             final LoadingErrorView loadingIndicator) {
        final Context context = fragment.getContext();

        new FileListTask(fragment, loadingIndicator) {

            protected void showListing(List fileEntries, FtpFileWrapper rootDir) {
                rootDir.close();
                DialogFactory.showSectionListDialog(context, fileEntries, createResourceCallback(resource, null, view));
            }

            protected void onFailure(Exception exception, FtpFileWrapper rootDir) {
                rootDir.close();
            }

            // FileListTask reports with untyped arguments, so these overrides cast them back to
            // the wrapper given to start2 and to the listed entries.
            @Override
            protected void onErrorWithResult(Exception exception, Object rootDir) {
                onFailure(exception, (FtpFileWrapper) rootDir);
            }

            @Override
            protected void onSuccessWithResult(Object result, Object rootDir) {
                showListing((List) result, (FtpFileWrapper) rootDir);
            }

        }.start2(new FtpFileWrapper(fragment.getActivity(), resource, credentialInputAdapter.getUsername(), credentialInputAdapter.getPassword()));
    }

    /**
     * Same flow as launchDirectoryChooser, but over SFTP. An authenticated client is created up
     * front and the root wrapper is built on it. The callback disconnects that client when the
     * dialog is dismissed.
     */
    public static void launchSftpChooser(final Activity activity, final CredentialInputAdapter credentialInputAdapter, final Resource resource, final InternetFavoriteView view,
                                         boolean writeAccess) {
        SftpClient sftpClient = ConnectionFactory.createAuthenticatedConnectionHandle(activity, resource, credentialInputAdapter.getUsername(), credentialInputAdapter
                .getPassword());
        SFTPFileWrapper sftpEntry = new SFTPFileWrapper(activity, null, sftpClient, resource);

        new FileChooseDialog().show(
                activity,
                sftpEntry,
                buildSftpCallback(sftpClient, resource, sftpEntry, view),

                writeAccess ?
                        FileChooseDialog.LIST_TYPE.BOTH : FileChooseDialog.LIST_TYPE.FILE,

                writeAccess ?
                        FileChooseDialog.WRITE_TYPE.READ_WRITE : FileChooseDialog.WRITE_TYPE.READ,
                false);
    }

    /**
     * Background SFTP listing shown as a section list. The client is disconnected as soon as the
     * task succeeds or fails. The callback built for the list holds the same client, and its
     * onDismissed also disconnects it.
     */
    public static void chooseSftpDirectory(final Fragment fragment, final CredentialInputAdapter credentialInputAdapter, final Resource resource, final
    InternetFavoriteView view, final LoadingErrorView loadingIndicator) {
        final Context context = fragment.getContext();
        final SftpClient sftpClient = ConnectionFactory.createAuthenticatedConnectionHandle(fragment.getContext(), resource, credentialInputAdapter.getUsername(), credentialInputAdapter
                .getPassword());

        new FileListTask(fragment, loadingIndicator) {

            protected void showListing(List fileEntries, SFTPFileWrapper rootDir) {
                sftpClient.disconnect();
                DialogFactory.showSectionListDialog(context, fileEntries, createSftpCallback(sftpClient, resource, null, view));
            }

            protected void onFailure(Exception exception, SFTPFileWrapper rootDir) {
                sftpClient.disconnect();
            }

            @Override
            protected void onErrorWithResult(Exception exception, Object rootDir) {
                onFailure(exception, (SFTPFileWrapper) rootDir);
            }

            @Override
            protected void onSuccessWithResult(Object result, Object rootDir) {
                showListing((List) result, (SFTPFileWrapper) rootDir);
            }

        }.start2(new SFTPFileWrapper(fragment.getActivity(), null, sftpClient, resource));
    }

    /**
     * Lists local entries in the background with the same section list presentation. Both
     * listFiles and doInBackground are routed through listLocal, so the storage permission check
     * runs before any listing. A missing permission is thrown out of the task work as
     * NoFsReadPermission.
     */
    public static void chooseFromList(final Fragment fragment, final List listWrapper, final InternetFavoriteView inputUrlField, final LoadingErrorView loadingIndicator) {
        new FileListTask(fragment, loadingIndicator) {

            // Synchronized on the task object, so two listing calls on the same task run one at a
            // time.
            protected synchronized List listLocal(LocalFileWrapper localFileWrapper) throws IOException, URISyntaxException, NoFsReadPermission {
                if (!BootUpTask.hasStorageAccess(getContext2())) {
                    throw new NoFsReadPermission();
                }

                return super.listFiles(localFileWrapper);
            }

            @Override
            protected List listFiles(FileEntry localFileWrapper) throws IOException, URISyntaxException, NoFsReadPermission {
                return listLocal((LocalFileWrapper) localFileWrapper);
            }

            protected void showListing(List fileEntries, LocalFileWrapper rootDir) {
                DialogFactory.showSectionListDialog(fragment.getContext(), fileEntries, createLocalCallback(inputUrlField));
            }

            @Override
            protected Object doInBackground(Object localFileWrapper) throws IOException, URISyntaxException, NoFsReadPermission {
                return listLocal((LocalFileWrapper) localFileWrapper);
            }

            @Override
            protected void onSuccessWithResult(Object result, Object rootDir) {
                showListing((List) result, (LocalFileWrapper) rootDir);
            }

        }.start2(new FileListEntry(listWrapper));
    }

    /**
     * CalDAV variant. The client is built from the credentials alone and the given URL becomes the
     * root. The URL's host and port also prefix the chosen path, and no connection is closed on
     * dismissal.
     */
    public static void launchCalDavChooser(final Activity activity, final CredentialInputAdapter credentialInputAdapter, URL url, final InternetFavoriteView view, boolean
            writeAccess) {
        CalDavSardineImpl calDavClient = ConnectionFactory.createCalDavClient(activity, credentialInputAdapter.getUsername(), credentialInputAdapter.getPassword());

        new FileChooseDialog().show(
                activity,
                new WebdavFileWrapper(activity, calDavClient, url),
                buildCalDavCallback(url, view),

                writeAccess ?
                        FileChooseDialog.LIST_TYPE.BOTH : FileChooseDialog.LIST_TYPE.FILE,

                writeAccess ?
                        FileChooseDialog.WRITE_TYPE.READ_WRITE : FileChooseDialog.WRITE_TYPE.READ,
                false);
    }

    /**
     * Background CalDAV listing. The root wrapper is built before the task starts and nothing is
     * closed afterwards. Only the success path is overridden here.
     */
    public static void chooseCalDavDirectory(final Fragment fragment, final CredentialInputAdapter credentialInputAdapter, final URL url, final InternetFavoriteView view,
                                             final LoadingErrorView loadingIndicator) {
        final Context context = fragment.getContext();
        final CalDavSardineImpl calDavClient = ConnectionFactory.createCalDavClient(context, credentialInputAdapter.getUsername(), credentialInputAdapter.getPassword());
        WebdavFileWrapper rootDir = new WebdavFileWrapper(fragment.getActivity(), calDavClient, url);

        new FileListTask(fragment, loadingIndicator) {

            protected void showListing(List fileEntries, WebdavFileWrapper rootDir) {
                DialogFactory.showSectionListDialog(context, fileEntries, createCalDavCallback(url, view));
            }

            @Override
            protected void onSuccessWithResult(Object result, Object rootDir) {
                showListing((List) result, (WebdavFileWrapper) rootDir);
            }

        }.start2(rootDir);
    }

    static org.slf4j.Logger getLogger() {
        return LOG;
    }

    /**
     * Package-visible wrappers around the private builders, so the anonymous FileListTask
     * subclasses and other classes of this package obtain the same callbacks.
     */
    static FileChooseDialog.ChooseCallback createResourceCallback(final Resource resource, final FtpFileWrapper root, final InternetFavoriteView view) {
        return buildResourceCallback(resource, root, view);
    }

    static FileChooseDialog.ChooseCallback createLocalCallback(final InternetFavoriteView view) {
        return buildLocalCallback(view);
    }

    static FileChooseDialog.ChooseCallback createSftpCallback(final SftpClient sftpClient, final Resource resource, final SFTPFileWrapper root, final InternetFavoriteView view) {
        return buildSftpCallback(sftpClient, resource, root, view);
    }

    static FileChooseDialog.ChooseCallback createCalDavCallback(final URL url, final InternetFavoriteView view) {
        return buildCalDavCallback(url, view);
    }

    static void updateUrlText(InternetFavoriteView view, String path, FileEntry fileEntry) {
        setUrlText(view, path, fileEntry);
    }

    /**
     * Callback for FtpFileWrapper entries: the chosen path is appended to the host and optional
     * port, then passed to setUrlText.
     */
    private static FileChooseDialog.ChooseCallback buildResourceCallback(final Resource resource, final FtpFileWrapper root, final InternetFavoriteView view) {
        return new FileChooseDialog.ChooseCallback() {

            void updateUrl(FtpFileWrapper fileEntry) {
                String hostAndPort;

                // A port of -1 counts as none. Host "h" with port -1 and path "/cal.ics" gives
                // "h/cal.ics"; with port 2121 it gives "h:2121/cal.ics".
                if (resource.getPort() == -1) {
                    hostAndPort = resource.getHost();
                } else {
                    hostAndPort = resource.getHost() + ':' + resource.getPort();
                }

                String url = hostAndPort + fileEntry.getPath();
                updateUrlText(view, url, fileEntry);
            }

            // Closes the root wrapper when the dialog goes away, whether or not something was
            // chosen. The section list variant passes a null root that it has already closed.
            @Override
            public void onDismissed() {
                if (root != null) {
                    root.close();
                }
            }

            @Override
            public void onFileChosen(FileEntry entry) {
                updateUrl((FtpFileWrapper) entry);
            }

        };
    }

    /**
     * Callback for local files. The text is the file's absolute path without its first character,
     * and nothing needs releasing on dismissal.
     */
    private static FileChooseDialog.ChooseCallback buildLocalCallback(final InternetFavoriteView view) {
        return new FileChooseDialog.ChooseCallback() {

            void updateUrl(LocalFileWrapper fileEntry) {
                final Context context = view.getContext();
                File file = fileEntry.getFile();

                // A missing file is logged and, if the view still has a context, reported with a
                // long toast. The view text is left untouched.
                if (file == null) {
                    getLogger().error("Choosen file is null.");
                    if (context != null) {
                        Toast.makeText(context, context.getString(ResourceIds.invalidFileChosen), Toast.LENGTH_LONG)
                                .show();
                    }

                    return;
                }

                if (file.getAbsolutePath() == null) {
                    getLogger().error("Absolute path is null: {}", file);
                    if (context != null) {
                        Toast.makeText(context, context.getString(ResourceIds.invalidFileChosen), Toast.LENGTH_LONG)
                                .show();
                    }

                    return;
                }

                // Drops the leading slash: "/sdcard/cal.ics" becomes "sdcard/cal.ics", and a
                // directory "/sdcard/cal" becomes "sdcard/cal/" after setUrlText.
                String url = fileEntry.getFile().getAbsolutePath()
                        .substring(1);

                updateUrlText(view, url, fileEntry);
            }

            @Override
            public void onDismissed() {

            }

            @Override
            public void onFileChosen(FileEntry entry) {
                updateUrl((LocalFileWrapper) entry);

            }

        };
    }

    /**
     * Callback for SFTP entries. The URL text is built the same way as in the resource callback,
     * and dismissing the dialog disconnects the shared client.
     */
    private static FileChooseDialog.ChooseCallback buildSftpCallback(final SftpClient sftpClient, final Resource resource, final SFTPFileWrapper root, final InternetFavoriteView view) {
        return new FileChooseDialog.ChooseCallback() {

            void updateUrl(SFTPFileWrapper fileEntry) {
                String hostAndPort;

                if (resource.getPort() == -1) {
                    hostAndPort = resource.getHost();
                } else {
                    hostAndPort = resource.getHost() + ':' + resource.getPort();
                }

                updateUrlText(view, hostAndPort + fileEntry.getPath(), fileEntry);
            }

            @Override
            public void onDismissed() {
                sftpClient.disconnect();
            }

            @Override
            public void onFileChosen(FileEntry entry) {
                updateUrl((SFTPFileWrapper) entry);
            }

        };
    }

    /**
     * Callback for WebDAV entries. Host and port come from the root URL rather than a Resource,
     * with the same -1 rule for an absent port.
     */
    private static FileChooseDialog.ChooseCallback buildCalDavCallback(final URL url, final InternetFavoriteView view) {
        return new FileChooseDialog.ChooseCallback() {

            void updateUrl(WebdavFileWrapper fileEntry) {
                String hostAndPort;

                if (url.getPort() == -1) {
                    hostAndPort = url.getHost();
                } else {
                    hostAndPort = url.getHost() + ':' + url.getPort();
                }

                updateUrlText(view, hostAndPort + fileEntry.getPath(), fileEntry);
            }

            @Override
            public void onDismissed() {

            }

            @Override
            public void onFileChosen(FileEntry entry) {
                updateUrl((WebdavFileWrapper) entry);
            }

        };
    }

    /**
     * Local variant of launchDirectoryChooser, rooted at the given directory. No connection is
     * involved, so dismissal releases nothing.
     */
    public static void launchLocalChooser(final Activity activity, final File rootDir, final InternetFavoriteView view, boolean writeAccess) {
        new FileChooseDialog().show(
                activity,
                new LocalFileWrapper(rootDir),
                buildLocalCallback(view),

                writeAccess ?
                        FileChooseDialog.LIST_TYPE.BOTH : FileChooseDialog.LIST_TYPE.FILE,

                writeAccess ?
                        FileChooseDialog.WRITE_TYPE.READ_WRITE : FileChooseDialog.WRITE_TYPE.READ,
                false);
    }
}
