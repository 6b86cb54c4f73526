package tk.beldavio.ical.remote;

import android.content.Context;
import android.net.Uri;

import org.apache.ftpserver.DataConnectionConfigurationFactory;
import org.apache.ftpserver.FtpServer;
import org.apache.ftpserver.FtpServerFactory;
import org.apache.ftpserver.ftplet.Authority;
import org.apache.ftpserver.listener.ListenerFactory;
import org.apache.ftpserver.ssl.SslConfigurationFactory;
import org.apache.ftpserver.usermanager.PropertiesUserManagerFactory;
import org.apache.ftpserver.usermanager.impl.BaseUser;
import org.apache.ftpserver.usermanager.impl.WritePermission;
import org.apache.sshd.common.file.virtualfs.VirtualFileSystemFactory;
import org.apache.sshd.server.SshServer;
import org.apache.sshd.server.keyprovider.SimpleGeneratorHostKeyProvider;
import org.apache.sshd.sftp.server.SftpSubsystemFactory;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetAddress;
import java.net.InetSocketAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.StandardCopyOption;
import java.nio.file.attribute.PosixFilePermission;
import java.security.KeyStore;
import java.security.MessageDigest;
import java.security.cert.X509Certificate;
import java.util.Base64;
import java.util.Collections;

import tk.beldavio.ical.inputAdapters.CredentialInputAdapter;
import tk.beldavio.ical.inputAdapters.Resource;

/**
 * The remote hosts of the tests, each on 127.0.0.1 and started once per test JVM: Apache FtpServer
 * (plain FTP and explicit FTPS with a self-signed certificate) and MINA SSHD's SFTP in the JVM,
 * Debian's apache2 with mod_dav for WEB and WEBDAV as a daemon. One user on every server.
 * Files live under target/remote/{ftp,sftp,www}.
 */
public final class RemoteServers {

    public static final String USER = "ical";
    public static final String PASSWORD = "s3cret";
    /**
     * url() maps every kind except the FTP, FTPS and SFTP ones to http, so KIND_WEB and
     * KIND_WEBDAV share one server and one folder.
     */
    public static final String KIND_FTP = "ftp", KIND_FTPS = "ftps", KIND_SFTP = "sftp", KIND_WEB = "http", KIND_WEBDAV = "dav";

    private static final String KEY_PASSWORD = "changeit";
    /**
     * Resolved against the working directory, so paths written into httpd.conf are absolute.
     */
    private static final File BASE = new File("target/remote").getAbsoluteFile();
    /**
     * True only when user.name is exactly "root". In that case apache2 is told to serve as
     * www-data, and webBase() checks that www-data can reach the folders.
     */
    private static final boolean ROOT = "root".equals(System.getProperty("user.name"));
    /** apache2's own folders; www-data (apache2's user when run by root) must reach them. */
    private static final File WEB_BASE = webBase();

    /**
     * started is per loaded class, so each sandbox sets it afresh; the ports property, by
     * contrast, is shared by the whole JVM.
     */
    private static boolean started;
    private static int ftpPort, ftpsPort, sftpPort, httpPort;
    private static X509Certificate certificate;

    private RemoteServers() {
    }

    /**
     * The ports are kept in a system property, so that test classes in another Robolectric sandbox
     * find the servers already running.
     */
    public static synchronized void start() throws Exception {
        if (started) {
            return;
        }
        // Only the first start in the JVM wipes and recreates the folders and starts the servers.
        // Later starts parse the four ports in the order they were written: ftp, ftps, sftp, http.
        // For example "40001,40002,40003,40004" sets ftpsPort to 40002.
        String ports = System.getProperty("remote.test.ports");
        if (ports == null) {
            // Clears files left from a previous run. When WEB_BASE is BASE, the second call finds
            // nothing left to delete.
            deleteTree(BASE);
            deleteTree(WEB_BASE);
            new File(BASE, "ftp").mkdirs();
            new File(BASE, "sftp").mkdirs();
            new File(WEB_BASE, "www").mkdirs();
            new File(WEB_BASE, "lock").mkdirs();
            startFtp();
            startSftp();
            startApache();
            System.setProperty("remote.test.ports", ftpPort + "," + ftpsPort + "," + sftpPort + "," + httpPort);
        } else {
            String[] port = ports.split(",");
            ftpPort = Integer.parseInt(port[0]);
            ftpsPort = Integer.parseInt(port[1]);
            sftpPort = Integer.parseInt(port[2]);
            httpPort = Integer.parseInt(port[3]);
        }
        // The certificate is loaded on both branches from the ftps.p12 that startFtp generated, so
        // trustCertificate works in every sandbox.
        KeyStore store = KeyStore.getInstance("PKCS12");
        try (InputStream in = new FileInputStream(new File(BASE, "ftps.p12"))) {
            store.load(in, KEY_PASSWORD.toCharArray());
        }
        certificate = (X509Certificate) store.getCertificate("ftps");
        started = true;
    }

