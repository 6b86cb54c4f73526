package app.ftp;

import org.apache.commons.net.ftp.FTPFile;

public abstract class FtpFileFilters {
    public static final FtpFileFilter ACCEPT_ALL = new FtpFileFilter() {
        @Override
        public boolean accept(FTPFile file) {
            return true;
        }
    };
    /**
     * This rejects null entries.
     */
    public static final FtpFileFilter NON_NULL = new FtpFileFilter() {
        @Override
        public boolean accept(FTPFile file) {
            return file != null;
        }
    };
    /**
     * The null check comes before isDirectory(), so a null entry is rejected instead of throwing.
     */
    public static final FtpFileFilter VALID_DIRECTORY = new FtpFileFilter() {
        @Override
        public boolean accept(FTPFile file) {
            return file != null && file.isDirectory();
        }
    };
}
