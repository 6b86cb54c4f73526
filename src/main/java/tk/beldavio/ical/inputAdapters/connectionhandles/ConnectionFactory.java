/*
 * Builds network clients for the connection handles: FTP or FTPS clients and their login sequence,
 * CalDAV clients based on Sardine over OkHttp, and SFTP clients. Timeouts come from PreferencesGen
 * when a Context is given, with fixed defaults otherwise. Every CalDAV client shares one
 * AuthCache, which remembers authentication entries per scheme, host and method. AuthCache keeps
 * them in memory and in a file in the app cache directory, and a lock file serializes access to
 * that file.
 */
package tk.beldavio.ical.inputAdapters.connectionhandles;

import android.content.Context;
import android.text.TextUtils;

import de.ralrenor.sardine.impl.CalDavSardineImpl;
import de.ralrenor.sardine.impl.SardineImpl;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.IOException;
import java.math.BigInteger;
import java.security.MessageDigest;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.TimeUnit;

import okhttp3.HttpUrl;
import okhttp3.OkHttpClient;
import okhttp3.Request;
import okhttp3.Response;

import org.apache.commons.net.ftp.FTPClient;
import org.apache.commons.net.ftp.FTPSClient;

import app.io.IoUtils;
import tk.beldavio.ical.ICalApplication;
import tk.beldavio.ical.exceptions.CouldNotConnectException;
import tk.beldavio.ical.exceptions.ExceptionToString;
import tk.beldavio.ical.exceptions.InvalidUsernamePasswordException;
import tk.beldavio.ical.inputAdapters.Resource;
import tk.beldavio.ical.model.PreferencesGen;

public abstract class ConnectionFactory {

    /**
     * Created once on first use; the Context passed on that first call decides for good whether
     * the cache is backed by a file.
     */
    private static AuthCache authCache;

    /**
     * Requires an unconnected client. The steps run in a fixed order: connect, FTPS data-channel
     * protection, passive mode, an optional login, binary type, and then a liveness check.
     */
    public static void loginFtp(FTPClient ftpClient, Resource resource, String username, String password) throws IOException {
        ftpClient.connect(resource.getHost());

        if (ftpClient instanceof FTPSClient) {
            FTPSClient secureFtpClient = (FTPSClient) ftpClient;
            // PBSZ 0 followed by PROT P asks the server to encrypt the data channel; both must be
            // sent after connecting and before any transfer.
            secureFtpClient.execPBSZ(0L);
            secureFtpClient.execPROT("P");
        }

        // In passive mode the client opens the data connections, which works behind NAT on the
        // device side.
        ftpClient.enterLocalPassiveMode();

        // If both username and password are empty, login is skipped and the session continues
        // without authentication; a rejected login raises InvalidUsernamePasswordException.
        if (!TextUtils.isEmpty(username) || !TextUtils.isEmpty(password)) {
            if (!ftpClient.login(username, password)) {
                throw new InvalidUsernamePasswordException();
            }
        }
        // 2: binary file type
        ftpClient.setFileType(2);
        if (!ftpClient.isAvailable()) {
            throw new CouldNotConnectException();
        }
    }

