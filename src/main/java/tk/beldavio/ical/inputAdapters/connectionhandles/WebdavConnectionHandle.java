/*
 * Reads and writes a resource over WebDAV through a Sardine client built at construction from the
 * given credentials. Reads fetch the URL with a GET. Writes return the writing end of a pipe,
 * while a background thread PUTs the reading end and reports success or failure to a
 * CompletionWaiter, on which completePending blocks. exists, canWrite and delete each close the
 * handle, including the client, before returning. The static accessors give the upload thread the
 * client and the current waiter.
 */
package tk.beldavio.ical.inputAdapters.connectionhandles;

import android.content.Context;

import app.io.IoUtils;

import de.ralrenor.sardine.impl.SardineException;
import de.ralrenor.sardine.impl.SardineImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.PipedInputStream;
import java.io.PipedOutputStream;
import java.net.URISyntaxException;
import java.net.URL;
import java.util.List;

import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.tools.dialog.WebdavFileWrapper;

public class WebdavConnectionHandle extends AbstractConnectionHandle {

    private static final Logger log = LoggerFactory.getLogger("tk.beldavio.ical.inputAdapters.connectionHandles.WebdavConnectionHandle");
    private SardineImpl sardine;

    public WebdavConnectionHandle(Context context, Resource resource, String username, String password) {
        super(resource);
        // The client is closed by close(), which exists, canWrite and delete all call.
        sardine = ConnectionFactory.createCalDavClient(context, username, password);
    }

    @Override
    public WebdavFileWrapper createDialog(Context context) {
        try {
            // Any failure, such as a malformed URL, yields null instead of an exception.
            return new WebdavFileWrapper(null, sardine, new URL(toAsciiUrl()));
        }
        catch (Exception e) {
            return null;
        }
    }

    /**
     * One-shot handoff between the upload thread and the caller; both public methods synchronize
     * on the waiter, so finished and failure are seen consistently.
     */
    public class CompletionWaiter {
        private Exception failure;
        private boolean finished = false;

        public synchronized void await() {
            try {
                // Checking finished first covers an upload that completed before await was called,
                // whose notify would otherwise be missed.
                if (!finished) {
                    log.debug("Waiting for sardine to finish...");
                    wait();
                }
                else {
                    log.debug("Waiting for sardine to finish...already finished.");
                }
            }
            catch (InterruptedException e) {
                Thread.currentThread().interrupt();
                if (!finished) {
                    // Passes the checked InterruptedException out without a throws clause.
                    this.<RuntimeException>throwUnchecked(e);
                }
            }
            // An interrupt before the upload finished restores the interrupt status and is rethrown;
            // a failure recorded by then is still rethrown.
            Exception failure = this.failure;
            if (failure != null) {
                // Surfaces the upload thread's failure in the caller's thread.
                this.<RuntimeException>throwUnchecked(failure);
            }
        }

        /**
         * Called once per upload by the upload thread, with null on success.
         */
        public synchronized void complete(Exception failure) {
            this.failure = failure;
            finished = true;
            notify();
        }

        // Rethrows a checked exception without declaring it.
        @SuppressWarnings("unchecked")
        private <T extends Throwable> void throwUnchecked(Throwable throwable) throws T {
            // The cast is erased, so any checked throwable passes through unchanged.
            throw (T) throwable;
        }
    }

    /**
     * Replaced by each createOutputStream, so completePending waits only for the latest upload.
     */
    private CompletionWaiter completionWaiter;

    @Override
    public boolean exists(Context context) {
        try {
            List davResources = sardine.list(toAsciiUrl());
            // An empty listing counts as absent.
            return davResources != null && !davResources.isEmpty();
        }
        catch (SardineException e) {
            // 404 means absent; other status codes fall back to reading the resource.
            if (e.getStatusCode() == 404) {
                return false;
            }

            try {
                // True only when the first byte is positive: read gives -1 on an empty body, and a
                // leading zero byte also reports false.
                return openInputStream(context).read() > 0;
            }
            catch (Exception innerEx) {
                return false;
            }
        }
        catch (Exception e) {
            try {
                return openInputStream(context).read() > 0;
            }
            catch (Exception e1) {
                return false;
            }
        }
        finally {
            // Runs on every return path, closing the client as well.
            close();
        }
    }

