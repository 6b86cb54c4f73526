package app.io;

import java.io.File;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;

/**
 * Stream helpers: quiet closing, copying and directory deletion.
 */
public final class IoUtils {

    private IoUtils() {
    }

    /**
     * Closes the resource (a stream, reader, writer, cursor, database, response or connection),
     * ignoring null and any failure while closing.
     */
    public static void closeQuietly(AutoCloseable closeable) {
        if (closeable == null) {
            return;
        }
        try {
            closeable.close();
        } catch (Exception e) {
            // Ignore
        }
    }

    /**
     * Copies everything from in to out through a buffer of the given size, then flushes out. The
     * input is read to its end and closed; out is closed too when closeOutput is set, and left open
     * otherwise (a zip entry that more data follows).
     */
    public static void copy(InputStream in, OutputStream out, int bufferSize, boolean closeOutput) throws IOException {
        try {
            byte[] buffer = new byte[bufferSize];
            int read;
            while ((read = in.read(buffer)) != -1) {
                out.write(buffer, 0, read);
            }
            out.flush();
        } finally {
            closeQuietly(in);
            if (closeOutput) {
                closeQuietly(out);
            }
        }
    }

    /**
     * Deletes the directory with everything below it. Returns whether it is gone.
     */
    public static boolean deleteDirectory(File directory) {
        File[] children = directory.listFiles();
        if (children != null) {
            for (File child : children) {
                if (child.isDirectory()) {
                    deleteDirectory(child);
                } else {
                    child.delete();
                }
            }
        }
        return directory.delete() || !directory.exists();
    }
}
