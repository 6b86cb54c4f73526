package tk.beldavio.ical.inputAdapters.connectionhandles;

import storage.document.c_2;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import app.resources.j_2;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import tk.beldavio.ical.exceptions.ResourceException;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.tools.dialog.FileEntry;
import tk.beldavio.ical.tools.dialog.FileNodeWrapper;

/**
 * Accesses a file given as parent URI plus file name through the content resolver.
 */
public class DocumentProviderConnectionHandle extends DocumentConnectionHandle {

    @Override
    public FileEntry createDialog(Context context) {
        return new FileNodeWrapper(getDocumentFile(context));
    }

    @Override
    public boolean exists2(Context context) {
        // Any failure, including an unparsable parent URI, reports the file as absent instead of
        // throwing.
        try {
            String parentUri = getResource().getParentPath();
            String fileName = getResource().getFileName();

            c_2 parentDocument = c_2.g(context, Uri.parse(parentUri));
            c_2 file = parentDocument.f(fileName);
            return file != null && file.e();
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean canWrite(Context context) {
        // Any failure reports the location as not writable.
        try {
            return c_2.g(context, Uri.parse(getResource().getParentPath())).b();
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean delete2(Context context) {
        // Deletion is not supported here.
        return false;
    }

    private c_2 documentFile;

    /**
     * The first non-null lookup result is cached and reused by later calls.
     */
    private c_2 getDocumentFile(Context context) {
        if (documentFile == null) {
            String parentUri = getResource().getParentPath();
            String fileName = getResource().getFileName();

            c_2 parentFile = c_2.g(context, Uri.parse(parentUri));
            documentFile = parentFile.f(fileName);
        }

        return documentFile;
    }

    @Override
    protected InputStream createInputStream(Context context) throws FileNotFoundException {
        return context.getContentResolver().openInputStream(getDocumentFile(context).j());
    }

    @Override
    protected OutputStream createOutputStream(Context context) throws FileNotFoundException, ResourceException {
        String parentUri = getResource().getParentPath();
        String fileName = getResource().getFileName();

        ContentResolver resolver = context.getContentResolver();

        c_2 parentFile = c_2.g(context, Uri.parse(parentUri));
        // A missing or failing parent is an error; it is not created.
        if (parentFile == null || !parentFile.e()) {
            throw new ResourceException(j_2.z5);
        }

        c_2 file = parentFile.f(fileName);

        // An absent file is created with MIME type text/calendar under the given name.
        if (file == null || !file.e()) {
            file = parentFile.c("text/calendar", fileName);
        }

        if (file != null) {
            // Mode "wt" truncates, so a shorter write leaves no old trailing bytes.
            return resolver.openOutputStream(file.j(), "wt");
        }

        // Reached only when creating the file gave null.
        throw new ResourceException(j_2.N5);
    }

    public DocumentProviderConnectionHandle(Resource resource) {
        super(resource);
    }
}
