/*
 * Read-only WebDAV access: a Sardine client created from the credentials fetches the resource with
 * a GET, while browsing, writing and deleting are unsupported and report null or false.
 */
package tk.beldavio.ical.inputAdapters.connectionhandles;

import android.content.Context;

import app.io.IoUtils;

import de.ralrenor.sardine.impl.SardineImpl;

import java.io.FileNotFoundException;
import java.io.IOException;
import java.io.InputStream;

import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.tools.dialog.FileEntry;

public class WebdavReadOnlyConnectionHandle extends AbstractConnectionHandle {
    private SardineImpl sardine;

    public WebdavReadOnlyConnectionHandle(Context context, Resource resource, String username, String password) {
        super(resource);
        sardine = ConnectionFactory.createCalDavClient(context, username, password);
    }

    @Override
    public FileEntry createDialog(Context context) {
        return null;
    }

    @Override
    public boolean exists(Context context) throws IOException {
        try {
            // True only when the first byte is positive; an empty body gives -1 and reports false.
            return openInputStream(context).read() > 0;
        } catch (FileNotFoundException e) {
            return false;
        } finally {
            close();
        }
    }

    @Override
    public boolean canWrite(Context context) {
        return false;
    }

    @Override
    public boolean delete(Context context) {
        return false;
    }

    @Override
    protected InputStream createInputStream(Context context) throws IOException {
        // Uses the resource's string form as the URL, without the ASCII conversion
        // WebdavConnectionHandle applies.
        return sardine.get(getResource().toString());
    }

    @Override
    public void close() {
        super.close();
        // Closing the handle also closes the client and ignores any errors from it.
        IoUtils.closeQuietly(sardine);
    }
}