    @Override
    public boolean canWrite(Context context) throws IOException, URISyntaxException {
        try {
            // An existing file is probed by writing its own content back; otherwise one zero byte is
            // written to the target URL and then deleted. A failure propagates instead of returning false.
            byte[] existing = readExisting(toAsciiUrl());
            if (existing != null) {
                // The content type is fixed, whatever the original file used.
                sardine.putBytes(toAsciiUrl(), existing, "application/octet-stream; charset=utf-8");
                return true;
            }
            sardine.putBytes(toAsciiUrl(), new byte[]{0}, "application/octet-stream; charset=utf-8");
            sardine.delete(toAsciiUrl());
            return true;
        }
        finally {
            close();
        }
    }

    /**
     * Returns null only on a 404; other HTTP and IO errors propagate to canWrite.
     */
    private byte[] readExisting(String url) throws IOException {
        InputStream in;
        try {
            in = sardine.get(url);
        }
        catch (SardineException e) {
            if (e.getStatusCode() == 404) {
                return null;
            }
            throw e;
        }
        ByteArrayOutputStream out = new ByteArrayOutputStream();
        IoUtils.copy(in, out, 4096, true);
        return out.toByteArray();
    }

    @Override
    protected InputStream createInputStream(Context context) throws IOException {
        try {
            // Prefers the resource's URL in ASCII URI form, with non-ASCII characters
            // percent-encoded; otherwise its string form is used.
            if (getResource().getUrl() != null) {
                return sardine.get(getResource().getUrl().toURI().toASCIIString());
            }
            else {
                return sardine.get(getResource().toString());
            }
        }
        catch (URISyntaxException e) {
            throw AbstractConnectionHandle.toIOException(e);
        }
    }

    @Override
    protected OutputStream createOutputStream(Context context) throws IOException {
        final PipedOutputStream outputStream = new PipedOutputStream();
        final PipedInputStream input = new PipedInputStream();

        // The returned stream feeds the input read by the upload thread; a PipedInputStream
        // buffers 1024 bytes by default, so writes block once the thread stops reading.
        outputStream.connect(input);
        // Set before the thread starts, so the thread finds it when it reports.
        completionWaiter = new CompletionWaiter();

        try {
            // Computed on the caller's thread, so a URISyntaxException is thrown from this method
            // as an IOException.
            final String url = toAsciiUrl();
            new Thread() {
                @Override
                public void run() {
                    try {
                        getSardine(WebdavConnectionHandle.this).put(url, input, "application/octet-stream;" +
                                " charset" +
                                "=utf-8");
                        getCompletionWaiter(WebdavConnectionHandle.this).complete(null);
                    }
                    catch (Exception e) {
                        try {
                            // The drain ends only when the caller closes the returned stream,
                            // since only then does read return -1.
                            while (input.read() != -1) {
                                // drain the pipe so the writing side does not block
                            }
                        }
                        catch (IOException e1) {
                            // ignore
                        }
                        // The failure reaches whoever calls completePending.
                        getCompletionWaiter(WebdavConnectionHandle.this).complete(e);
                    }
                }
            }.start();
        }
        catch (URISyntaxException e1) {
            throw AbstractConnectionHandle.toIOException(e1);
        }

        return outputStream;
    }

    @Override
    public void close() {
        super.close();
        // Errors from closing the client are ignored.
        IoUtils.closeQuietly(sardine);
    }

    @Override
    public void completePending() {
        // The field is read once, so a later replacement cannot swap the waiter between the check
        // and the await.
        CompletionWaiter completionWaiter = this.completionWaiter;
        if (completionWaiter != null) {
            completionWaiter.await();
        }
    }

    @Override
    public boolean delete(Context context) throws IOException, URISyntaxException {
        try {
            // Any failure propagates, so true means the DELETE returned normally.
            sardine.delete(toAsciiUrl());
            return true;
        }
        finally {
            close();
        }
    }

    static CompletionWaiter getCompletionWaiter(WebdavConnectionHandle handle) {
        return handle.completionWaiter;
    }

    static SardineImpl getSardine(WebdavConnectionHandle handle) {
        return handle.sardine;
    }
}