    /**
     * With a null context the defaults are 15000 ms connect, 90000 ms read and 45000 ms write
     * timeouts, no custom user agent, and default trace options.
     */
    public static CalDavSardineImpl createCalDavClient(Context context, String username, String password) {

        PreferencesGen preferencesGen = context != null ? PreferencesGen.getInstance(context) : null;

        final int connectTimeout = preferencesGen != null ? preferencesGen.getConnectTimeout() : 15 * 1000;

        final int readTimeout = preferencesGen != null ? preferencesGen.getReadTimeout() : 90 * 1000;
        final int writeTimeout = preferencesGen != null ? preferencesGen.getWriteTimeout() : 45 * 1000;
        final String userAgent = preferencesGen != null ? preferencesGen.getUserAgent() : null;

        SardineImpl.TraceOptions logSettings = new SardineImpl.TraceOptions();

        if (preferencesGen != null) {
            logSettings.logRequests = preferencesGen.isLogHeaders();
            logSettings.logResponses = preferencesGen.isLogBody();
        }

        return new CalDavSardineImpl(username, password, getAuthCache(context), logSettings) {
            @Override
            public Response send(Request.Builder request) throws IOException {
                try {
                    return super.send(request);
                } catch (IOException e) {
                    if (ExceptionToString.isConnectionException(e)) {
                        // retry once on connection problems
                        return super.send(request);
                    }
                    throw e;
                }

            }

            @Override
            protected void configureClient(OkHttpClient.Builder okbuilder) {
                super.configureClient(okbuilder);

                // OkHttp's own retryOnConnectionFailure also applies, on top of the manual retry
                // in send. TLS uses the application-wide verifier, socket factory and trust
                // manager.
                okbuilder
                        .connectTimeout(connectTimeout, TimeUnit.MILLISECONDS)
                        .readTimeout(readTimeout, TimeUnit.MILLISECONDS)
                        .writeTimeout(writeTimeout, TimeUnit.MILLISECONDS)
                        .retryOnConnectionFailure(true)
                        .hostnameVerifier(ICalApplication.hostnameVerifier)
                        .sslSocketFactory(ICalApplication.sslSocketFactory, ICalApplication.trustManager);
            }

            @Override
            protected String buildUserAgent(String protocol) {
                if (!TextUtils.isEmpty(userAgent)) {
                    return userAgent;
                }

                return "iCalImportExport/3.2v285/" + protocol;
            }
        };
    }

    public static FTPClient createFtpClient(Context context, Resource resource) {
        FTPClient ftpClient = null;
        // The scheme is compared case-insensitively, so "FTPS" also selects the session-reusing
        // FTPS client with the app trust manager.
        if (resource.getScheme().equalsIgnoreCase("ftps")) {
            ftpClient = new SslSessionReuseFtpsClient();
            ((SslSessionReuseFtpsClient) ftpClient).setTrustManager(ICalApplication.trustManager);
        } else {
            ftpClient = new FTPClient();
        }

        int connectionTimeout = context != null ? PreferencesGen.getInstance(context).getConnectTimeout() : 15 * 1000;

        int readTimeout = context != null ? PreferencesGen.getInstance(context).getReadTimeout() : 90 * 1000;
        int writeTimeout = context != null ? PreferencesGen.getInstance(context).getWriteTimeout() : 45 * 1000;

        ftpClient.setDefaultTimeout(connectionTimeout);
        ftpClient.setConnectTimeout(connectionTimeout);
        // setDataTimeout gets the smaller of the two timeouts. With no context that is min(90000, 45000) =
        // 45000 ms.
        ftpClient.setDataTimeout(Math.min(readTimeout, writeTimeout));

        // A port of -1 leaves the client's built-in default port in place.
        if (resource.getPort() != -1) {
            ftpClient.setDefaultPort(resource.getPort());
        }
        return ftpClient;
    }

    /**
     * Synchronized so that concurrent first calls create only one cache.
     */
    private synchronized static AuthCache getAuthCache(Context context) {
        if (authCache == null) {
            authCache = new AuthCache(context);
        }
        return authCache;
    }

    public static SftpClient createAuthenticatedConnectionHandle(Context context, Resource resource, String username, String password) {
        // Only the connect timeout from preferences is passed to the SFTP client.
        return new SftpClient(resource, username, password, PreferencesGen.getInstance(context).getConnectTimeout());
    }

    /**
     * A token store for Sardine. Entries live in a map whose keys are hashes of scheme, host and
     * method. The map is mirrored to the file "authCache" in the cache directory. It is re-read
     * whenever the file's lastModified differs from the stamp recorded at this instance's last
     * read or write, so changes made by other writers are picked up.
     */
    private static class AuthCache implements SardineImpl.TokenStore {
        private static final Logger log = LoggerFactory.getLogger("tk.beldavio.ical.inputAdapter.connectionHandler.ConnectionFactory.AuthCache");
        private MessageDigest digest;
        private Map<String, String> entries = new HashMap<>();
        private File lockFile;
        private String salt = "asuifowefhaskdjfhaiouweh";
        private File cacheDir;
        private File authFile;

        /**
         * Starts at 0, so the first refresh finds an existing file "modified" and loads it.
         */
        private long lastModifiedStamp;

