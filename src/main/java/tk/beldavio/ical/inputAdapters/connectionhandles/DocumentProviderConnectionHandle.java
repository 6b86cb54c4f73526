/*
 * Reads and writes a calendar file inside a storage-access document tree: the resource's parent
 * path is parsed as a tree URI, and the file is found there by display name. Reads go through a
 * DocumentFile that is looked up once and then cached, while writes resolve the parent again each
 * time and create the file as text/calendar if it is absent. The existence and writability checks
 * turn any exception into false, and delete always reports false.
 */
package tk.beldavio.ical.inputAdapters.connectionhandles;

import androidx.documentfile.provider.DocumentFile;

import android.content.ContentResolver;
import android.content.Context;
import android.net.Uri;

import app.resources.ResourceIds;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import tk.beldavio.ical.exceptions.ResourceException;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.tools.dialog.FileEntry;
import tk.beldavio.ical.tools.dialog.FileNodeWrapper;

public class DocumentProviderConnectionHandle extends DocumentConnectionHandle {

    @Override
    public FileEntry createDialog(Context context) {
        // Uses the cached lookup, so the wrapper receives null when no child of the tree has the
        // file's name.
        return new FileNodeWrapper(getDocumentFile(context));
    }

    @Override
    public boolean exists(Context context) {
        try {
            String parentUri = getResource().getParentPath();
            String fileName = getResource().getFileName();

            DocumentFile parentDocument = DocumentFile.fromTreeUri(context, Uri.parse(parentUri));
            DocumentFile file = parentDocument.findFile(fileName);
            // findFile yields null when no child matches the name; any exception, such as one from
            // an unparsable URI, is reported as absent by the catch below.
            return file != null && file.exists();
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean canWrite(Context context) {
        try {
            // Writability is checked on the parent tree, not the file, so this can be true while
            // the file is still missing; createOutputStream then creates it.
            return DocumentFile.fromTreeUri(context, Uri.parse(getResource().getParentPath())).canWrite();
        } catch (Exception e) {
            return false;
        }
    }

    @Override
    public boolean delete(Context context) {
        return false;
    }

    /**
     * Filled by getDocumentFile; a null lookup result is not kept as a hit, so the next call
     * searches again.
     */
    private DocumentFile documentFile;

    private DocumentFile getDocumentFile(Context context) {
        if (documentFile == null) {
            String parentUri = getResource().getParentPath();
            String fileName = getResource().getFileName();

            DocumentFile parentFile = DocumentFile.fromTreeUri(context, Uri.parse(parentUri));
            documentFile = parentFile.findFile(fileName);
        }

        return documentFile;
    }

    @Override
    protected InputStream createInputStream(Context context) throws FileNotFoundException {
        // Requires the file to exist already, since only writing creates it.
        return context.getContentResolver().openInputStream(getDocumentFile(context).getUri());
    }

    @Override
    protected OutputStream createOutputStream(Context context) throws FileNotFoundException, ResourceException {
        String parentUri = getResource().getParentPath();
        String fileName = getResource().getFileName();

        ContentResolver resolver = context.getContentResolver();

        // Resolved afresh instead of through the cached lookup, so a file created here does not
        // depend on an earlier null result.
        DocumentFile parentFile = DocumentFile.fromTreeUri(context, Uri.parse(parentUri));
        if (parentFile == null || !parentFile.exists()) {
            throw new ResourceException(ResourceIds.z5);
        }

        DocumentFile file = parentFile.findFile(fileName);

        if (file == null || !file.exists()) {
            file = parentFile.createFile("text/calendar", fileName);
        }

        if (file != null) {
            // Mode "wt" truncates, so a shorter calendar leaves none of the old file's trailing
            // bytes behind.
            return resolver.openOutputStream(file.getUri(), "wt");
        }

        // Reached only when createFile returned null.
        throw new ResourceException(ResourceIds.N5);
    }

    public DocumentProviderConnectionHandle(Resource resource) {
        super(resource);
    }
}