    /** The folder on the server of this kind that the URL path "/" stands for. */
    public static File root(String kind) {
        // FTP and FTPS share one folder, because both listeners serve the same user with the same
        // home directory.
        switch (kind) {
            case KIND_FTP:
            case KIND_FTPS:
                return new File(BASE, "ftp");
            case KIND_SFTP:
                return new File(BASE, "sftp");
            default:
                return new File(WEB_BASE, "www");
        }
    }

    /** The URL of a path on the server of this kind, e.g. url(KIND_SFTP, "/cal/a.ics"). */
    public static String url(String kind, String path) {
        switch (kind) {
            case KIND_FTP:
                return "ftp://127.0.0.1:" + ftpPort + path;
            case KIND_FTPS:
                return "ftps://127.0.0.1:" + ftpsPort + path;
            case KIND_SFTP:
                return "sftp://127.0.0.1:" + sftpPort + path;
            default:
                return "http://127.0.0.1:" + httpPort + path;
        }
    }

    /** An adapter of the kind's TYPE, as the input builders make it (a Uri resource). */
    public static CredentialInputAdapter adapter(String kind, String path, String user, String password) {
        // Only WEB and WEBDAV have their own TYPE. FTP, FTPS and SFTP all get TYPE.FTP, and only
        // the URL scheme tells them apart.
        CredentialInputAdapter.TYPE type = KIND_WEB.equals(kind) ? CredentialInputAdapter.TYPE.WEB
                : KIND_WEBDAV.equals(kind) ? CredentialInputAdapter.TYPE.WEBDAV : CredentialInputAdapter.TYPE.FTP;
        return new CredentialInputAdapter(new Resource(Uri.parse(url(kind, path))), user, password, type);
    }

    /** Puts a test resource file on the server of this kind. */
    public static File put(String kind, String path, String resource) throws IOException {
        // put(KIND_FTP, "/err/events.ics", ...) creates and opens BASE/ftp/err, then copies the
        // resource to BASE/ftp/err/events.ics, replacing any earlier copy.
        File file = new File(folder(kind, new File(path).getParent()), new File(path).getName());
        try (InputStream in = RemoteServers.class.getResourceAsStream(resource)) {
            Files.copy(in, file.toPath(), StandardCopyOption.REPLACE_EXISTING);
        }
        // The copied file is opened up so that www-data can read and overwrite it.
        openUp(file);
        return file;
    }

    /** Makes a folder on the server of this kind that its server may write into. */
    public static File folder(String kind, String path) {
        // After mkdirs, each folder from dir up to, but not including, the root is opened up. For
        // "/list-ftp/archive" that is archive, then list-ftp.
        File dir = new File(root(kind), path);
        dir.mkdirs();
        for (File each = dir; !each.equals(root(kind)); each = each.getParentFile()) {
            openUp(each);
        }
        return dir;
    }

    public static X509Certificate certificate() {
        return certificate;
    }

    /** Leaves the FTPS certificate in the app's own key store, as accepting the trust dialog does. */
    public static void trustCertificate(Context context) throws Exception {
        // A new empty store of the platform default type holds the single certificate under alias
        // "ftps". It is saved as trusted.keystore in the app's files folder, with the package name
        // as its password.
        KeyStore store = KeyStore.getInstance(KeyStore.getDefaultType());
        store.load(null, null);
        store.setCertificateEntry("ftps", certificate);
        try (OutputStream out = new FileOutputStream(new File(context.getFilesDir(), "trusted.keystore"))) {
            store.store(out, context.getPackageName().toCharArray());
        }
    }