        /**
         * The key source is the salt plus "true" or "false" for HTTPS, plus host and method; path
         * and port are left out, so all URLs on one host and scheme share an entry. digest()
         * resets the digest after each call. %032X pads to at least 32 hex digits: MD5 gives 32,
         * SHA-256 up to 64. Without a digest the decimal hashCode is used, which may be negative.
         */
        private String cacheKey(HttpUrl url, String method) {
            String keySource = salt + url.isHttps() + url.host() + method;
            if (digest == null) {
                return Integer.toString(keySource.hashCode());
            }
            digest.update(keySource.getBytes());
            return String.format("%032X", new BigInteger(1, digest.digest()));
        }

        /**
         * Rewrites the whole file as "key:value" lines and then records the file's new
         * lastModified, so this instance does not reload its own write. If the file cannot be
         * created or written, it returns without updating the stamp.
         */
        private Runnable persistTask = new Runnable() {
            @Override
            public void run() {
                if (!authFile.exists()) {
                    try {
                        log.info("Creating auth file: [{}]…", authFile.createNewFile());
                    } catch (IOException e) {
                        log.info("Authfile could not be created…");
                        return;
                    }
                }

                BufferedWriter writer = null;
                try {
                    writer = new BufferedWriter(new FileWriter(authFile));
                    for (Map.Entry<String, String> entry : entries.entrySet()) {
                        writer.write(entry.getKey() + ":" + entry.getValue());
                        writer.newLine();
                    }
                    log.info("Authfile successfully written with [{}] entries…", entries.size());
                    lastModifiedStamp = authFile.lastModified();
                } catch (IOException e) {
                    log.info("Writing authfile failed…");
                    return;
                } finally {
                    IoUtils.closeQuietly(writer);
                }
            }
        };

        /**
         * createNewFile is atomic, so only one caller creates the lock. An existing lock older
         * than 10000 ms is treated as abandoned and taken over without touching its timestamp. An
         * IOException counts as not acquired.
         */
        private boolean acquireLock() {
            try {
                if (lockFile.createNewFile()) {
                    return true;
                }
                if (System.currentTimeMillis() - lockFile.lastModified() > 10000) {
                    log.info("Lockfile was not released…");
                    return true;
                }
            } catch (IOException ignored) {
            }
            log.info("Lockfile could not be aquired…");
            return false;
        }

        private void putAndPersist(String cacheKey, String method) {
            // TextUtils.equals is null-safe, so a missing key with a non-null value is always
            // stored and written.
            if (TextUtils.equals(entries.get(cacheKey), method)) {
                log.info("Nothing to persist, already persisted…");
            } else {
                entries.put(cacheKey, method);
                persistTask.run();
            }
        }

        /**
         * Used when there is no cache directory or the lock is held elsewhere. The entry exists
         * only in this map, and the next successful loadFromDisk, which clears the map, drops it.
         */
        private void putInMemory(String cacheKey, String value) {
            log.info("Could not cache…");
            entries.put(cacheKey, value);
        }

        /**
         * A missing file runs ifNotRead and leaves the stamp alone. Otherwise the map is cleared
         * and filled from the file, splitting each line at ':' into key and value. After an
         * IOException, the entries read so far are kept and ifRead still runs. A line without ':'
         * throws out of this method, so ifRead and the stamp update are skipped.
         */
        private void loadFromDisk(Runnable ifNotRead, Runnable ifRead) {
            if (!authFile.exists()) {
                log.info("Authfile does not exist…");
                if (ifNotRead != null) {
                    ifNotRead.run();
                }
                return;
            }

            BufferedReader reader = null;
            try {
                reader = new BufferedReader(new FileReader(authFile));
                entries.clear();
                String currentLine;
                while ((currentLine = reader.readLine()) != null) {
                    final String[] split = currentLine.split(":");
                    entries.put(split[0], split[1]);
                }
            } catch (IOException e) {
                log.info("Authfile file reading failed…");
            } finally {
                IoUtils.closeQuietly(reader);
            }
            log.info("Authfile file reading succeeded, read [{}] entries…", entries.size());

            if (ifRead != null) {
                ifRead.run();
            }

            log.info("Setting last modified timestamp to [{}]…", lastModifiedStamp = authFile.lastModified());
        }

