/*
 * Writes output into an email attachment file kept by CredentialInputAdapter instead of the
 * resource's own location. The first write creates that file through FileContentProvider using the
 * original resource's file name. The handle is then pointed at the file's URI, and
 * FileConnectionHandle does the writing. It reports that nothing exists, offers no dialog and is
 * always writable.
 */
package tk.beldavio.ical.inputAdapters.connectionhandles;

import android.content.Context;
import android.net.Uri;
import android.util.Pair;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.OutputStream;

import tk.beldavio.ical.FileContentProvider;
import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.tools.dialog.FileEntry;

public class CredentialConnectionHandle extends FileConnectionHandle {
    private Resource sourceResource;
    private CredentialInputAdapter adapter;

    public CredentialConnectionHandle(CredentialInputAdapter adapter, Resource resource)
    {
        super(resource);
        this.adapter = adapter;
        this.sourceResource = resource;
    }

    @Override
    protected OutputStream createOutputStream(Context context) throws FileNotFoundException
    {
        // The attachment is created once per adapter; later writes reuse the same file.
        if (!adapter.hasEmailAttachment()) {
            final Pair<File, Uri> attachmentPair =
                    FileContentProvider.createFile(context,
                            sourceResource.getFileName());
            adapter.setEmailAttachment(attachmentPair.first, attachmentPair.second);
        }

        // setResource changes the handle's target permanently, while sourceResource keeps the
        // original for its file name.
        setResource(new Resource(Uri.fromFile(adapter.getEmailFile())));

        return super.createOutputStream(context);
    }

    @Override
    public boolean exists(Context context) {
        return false;
    }

    @Override
    public FileEntry createDialog(Context context) {
        return null;
    }

    @Override
    public boolean canWrite(Context context) {
        return true;
    }

}
