/*
 * Reads and writes documents chosen through Android's document picker, using the ContentResolver
 * on the resource URI. It also builds the picker intents for opening a document, creating one, or
 * choosing a directory tree. Delete always reports false and no dialog is offered.
 */
package tk.beldavio.ical.inputAdapters.connectionhandles;

import android.content.Context;
import android.content.Intent;

import java.io.FileNotFoundException;
import java.io.InputStream;
import java.io.OutputStream;

import app.io.IoUtils;
import tk.beldavio.ical.exceptions.ResourceException;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.tools.dialog.FileEntry;

public class DocumentConnectionHandle extends AbstractConnectionHandle {

    /**
     * OPEN_TREE gets no category or MIME type. CREATE and OPEN get the openable category and
     * accept any type. A null type falls through to OPEN.
     */
    public static Intent createIntent(DOCUMENT_TYPE type) {
        Intent result = null;

        if (type == DOCUMENT_TYPE.OPEN_TREE) {
            result = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        } else if (type == DOCUMENT_TYPE.CREATE) {
            result = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            result.addCategory(Intent.CATEGORY_OPENABLE);
            result.setType("*/*");
        } else {
            result = new Intent(Intent.ACTION_OPEN_DOCUMENT);

            result.addCategory(Intent.CATEGORY_OPENABLE);
            result.setType("*/*");
        }
        return result;
    }

    public enum DOCUMENT_TYPE {
        OPEN, CREATE, OPEN_TREE;
    }

    @Override
    public boolean exists(Context context) {
        InputStream inputStream = null;
        try {
            inputStream = createInputStream(context);
            return inputStream.read() > -1;
        } catch (Exception e) {
            return false;
        } finally {
            IoUtils.closeQuietly(inputStream);
        }
    }

    public DocumentConnectionHandle(Resource resource) {
        super(resource);
    }

    @Override
    public FileEntry createDialog(Context context) {
        return null;
    }

    @Override
    public boolean canWrite(Context context) {
        return true;
    }

    @Override
    protected InputStream createInputStream(Context context) throws FileNotFoundException {
        return context.getContentResolver().openInputStream(getResource().getUri());
    }

    @Override
    protected OutputStream createOutputStream(Context context) throws FileNotFoundException, ResourceException {

        // Mode "wt" truncates the existing content before writing, so a shorter export leaves no
        // old bytes behind.
        return context.getContentResolver().openOutputStream(getResource().getUri(), "wt");
    }

    @Override
    public boolean delete(Context context) {
        return false;
    }

    /**
     * Same intents as createIntent, except that CREATE also gets the suggested file name when
     * titlePart is not null.
     */
    public static Intent createIntentWithTitle(DOCUMENT_TYPE type, String titlePart) {
        Intent returnValue = null;
        if (type == DOCUMENT_TYPE.OPEN_TREE) {
            returnValue = new Intent(Intent.ACTION_OPEN_DOCUMENT_TREE);
        } else if (type == DOCUMENT_TYPE.CREATE) {
            returnValue = new Intent(Intent.ACTION_CREATE_DOCUMENT);
            if (titlePart != null) {
                returnValue.putExtra(Intent.EXTRA_TITLE, titlePart);
            }
            returnValue.addCategory(Intent.CATEGORY_OPENABLE);
            returnValue.setType("*/*");
        } else {
            returnValue = new Intent(Intent.ACTION_OPEN_DOCUMENT);
            returnValue.addCategory(Intent.CATEGORY_OPENABLE);
            returnValue.setType("*/*");
        }
        return returnValue;
    }
}