    private static void startFtp() throws Exception {
        File keyStore = new File(BASE, "ftps.p12");
        String keytool = new File(System.getProperty("java.home"), "bin/keytool").getPath();
        run(keytool, "-genkeypair", "-alias", "ftps", "-keyalg", "RSA", "-keysize", "2048", "-validity", "30",
                "-dname", "CN=127.0.0.1, O=Remote test", "-ext", "SAN=ip:127.0.0.1", "-storetype", "PKCS12",
                "-keystore", keyStore.getPath(), "-storepass", KEY_PASSWORD, "-keypass", KEY_PASSWORD);

        FtpServerFactory serverFactory = new FtpServerFactory();
        PropertiesUserManagerFactory userManagerFactory = new PropertiesUserManagerFactory();
        // The user manager is backed by no file. The single user is saved into it with write
        // permission and the FTP root as home, so "/" in FTP and FTPS URLs is root(KIND_FTP).
        serverFactory.setUserManager(userManagerFactory.createUserManager());
        BaseUser user = new BaseUser();
        user.setName(USER);
        user.setPassword(PASSWORD);
        user.setHomeDirectory(root(KIND_FTP).getPath());
        user.setAuthorities(Collections.<Authority>singletonList(new WritePermission()));
        serverFactory.getUserManager().save(user);

        // Passive data connections listen on and advertise 127.0.0.1. One factory serves both
        // listeners.
        DataConnectionConfigurationFactory data = new DataConnectionConfigurationFactory();
        data.setPassiveAddress("127.0.0.1");
        data.setPassiveExternalAddress("127.0.0.1");

        ListenerFactory plain = new ListenerFactory();
        plain.setServerAddress("127.0.0.1");
        plain.setPort(ftpPort = freePort());
        plain.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        serverFactory.addListener("default", plain.createListener());

        SslConfigurationFactory ssl = new SslConfigurationFactory();
        ssl.setKeystoreFile(keyStore);
        ssl.setKeystoreType("PKCS12");
        ssl.setKeystorePassword(KEY_PASSWORD);
        ssl.setKeyPassword(KEY_PASSWORD);
        ssl.setKeyAlias("ftps");
        ListenerFactory secure = new ListenerFactory();
        secure.setServerAddress("127.0.0.1");
        secure.setPort(ftpsPort = freePort());
        secure.setSslConfiguration(ssl.createSslConfiguration());
        // Explicit FTPS: clients connect in plain on ftpsPort and switch to TLS by command.
        secure.setImplicitSsl(false);
        // The plain listener's data configuration was created before SSL is added to this factory,
        // so only FTPS data connections get TLS.
        data.setSslConfiguration(ssl.createSslConfiguration());
        secure.setDataConnectionConfiguration(data.createDataConnectionConfiguration());
        serverFactory.addListener("ftps", secure.createListener());

        FtpServer server = serverFactory.createServer();
        server.start();
    }

    private static void startSftp() throws IOException {
        // The host key is kept in sftp-host.key under BASE. Only USER with PASSWORD passes the
        // password check, and the virtual file system maps "/" of every session to
        // root(KIND_SFTP).
        SshServer sshd = SshServer.setUpDefaultServer();
        sshd.setHost("127.0.0.1");
        sshd.setPort(sftpPort = freePort());
        sshd.setKeyPairProvider(new SimpleGeneratorHostKeyProvider(new File(BASE, "sftp-host.key").toPath()));
        sshd.setPasswordAuthenticator((name, password, session) -> USER.equals(name) && PASSWORD.equals(password));
        sshd.setSubsystemFactories(Collections.singletonList(new SftpSubsystemFactory()));
        sshd.setFileSystemFactory(new VirtualFileSystemFactory(root(KIND_SFTP).toPath()));
        sshd.start();
    }

