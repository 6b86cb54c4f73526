/*
 * Reaches one file on an FTP or FTPS server through a single client built by ConnectionFactory.
 * The client logs in lazily when it is not connected and sets a read or write data timeout for
 * each operation. exists and delete disconnect when they finish, so the next call reconnects.
 * After a stream from createInputStream or createOutputStream is fully used and closed,
 * completePending must be called to read the server's final transfer reply.
 */
package tk.beldavio.ical.inputAdapters.connectionhandles;

import android.content.Context;
import android.text.TextUtils;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

import org.apache.commons.net.ftp.FTPClient;

import tk.beldavio.ical.exceptions.FtpException;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.ical.tools.dialog.FileEntry;
import tk.beldavio.ical.tools.dialog.FtpFileWrapper;

public class FtpConnectionHandle extends AbstractConnectionHandle {
    private static final Logger log = LoggerFactory
            .getLogger("tk.beldavio.ical.inputAdapters.connectionhandles.FtpConnectionHandle");

    /**
     * One client per handle. close() disconnects it, and ensureLoggedIn connects and logs in again
     * on the next use.
     */
    private FTPClient client;

    private int readTimeout;

    private String username = null;

    private String password = null;

    private int writeTimeout;

    public FtpConnectionHandle(Context context, Resource resource, String username, String password) {
        super(resource);

        client = ConnectionFactory.createFtpClient(context, resource);

        // Same defaults as ConnectionFactory uses when no context is given.
        this.readTimeout = context != null ? PreferencesGen.getInstance(context).getReadTimeout() : 90 * 1000;
        this.writeTimeout = context != null ? PreferencesGen.getInstance(context).getWriteTimeout() : 45 * 1000;

        this.username = username;
        this.password = password;
    }

    /**
     * Only the connection is checked, so a connected client is assumed to be logged in.
     */
    private void ensureLoggedIn() throws IOException {
        if (!client.isConnected()) {
            ConnectionFactory.loginFtp(client, getResource(), username, password);
        }
    }

    @Override
    public boolean exists(Context context) throws IOException {
        try {
            ensureLoggedIn();

            // Replaces the smaller-of-two data timeout set by ConnectionFactory with the read
            // timeout.
            client.setDataTimeout(readTimeout);

            // Any non-empty listing for the path counts as existing. The finally block disconnects
            // even on success.
            return client.listFiles(getResource().getPath()).length > 0;

        } finally {
            close();
        }
    }

    @Override
    public void completePending() throws IOException {
        log.info("Completing pending command started…");
        // A false result means the server rejected or failed the transfer; its reply text becomes
        // the exception message.
        if (!client.completePendingCommand()) {
            throw new FtpException(client.getReplyString());
        }
        log.info("Completing pending command finished…");
    }

    @Override
    public void close() {
        try {
            // A failed disconnect is ignored so that the superclass still closes the streams.
            client.disconnect();
        } catch (IOException e) {
        }
        super.close();
    }

    @Override
    protected InputStream createInputStream(Context context) throws IOException {
        ensureLoggedIn();
        client.setDataTimeout(readTimeout);
        final InputStream inputStream = client.retrieveFileStream(getResource().getPath());
        // The client returns null when the server refuses the transfer, and the reply string
        // carries the reason.
        if (inputStream == null) {
            throw new FtpException(client.getReplyString());
        }

        return inputStream;
    }

    @Override
    protected OutputStream createOutputStream(Context context) throws IOException {
        ensureLoggedIn();
        client.setDataTimeout(writeTimeout);
        final String directory = getResource().getDirectory();
        // The directory is changed only when it differs from the current one, because the upload
        // below uses the bare file name relative to it.
        if (!TextUtils.equals(client.printWorkingDirectory(), directory)) {
            if (!client.changeWorkingDirectory(directory)) {
                throw new FtpException(client.getReplyString());
            }
        }

        final OutputStream outputStream = client.storeFileStream(getResource().getFileName());

        if (outputStream == null) {
            throw new FtpException(client.getReplyString());
        }

        return outputStream;
    }

    @Override
    public boolean delete(Context context) throws IOException {
        try {
            ensureLoggedIn();

            client.setDataTimeout(readTimeout);

            return client.deleteFile(getResource().getPath());
        } finally {
            close();
        }
    }

    @Override
    public FileEntry createDialog(Context context) {
        try {
            // Any failure while building the wrapper yields null instead of an exception.
            return new FtpFileWrapper(null, client, getResource(), username, password);

        } catch (Exception e) {
            return null;
        }
    }

    @Override
    public boolean canWrite(Context context) {
        // Reports true without contacting the server.
        return true;
    }
}
