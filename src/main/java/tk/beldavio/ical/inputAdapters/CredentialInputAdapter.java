/*
 * Adds credentials, a connection type, a profile name, compression, an encryption key, a file
 * roller setting and an optional email attachment to a stored resource. When no type is given, the
 * constructor derives it from the resource's scheme. getConnectionHandle builds a handle on first
 * use and caches it; it picks the handle by type and by whether credentials are present, after
 * resolving any automatic file name against the calendar. getUrlString flattens the settings into
 * one delimited string. hashCode uses only resource, password, type and username, fewer fields
 * than equals compares.
 */
package tk.beldavio.ical.inputAdapters;

import android.content.Context;
import android.net.Uri;
import android.text.TextUtils;

import java.io.File;
import java.net.MalformedURLException;
import java.net.URL;

import app.resources.DrawableIds;
import app.resources.ResourceIds;
import app.support.FileRoller;

import tk.beldavio.ical.inputAdapters.connectionhandles.AbstractConnectionHandle;
import tk.beldavio.ical.inputAdapters.connectionhandles.CredentialConnectionHandle;
import tk.beldavio.ical.inputAdapters.connectionhandles.DocumentConnectionHandle;
import tk.beldavio.ical.inputAdapters.connectionhandles.DocumentProviderConnectionHandle;
import tk.beldavio.ical.inputAdapters.connectionhandles.FileConnectionHandle;
import tk.beldavio.ical.inputAdapters.connectionhandles.FtpConnectionHandle;
import tk.beldavio.ical.inputAdapters.connectionhandles.SftpConnectionHandle;
import tk.beldavio.ical.inputAdapters.connectionhandles.WebdavConnectionHandle;
import tk.beldavio.ical.inputAdapters.connectionhandles.WebdavReadOnlyConnectionHandle;
import tk.beldavio.ical.model.models.AndroidCalendar;

/**
 * Input adapter that holds a resource together with its credentials and connection options.
 */
public class CredentialInputAdapter extends BasicInputAdapter {

    private static final long serialVersionUID = -7392159631490583785L;
    private TYPE type;
    private String username;
    private String password;
    private boolean compressionEnabled;
    private String profileName;
    /**
     * Transient, so it isn't serialized and is rebuilt by getConnectionHandle on first use after
     * deserialization.
     */
    private transient AbstractConnectionHandle connectionHandle;
    private String encryptionPwd;
    private String emailFile;
    private String emailUri;
    private String fileRoller;

    public CredentialInputAdapter(Resource url,
            String username, String password, TYPE type) {
        // No profile, compression off, no encryption key and no file roller; a null type is
        // detected from the scheme.
        this(url, username, password, type, null, false, null, null);

    }

    /**
     * The lower-cased scheme decides: any starting with "http" gives WEB, ftp/sftp/ftps prefixes
     * give FTP, "content" gives DOCUMENT, and everything else FILE. WEBDAV, EMAIL and
     * DOCUMENT_SAVE are never detected and must be passed in.
     */
    private void detectType() {

        String protocol = this.getResource().getScheme().toLowerCase();

        if (protocol.startsWith("http")) {
            type = TYPE.WEB;
        } else if (protocol.matches("^(ftp|sftp|ftps).*")) {
            type = TYPE.FTP;
        } else if (protocol.startsWith("content")) {
            type = TYPE.DOCUMENT;
        }

        else {
            type = TYPE.FILE;
        }

    }

    public enum TYPE {
        FILE(ResourceIds.fileText, DrawableIds.fileIcon),
        FTP(ResourceIds.ftpText, DrawableIds.ftpIcon),
        WEB(ResourceIds.webText, DrawableIds.webIcon),
        WEBDAV(ResourceIds.webdavText, DrawableIds.webdavIcon),
        EMAIL(ResourceIds.emailText, DrawableIds.emailIcon),
        DOCUMENT(ResourceIds.documentText, DrawableIds.documentIcon),
        DOCUMENT_SAVE(ResourceIds.documentSaveText, DrawableIds.documentIcon);

        private int textRes;
        private int drawableRes;

        TYPE(int text, int drawable) {
            textRes = text;
            this.drawableRes = drawable;
        }

        public int getDrawableRes() {
            return drawableRes;
        }

        public int getTextRes() {
            return textRes;
        }