    /**
     * apache2 is stopped when the JVM ends. As root it serves as www-data, so its folders are opened
     * up to others.
     */
    private static void startApache() throws Exception {
        httpPort = freePort();
        File www = root(KIND_WEB);
        File lock = new File(WEB_BASE, "lock");
        openUp(WEB_BASE);
        openUp(www);
        openUp(lock);
        // The htpasswd line uses apache's {SHA} form: the base64 of the password's SHA-1 digest.
        byte[] sha1 = MessageDigest.getInstance("SHA-1").digest(PASSWORD.getBytes(StandardCharsets.UTF_8));
        File htpasswd = new File(WEB_BASE, "htpasswd");
        Files.write(htpasswd.toPath(), (USER + ":{SHA}" + Base64.getEncoder().encodeToString(sha1) + "\n")
                .getBytes(StandardCharsets.UTF_8));
        // Made world-readable so that apache2 can read the file when it serves as www-data.
        htpasswd.setReadable(true, false);
        String modules = "/usr/lib/apache2/modules/";
        StringBuilder conf = new StringBuilder()
                .append("ServerName 127.0.0.1\nListen 127.0.0.1:").append(httpPort).append('\n')
                .append("PidFile ").append(new File(BASE, "httpd.pid")).append('\n')
                .append("DefaultRuntimeDir ").append(BASE).append('\n')
                .append("ErrorLog ").append(new File(BASE, "error.log")).append('\n');
        // Each module is loaded from Debian's module folder: "dav_fs" gives "LoadModule
        // dav_fs_module /usr/lib/apache2/modules/mod_dav_fs.so".
        for (String module : new String[]{"mpm_prefork", "authz_core", "authn_core", "authn_file", "auth_basic",
                "authz_user", "mime", "dav", "dav_fs"}) {
            conf.append("LoadModule ").append(module).append("_module ").append(modules).append("mod_")
                    .append(module).append(".so\n");
        }
        if (ROOT) {
            conf.append("User www-data\nGroup www-data\n");
        }
        // mod_mime gives each listed entry the content type that the app's listing requires.
        conf.append("TypesConfig /etc/mime.types\n");
        // The document root is www with Dav On and Basic auth for any valid user. The lock
        // database lives in the lock folder, which was opened up so that apache2's user can write
        // it.
        conf.append("DocumentRoot ").append(www).append('\n')
                .append("DavLockDB ").append(new File(lock, "DavLock")).append('\n')
                .append("<Directory ").append(www).append(">\n")
                .append("  Dav On\n  AuthType Basic\n  AuthName remote\n")
                .append("  AuthUserFile ").append(htpasswd).append('\n')
                .append("  Require valid-user\n</Directory>\n");
        File confFile = new File(BASE, "httpd.conf");
        Files.write(confFile.toPath(), conf.toString().getBytes(StandardCharsets.UTF_8));
        // Started as a daemon in its own session: apache2 ends its whole process group on stop.
        run("/usr/sbin/apache2", "-f", confFile.getPath(), "-k", "start");
        // The hook stops the daemon when the JVM ends. Failures are swallowed so that shutdown
        // goes on.
        Runtime.getRuntime().addShutdownHook(new Thread(() -> {
            try {
                run("/usr/sbin/apache2", "-f", confFile.getPath(), "-k", "stop");
            } catch (Exception ignored) {
            }
        }));
        // Polls the port with a 500 ms connect timeout and a 100 ms pause until it accepts, and
        // gives up after 15000 ms, pointing at error.log.
        long end = System.currentTimeMillis() + 15000;
        while (true) {
            try (Socket socket = new Socket()) {
                socket.connect(new InetSocketAddress("127.0.0.1", httpPort), 500);
                return;
            } catch (IOException e) {
                if (System.currentTimeMillis() > end) {
                    throw new IllegalStateException("apache2 did not start, see " + BASE + "/error.log", e);
                }
                Thread.sleep(100);
            }
        }
    }

    /** target/remote, or a folder in the temporary folder where www-data may not pass above target/. */
    private static File webBase() {
        // Applies only to root. It walks up from BASE's parent, and if any ancestor lacks execute
        // for others, www-data could not reach target/remote, so the web files move to
        // remote-test-web in the temporary folder. Otherwise BASE is used.
        for (File dir = BASE.getParentFile(); ROOT && dir != null; dir = dir.getParentFile()) {
            if (!othersMayEnter(dir)) {
                return new File(System.getProperty("java.io.tmpdir"), "remote-test-web");
            }
        }
        return BASE;
    }

    private static boolean othersMayEnter(File dir) {
        try {
            // A file system without POSIX permissions, or a failed read, counts as not enterable.
            return Files.getPosixFilePermissions(dir.toPath()).contains(PosixFilePermission.OTHERS_EXECUTE);
        } catch (IOException | UnsupportedOperationException e) {
            return false;
        }
    }

    /** Lets the server's own user (www-data when the tests run as root) read and write here. */
    private static void openUp(File file) {
        // The false arguments apply the permission to everyone. Execute is set only on
        // directories, so folders can be entered while files stay non-executable.
        file.setReadable(true, false);
        file.setWritable(true, false);
        file.setExecutable(file.isDirectory(), false);
    }

    private static void run(String... command) throws Exception {
        // stderr is merged into stdout, and the output is read fully before waitFor, so the child
        // is not stalled by a full pipe. A non-zero exit throws with the command and its output.
        Process process = new ProcessBuilder(command).redirectErrorStream(true).start();
        String output = new String(process.getInputStream().readAllBytes(), StandardCharsets.UTF_8);
        if (process.waitFor() != 0) {
            throw new IllegalStateException(String.join(" ", command) + ": " + output);
        }
    }

    private static int freePort() throws IOException {
        // Port 0 lets the system pick a free port. The socket is closed before the number is
        // returned, so the server can bind it.
        try (ServerSocket socket = new ServerSocket(0, 1, InetAddress.getByName("127.0.0.1"))) {
            return socket.getLocalPort();
        }
    }

    private static void deleteTree(File file) {
        // listFiles returns null for plain files and missing paths, which ends the recursion. The
        // result of delete is ignored.
        File[] children = file.listFiles();
        if (children != null) {
            for (File child : children) {
                deleteTree(child);
            }
        }
        file.delete();
    }
}
