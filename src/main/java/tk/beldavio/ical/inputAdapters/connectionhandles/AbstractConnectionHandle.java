/*
 * Opens read and write streams to one Resource and closes them together. Subclasses supply how the
 * input stream is made and answer exists, canWrite, delete and createDialog; this class keeps the
 * last opened streams so that close() can release them. Call setGzipped before opening a stream,
 * because the flag is read only when a stream is opened. getDecodedInputStream and
 * openOutputStream apply gzip; openInputStream returns the raw stream.
 */
package tk.beldavio.ical.inputAdapters.connectionhandles;

import android.content.Context;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import app.io.IoUtils;

import java.io.Closeable;
import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URI;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.zip.GZIPInputStream;
import java.util.zip.GZIPOutputStream;

import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.tools.dialog.FileEntry;

public abstract class AbstractConnectionHandle implements Closeable {

    /**
     * The logger is looked up by a fixed name, not by getClass(), so every subclass logs under
     * this one name.
     */
    private static final Logger log = LoggerFactory
            .getLogger("tk.beldavio.ical.inputAdapters.connectionhandles.BasicConnectionHandle");
    /**
     * Set only by openInputStream; subclass code that calls createInputStream directly is not
     * tracked here and is not closed by close().
     */
    private InputStream inputStream;

    /**
     * Read by getDecodedInputStream and openOutputStream only, so openInputStream always returns
     * undecoded bytes.
     */
    private boolean gzipped = false;
    private OutputStream outputStream;

    private Resource resource;

    /**
     * Without a URL the resource's URI string is returned as is. Otherwise the URL's parts go
     * through the multi-argument URI constructor, which quotes illegal characters, and then
     * toASCIIString encodes non-ASCII ones; for example, a path "/my cal.ics" becomes
     * "/my%20cal.ics". A conversion failure is logged and rethrown.
     */
    protected String toAsciiUrl() throws URISyntaxException {
        final URL url = resource.getUrl();
        if (url == null) {
            return resource.getUri().toString();
        }
        URI uri = null;
        String urlString = null;
        try {
            uri = new URI(url.getProtocol(), url.getUserInfo(), url.getHost(), url.getPort(), url.getPath(),
                    url.getQuery(), url
                    .getRef());
            urlString = uri.toASCIIString();
        } catch (URISyntaxException e) {
            log.warn("Url conversion failed on :" + url, e);
            throw e;
        }
        return urlString;
    }

    public AbstractConnectionHandle(Resource resource) {
        log.debug("Creating connection handle [{}] to: {}", getClass()
                .getSimpleName(), resource);

        this.resource = resource;

    }

    protected abstract InputStream createInputStream(Context context) throws IOException;

    /**
     * A null from createInputStream is turned into FileNotFoundException, so callers never receive
     * null.
     */
    public InputStream openInputStream(Context context) throws IOException {
        log.debug("Openning connection [{}] to: {}", getClass()
                .getSimpleName(), resource);

        inputStream = createInputStream(context);

        if (inputStream == null) {
            throw new FileNotFoundException();
        }
        return inputStream;
    }

    public InputStream getDecodedInputStream(Context context) throws IOException {
        InputStream returnValue = openInputStream(context);

        // The field keeps the raw stream, so close() closes the stream under the GZIP wrapper
        // rather than the wrapper.
        if (gzipped) {
            returnValue = new GZIPInputStream(returnValue);
        }

        return returnValue;
    }

    @Override
    public void close() {
        log.debug("Closing connection [{}] to: {}", getClass()
                .getSimpleName(), resource);
        // Both streams are closed quietly, so a failure closing one does not stop the other from
        // being closed.
        IoUtils.closeQuietly(inputStream);
        IoUtils.closeQuietly(outputStream);
    }

    public Resource getResource() {
        return resource;
    }

    /**
     * Default target: a URL is written through its URLConnection; otherwise the URI is opened
     * through the ContentResolver.
     */
    protected OutputStream createOutputStream(Context context) throws IOException {
        if (resource.getUrl() != null) {
            return resource.getUrl().openConnection().getOutputStream();
        } else {
            return context.getContentResolver().openOutputStream(resource.getUri());
        }
    }

    public final OutputStream openOutputStream(Context context) throws IOException {
        log.debug("Openning connection [{}] to: {}", getClass()
                .getSimpleName(), resource);

        outputStream = createOutputStream(context);

        if (gzipped) {
            // The wrapped stream is stored, so close() closes the GZIPOutputStream, which writes
            // the gzip trailer.
            outputStream = new GZIPOutputStream(outputStream);
        }

        return outputStream;
    }

    /**
     * Returns a new IOException with the given throwable as its cause; it does not throw it.
     */
    public static IOException toIOException(Throwable throwableToWrap) {
        return new IOException(throwableToWrap);
    }

    public void setGzipped(boolean gzipped) {
        this.gzipped = gzipped;
    }

    public abstract boolean exists(Context context) throws IOException;

    /**
     * Connects once, so that a server certificate that is not trusted yet is put to the user again.
     */
    public void refreshCertificates(Context context) throws IOException {
        // The result of exists is ignored; only the connection attempt matters here.
        exists(context);
    }

    /**
     * Does nothing by default; handles whose transfers need a final server reply override it.
     */
    public void completePending() throws IOException {
    }

    public abstract FileEntry createDialog(Context context);

    public abstract boolean canWrite(Context context) throws IOException, URISyntaxException;

    /**
     * Replaces the target for every later call, including getResource and the create methods.
     */
    public void setResource(Resource resource) {
        this.resource = resource;
    }

    public abstract boolean delete(Context context) throws IOException, URISyntaxException;
}