        /**
         * True only for FTP, WEB and WEBDAV.
         */
        public boolean isRemote() {
            return !(this == TYPE.FILE || this == TYPE.DOCUMENT || this == TYPE.DOCUMENT_SAVE || this == TYPE.EMAIL);
        }

    }

    public static CredentialInputAdapter fromUri(Uri uriToOpen) {
        String uri = uriToOpen.toString().replaceFirst("file://", "file:/");
        CredentialInputAdapter newAdapter = null;
        try {
            newAdapter = new CredentialInputAdapter(new Resource(new URL(uri)), null, null, null);

        } catch (Exception e) {

            newAdapter = new CredentialInputAdapter(new Resource(uriToOpen), null, null, null);
        }

        return newAdapter;
    }

    private AbstractConnectionHandle createConnectionHandle(Context context,
            AndroidCalendar calendar) throws MalformedURLException {
        AbstractConnectionHandle newConnectionHandle = null;

        // Resolving first makes the handle target the calendar-specific file name rather than the
        // "[autotimestamp]" template.
        final Resource resolvedUrl = this.resolveUrl(calendar);

        // With credentials, FTP picks SFTP or plain FTP by the resolved scheme, and WEB and WEBDAV
        // get their WebDAV handles. Other types fall through to the chain below.
        if (this.hasCredentials()) {
            if (type == TYPE.FTP) {

                if (TextUtils.equals(resolvedUrl.getScheme(), "sftp")) {
                    newConnectionHandle = new SftpConnectionHandle(context, resolvedUrl,
                            username, password);
                } else {
                    newConnectionHandle = new FtpConnectionHandle(context, resolvedUrl, username,
                            password);

                }

            } else if (type == TYPE.WEB) {
                newConnectionHandle = new WebdavReadOnlyConnectionHandle(context, resolvedUrl,
                        username, password);

            } else if (type == TYPE.WEBDAV) {
                newConnectionHandle = new WebdavConnectionHandle(context, resolvedUrl, username,
                        password);

            }

            if (newConnectionHandle != null) {
                return newConnectionHandle;
            }
        }

        // Without credentials, FTP handles get a null user and password, while WEB and WEBDAV
        // still receive the raw fields. Every TYPE value has a branch, so a non-null type always
        // yields a handle.
        if (type == TYPE.FTP) {
            if (TextUtils.equals(resolvedUrl.getScheme(), "sftp")) {
                newConnectionHandle = new SftpConnectionHandle(context, resolvedUrl, null, null);
            } else {
                newConnectionHandle = new FtpConnectionHandle(context, resolvedUrl, null, null);
            }
        } else if (type == TYPE.WEB) {
            newConnectionHandle = new WebdavReadOnlyConnectionHandle(context, resolvedUrl, username,
                    password);

        } else if (type == TYPE.WEBDAV) {
            newConnectionHandle = new WebdavConnectionHandle(context, resolvedUrl, username,
                    password);
        } else if (type == TYPE.FILE) {
            newConnectionHandle = new FileConnectionHandle(resolvedUrl);
        } else if (type == TYPE.EMAIL) {
            newConnectionHandle = new CredentialConnectionHandle(this,
                    resolvedUrl);
        } else if (type == TYPE.DOCUMENT) {
            newConnectionHandle = new DocumentConnectionHandle(resolvedUrl);
        } else if (type == TYPE.DOCUMENT_SAVE) {
            newConnectionHandle = new DocumentProviderConnectionHandle(resolvedUrl);
        }

        return newConnectionHandle;
    }

    /**
     * Both are kept as strings so they survive serialization. getEmailFile and getEmailUri rebuild
     * them and need this call first, since File and Uri.parse reject null; hasEmailAttachment
     * checks for that.
     */
    public void setEmailAttachment(File emailFile, Uri emailUri) {
        this.emailFile = emailFile.getPath();
        this.emailUri = emailUri.toString();
    }

    public void setFileRollerDefault(boolean enabled) {
        this.fileRoller = enabled ? "default" : "";
    }

