package tk.beldavio.android.utils.logging;

import java.io.File;
import java.io.IOException;
import java.io.RandomAccessFile;
import java.nio.charset.StandardCharsets;

/**
 * The rolling series of log files behind AndroidLogger: the current file at the configured path
 * (for example logs/ical.log) and up to maxFiles - 1 older ones beside it (ical.1.log the newest,
 * then ical.2.log ...). The support report zips every file of the folder whose name ends in "log".
 */
public class LogFile {

    /**
     * AndroidLogger ends a full file with this notice before it reopens its writer; the next
     * getFile then starts a new file.
     */
    private static final String ROLL_NOTICE = "Will create new logfile.";

    private final File file;
    private final int maxFiles;

    public LogFile(String path, int maxFiles) {
        this.file = new File(path);
        this.maxFiles = maxFiles;
    }

    /**
     * The file to append to: the current one, or a new empty one once the current file was closed
     * as full. The older files are shifted by one and the oldest beyond maxFiles is deleted.
     */
    public File getFile() {
        File dir = file.getParentFile();
        if (dir != null) {
            dir.mkdirs();
        }
        if (endsWithRollNotice()) {
            roll();
        }
        return file;
    }

    /**
     * Deletes the current and all older files of the series.
     */
    public void reset() {
        file.delete();
        for (int i = 1; i < Math.max(maxFiles, 2); i++) {
            olderFile(i).delete();
        }
    }

    private void roll() {
        if (maxFiles <= 1) {
            file.delete();
            return;
        }
        olderFile(maxFiles - 1).delete();
        for (int i = maxFiles - 2; i >= 1; i--) {
            File older = olderFile(i);
            if (older.exists()) {
                older.renameTo(olderFile(i + 1));
            }
        }
        file.renameTo(olderFile(1));
    }

    /**
     * ical.log gives ical.1.log, ical.2.log ...
     */
    private File olderFile(int index) {
        String name = file.getName();
        int dot = name.lastIndexOf('.');
        String olderName = dot > 0
                ? name.substring(0, dot) + "." + index + name.substring(dot)
                : name + "." + index;
        return new File(file.getParentFile(), olderName);
    }

    private boolean endsWithRollNotice() {
        long length = file.length();
        byte[] notice = ROLL_NOTICE.getBytes(StandardCharsets.UTF_8);
        if (length < notice.length) {
            return false;
        }
        try (RandomAccessFile in = new RandomAccessFile(file, "r")) {
            byte[] tail = new byte[notice.length];
            in.seek(length - notice.length);
            in.readFully(tail);
            return new String(tail, StandardCharsets.UTF_8).equals(ROLL_NOTICE);
        } catch (IOException e) {
            return false;
        }
    }
}