        /**
         * The file is rewritten only when an entry was actually removed.
         */
        private void removeAndPersist(HttpUrl url, String method) {
            if (entries.remove(cacheKey(url, method)) != null) {
                log.info("Removing cached method…");
                persistTask.run();
            } else {
                log.info("Nothing to remove, not cached…");
            }
        }

        private void removeInMemory(HttpUrl url, String method) {
            log.info("Could not remove from cache…");
            entries.remove(cacheKey(url, method));
        }

        /**
         * Any exception from the task is swallowed and the lock is still deleted. The result
         * reports only whether the lock was obtained, not whether the task succeeded.
         */
        private boolean runWithLock(Runnable task) {
            if (acquireLock()) {
                log.info("Logfile successfully aquired…");
                try {
                    task.run();
                } catch (Exception ignored) {
                }
                log.info("Lockfile deleting: [{}]…", lockFile.delete());
                return true;
            }
            log.info("Lockfile could not be aquired…");
            return false;
        }

        /**
         * Exactly one callback path runs per call. ifNotReadButRefresh runs when there is no cache
         * directory or the lock cannot be taken. ifNotRead runs when the file is unchanged, or,
         * under the lock, when it is absent. ifNewlyRead runs after a reload. For example, save
         * with a stale stamp takes the lock, reloads, and then removes and persists.
         */
        private void refresh(Runnable ifNotRead, Runnable ifNewlyRead, Runnable ifNotReadButRefresh) {
            if (cacheDir == null) {
                log.info("Cachdir does not exists…");
                if (ifNotReadButRefresh != null) {
                    ifNotReadButRefresh.run();
                }
                return;
            }

            if (!authFile.exists() || authFile.lastModified() != lastModifiedStamp) {
                if (!runWithLock(() -> loadFromDisk(ifNotRead, ifNewlyRead)) && ifNotReadButRefresh != null) {
                    ifNotReadButRefresh.run();
                }
            } else {
                log.info("Authfile is not modified nothing to read…");
                if (ifNotRead != null) {
                    ifNotRead.run();
                }
            }
        }

        @Override
        synchronized public void save(HttpUrl url, String method) {
            refresh(
                    () -> removeAndPersist(url, method),
                    () -> removeAndPersist(url, method),
                    () -> removeInMemory(url, method)
            );
        }

        @Override
        synchronized public String load(HttpUrl url, String method) {
            // Passing no callbacks means refresh only reloads the file when it changed; the lookup
            // itself reads the map.
            refresh(null, null, null);

            final String value = entries.get(cacheKey(url, method));
            if (value != null) {
                log.debug("Found method for {}://{}->{}", new Object[]{url.isHttps() ? "https" : "http", url.host(), method});
            } else {
                log.debug("No method found for {}://{}->{}", new Object[]{url.isHttps() ? "https" : "http", url.host(), method});
            }
            return value;
        }

        @Override
        synchronized public void put(HttpUrl url, String authScheme, String response) {
            // The key is built from the auth scheme in place of a method, and the stored value is
            // the response.
            String cacheKey = cacheKey(url, authScheme);
            Runnable task = () -> putAndPersist(cacheKey, response);

            refresh(task, task, () -> putInMemory(cacheKey, response));
        }

        /**
         * Tries SHA256, then MD5. If neither is available, digest stays null and cacheKey falls
         * back to hashCode. With a null context, cacheDir, lockFile and authFile stay null, so
         * refresh always takes its memory-only path.
         */
        private AuthCache(Context context) {

            try {
                digest = MessageDigest.getInstance("SHA256");
                log.info("Using SHA256");
                //1. try best algorythm
            } catch (Exception e) {
                try {
                    digest = MessageDigest.getInstance("MD5");
                    log.info("Using MD5");
                    //2. try OK algorythm
                } catch (Exception eee) {
                    //3. fallback to default hashCode() to keep app running
                    log.info("Using hashCode()");
                }
            }

            if (context != null) {
                cacheDir = context.getCacheDir();
                lockFile = new File(cacheDir, ".authCache.lock");
                authFile = new File(cacheDir, "authCache");
                log.info("Building with disk authcache…");
            } else {
                log.info("Context does not exist…");
            }
        }
    }
}
