/*
 * Reads, writes, tests and deletes a file on local storage. The file path is built from the
 * resource's host and URL-decoded path. canWrite probes writability by briefly creating the file
 * when it is absent.
 */
package tk.beldavio.ical.inputAdapters.connectionhandles;

import android.content.Context;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.URLDecoder;

import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.tools.dialog.FileEntry;
import tk.beldavio.ical.tools.dialog.LocalFileWrapper;

public class FileConnectionHandle extends AbstractConnectionHandle
{
    @Override
    public boolean canWrite(Context context) throws IOException {
        // A file created only for the test is deleted again; an existing file is left untouched.
        // createNewFile throws IOException when the parent directory is missing.
        File testFile = new File(getFilePath());
        boolean created = false;

        if(!testFile.exists())
        {
            created = testFile.createNewFile();
        }


        boolean result = testFile.canWrite();

        if(created)
        {
            testFile.delete();
        }

        return result;
    }

    public FileConnectionHandle(Resource resource)
    {
        super(resource);
    }

    private String getFilePath()
    {
        // URLDecoder.decode also turns '+' into a space. For example, host "sdcard" and path
        // "my%20cal.ics" give "/sdcard/my cal.ics".
        String fileName = "/" + getResource().getHost() + "/"
            + URLDecoder.decode(getResource().getPath());

        return fileName;
    }

    @Override
    public boolean exists(Context context)
    {
        return new File(getFilePath()).exists();
    }

    @Override
    public FileEntry createDialog(Context context)
    {
        return new LocalFileWrapper(new File(getFilePath()));
    }

    @Override
    protected InputStream createInputStream(Context context) throws FileNotFoundException
    {
        return new FileInputStream(getFilePath());
    }

    @Override
    protected OutputStream createOutputStream(Context context) throws FileNotFoundException
    {
        // FileOutputStream truncates an existing file.
        return new FileOutputStream(getFilePath());
    }

    @Override
    public boolean delete(Context context) {
        return new File(getFilePath()).delete();
    }

}
