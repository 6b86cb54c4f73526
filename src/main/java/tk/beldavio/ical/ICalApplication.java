/*
 * Sets up, once per process in onCreate, what the rest of the app reads statically: its own
 * instance, the log folder and the TLS objects every connection uses. The trust chain runs from
 * the platform's trust manager, through a key store kept in trusted.keystore, to an interactive
 * trust manager placed in a TLS SSLContext. The socket factory, trust manager and hostname
 * verifier are published in public static fields and stay null until onCreate has run.
 * setCurrentActivity hands the foreground activity to the interactive objects, which show their
 * dialogs on it.
 */
package tk.beldavio.ical;

import android.app.Activity;
import android.app.Application;
import android.content.Context;
import android.os.Build;
import android.util.Pair;

import net.fortuna.ical4j.model.TimeZone;
import net.fortuna.ical4j.model.component.VEvent;

import java.io.File;
import java.security.KeyStore;
import java.security.cert.X509Certificate;
import java.util.List;

import javax.net.ssl.HostnameVerifier;
import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSession;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import app.support.DialogFactory;
import app.timezone.InvalidTimeZoneDialog;
import app.timezone.InvalidTimeZoneListener;
import app.timezone.TimeZoneResolver;
import okhttp3.internal.tls.OkHostnameVerifier;
import tk.beldavio.android.utils.UIUserInteraction;
import tk.beldavio.android.utils.logging.AndroidLogger;
import tls.trust.InteractiveHostnameVerifier;
import tls.trust.InteractiveTrustManager;
import tls.trust.KeyStoreTrustManager;

/**
 * The application: keeps the activity in the foreground, the TLS trust objects every connection
 * uses, and asks the user, on that activity, about certificates and unknown time zones.
 * Certificates the system does not trust are put to the user; accepted ones go into the app's own
 * key store.
 */
public class ICalApplication extends Application {

    private static final int LOG_MAX_LINES = 5000;
    private static final int LOG_MAX_FILES = 5;

    private static ICalApplication instance;
    private static Activity currentActivity;

    public static HostnameVerifier hostnameVerifier;
    public static SSLSocketFactory sslSocketFactory;
    public static X509TrustManager trustManager;

    private static InteractiveTrustManager interactiveTrustManager;
    private static InteractiveHostnameVerifier interactiveHostnameVerifier;

    public static ICalApplication getInstance() {
        return instance;
    }

    public static Activity getCurrentActivity() {
        return currentActivity;
    }

    /**
     * Certificate prompts show on this activity; with none they are rejected.
     */
    public static void setCurrentActivity(Activity activity) {
        currentActivity = activity;
        if (interactiveTrustManager != null) {
            interactiveTrustManager.setActivity(activity);
        }
        if (interactiveHostnameVerifier != null) {
            interactiveHostnameVerifier.setActivity(activity);
        }
    }

    @Override
    public void onCreate() {
        super.onCreate();
        instance = this;
        configureLogFiles();
        initTrust();
    }

    /**
     * Log lines go to files/logs, where the support report collects them; a second process writes
     * into its own logs_proc_* folder there.
     */
    private void configureLogFiles() {
        // Application.getProcessName exists only from API 28, so older devices always log to
        // "logs". A process named "app:sync" writes to logs/logs_proc_sync, while the main
        // process, whose name has no colon, writes to logs.
        String process = Build.VERSION.SDK_INT >= 28 ? getProcessName() : null;
        String folder = process != null && process.contains(":")
                ? "logs/logs_proc_" + process.substring(process.indexOf(':') + 1) : "logs";
        AndroidLogger.configure(new File(new File(getFilesDir(), folder), "ical.log").getPath(), LOG_MAX_LINES, LOG_MAX_FILES);
    }

    private void initTrust() {
        try {
            // The app's key store sits in files/trusted.keystore, opened with the package name as
            // its password, and is given the platform trust manager as well.
            KeyStoreTrustManager keyStoreTrustManager = new KeyStoreTrustManager(
                    new File(getFilesDir(), "trusted.keystore"), getPackageName().toCharArray(),
                    systemTrustManager()) {
            };

            // For this manager the request handed to showDialog is the certificate under question,
            // so it can go straight to the certificate dialog.
            interactiveTrustManager = new InteractiveTrustManager() {
                @Override
                public void showDialog(Context context, ResultHolder holder, Object request) {
                    DialogFactory.showCertificateDialog(context, (X509Certificate) request, holder);
                }
            };
            interactiveTrustManager.setTrustManager(keyStoreTrustManager);

            interactiveHostnameVerifier = new InteractiveHostnameVerifier(OkHostnameVerifier.INSTANCE,
                    keyStoreTrustManager) {
                @Override
                protected UIUserInteraction.RESULT resolveResult(Object request) {
                    return UIUserInteraction.RESULT.REJECT;
                }

                @Override
                public void showDialog(Context context, ResultHolder holder, Object request) {
                    // Here the request is a pair of the host name and the TLS session. Index 0 of
                    // the peer certificates is the server's own certificate. Any failure while
                    // reading it goes to the holder as an error instead of escaping the dialog
                    // code.
                    Pair<String, SSLSession> hostAndSession = (Pair<String, SSLSession>) request;
                    try {
                        DialogFactory.showCertificateDialogForHost(context, hostAndSession.first,
                                (X509Certificate) hostAndSession.second.getPeerCertificates()[0], holder);
                    } catch (Exception e) {
                        holder.setError(e);
                    }
                }
            };

            // Only the interactive manager is passed, so every handshake made through this factory
            // is judged by it. Null key managers mean no client certificate, and a null random
            // source means the default one.
            SSLContext sslContext = SSLContext.getInstance("TLS");
            sslContext.init(null, new TrustManager[]{interactiveTrustManager}, null);

            // The fields are set only once everything above has succeeded. On any failure they
            // stay null, and the IllegalStateException stops the application from starting.
            trustManager = interactiveTrustManager;
            sslSocketFactory = sslContext.getSocketFactory();
            hostnameVerifier = interactiveHostnameVerifier;
        } catch (Exception e) {
            throw new IllegalStateException("TLS trust could not be set up.", e);
        }
    }

    private static X509TrustManager systemTrustManager() throws Exception {
        // Initialising with a null KeyStore loads the platform's default certificate authorities.
        // The first X509 manager found is returned.
        TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
        factory.init((KeyStore) null);
        for (TrustManager manager : factory.getTrustManagers()) {
            if (manager instanceof X509TrustManager) {
                return (X509TrustManager) manager;
            }
        }
        throw new IllegalStateException("No system trust manager.");
    }

    /**
     * Asks the user, on the current activity, which zone replaces an unknown one. With no activity
     * the listener hears at once that the dialog closed.
     */
    public void requestTimeZoneMapping(TimeZone zone, VEvent event, TimeZoneResolver resolver, List zones,
                                       InvalidTimeZoneListener listener) {
        // The dialog gets whatever activity is current at the moment of the call.
        InvalidTimeZoneDialog dialog = new InvalidTimeZoneDialog();
        dialog.setActivity(currentActivity);
        dialog.show(zone, event, resolver, zones, listener);
    }
}