    /**
     * Getters turn null into "", so a null and an empty password or username compare equal.
     * Profile name, encryption key and email attachment are not compared.
     */
    @Override
    public boolean equals(Object obj) {
        if (this == obj)
            return true;
        if (!super.equals(obj))
            return false;
        if (getClass() != obj.getClass())
            return false;
        CredentialInputAdapter other = (CredentialInputAdapter) obj;
        if (getPassword() == null) {
            if (other.getPassword() != null)
                return false;
        } else if (!getPassword().equals(other.getPassword()))
            return false;
        if (type != other.type)
            return false;
        if (getUsername() == null) {
            if (other.getUsername() != null)
                return false;
        } else if (!getUsername().equals(other.getUsername()))
            return false;
        // Taken together, the two branches require both compression flags to match.
        if (isCompressionEnabled()) {
            if (!other.isCompressionEnabled()) {
                return false;
            }
        } else
        if ((!isCompressionEnabled()) == other.isCompressionEnabled()) {
            return false;
        }

        if (!getFileRollerName().equals(other.getFileRollerName())) {
            return false;
        }

        return true;
    }

    @Override
    public String getUrlString() {
        return String.format("%s%s|%s|%s|%s|%s|%d|%s|%s|%s|%d|%s|%s|%s|%s|", super.getUrlString(),
                ">;<", getUsername(), ">;<",
                getPassword(), ">;<", type.ordinal(),
                ">;<", getProfileName(),
                ">;<", isCompressionEnabled() ? 1 : 0,
                ">;<", getEncryptionKey(),
                ">;<", getFileRollerName());
    }

    @Override
    public int hashCode() {
        final int prime = 31;
        int result = super.hashCode();
        result = prime * result + ((getPassword() == null) ? 0 : getPassword().hashCode());
        result = prime * result + ((type == null) ? 0 : type.hashCode());
        result = prime * result + ((getUsername() == null) ? 0 : getUsername().hashCode());
        return result;
    }

    public CredentialInputAdapter(Resource url, String username,
            String password, TYPE type, String profileName, boolean compressionEnabled,
            String encryptionPwd, String fileRoller) {
        super(url);

        this.username = username;
        this.password = password;
        this.profileName = profileName;
        this.type = type;
        this.compressionEnabled = compressionEnabled;
        this.encryptionPwd = encryptionPwd;
        this.fileRoller = fileRoller;

        // An explicit type takes precedence over the scheme.
        if (type == null) {
            detectType();
        }

    }

    /**
     * Never returns null, so equals can call equals on the result directly.
     */
    private String getFileRollerName() {
        if (!TextUtils.isEmpty(this.fileRoller)) {
            return this.fileRoller;
        } else {
            return "";
        }
    }

    public void setCompressionEnabled(boolean enabled) {
        this.compressionEnabled = enabled;
    }

    public void setProfileName(String profileName) {
        this.profileName = profileName;
    }

    @Override
    public TYPE getType() {
        return type;
    }

    public File getEmailFile() {
        return new File(emailFile);
    }

    public String getUserName() {
        return this.getUsername();
    }

    public String getPasswordText() {
        return this.getPassword();
    }

    public Uri getEmailUri() {
        return Uri.parse(emailUri);
    }

    public String getEncryptionKey() {
        if (TextUtils.isEmpty(encryptionPwd)) {
            return "";
        }

        return encryptionPwd;
    }

    public FileRoller getFileRollerOption() {
        return FileRoller.create(fileRoller);
    }

    public String getPassword() {
        if (TextUtils.isEmpty(password)) {
            return "";
        }

        return password;
    }

    public boolean hasFileRoller() {
        return !TextUtils.isEmpty(fileRoller);
    }

    public String getProfileName() {
        if (TextUtils.isEmpty(profileName)) {
            return "";
        }

        return profileName;
    }

    public String getUsername() {
        if (TextUtils.isEmpty(username)) {
            return "";
        }

        return username;
    }

    /**
     * Reads the raw fields: a username or a password alone counts.
     */
    public boolean hasCredentials() {
        return !TextUtils.isEmpty(this.password) || !TextUtils.isEmpty(this.username);
    }

    public boolean hasEmailAttachment() {
        return emailFile != null && emailUri != null;
    }

    public boolean isCompressionEnabled() {
        return compressionEnabled;
    }

    /**
     * The handle is cached, so later calls return it even when they pass a different calendar or
     * context. Its gzip flag is copied from compressionEnabled only at creation, so changing
     * compression afterwards leaves a cached handle as it was.
     */
    public AbstractConnectionHandle getConnectionHandle(Context context, AndroidCalendar calendar)
            throws MalformedURLException {
        if (connectionHandle == null) {
            connectionHandle = this.createConnectionHandle(context, calendar);
            connectionHandle.setGzipped(compressionEnabled);
        }
        return connectionHandle;
    }

}
