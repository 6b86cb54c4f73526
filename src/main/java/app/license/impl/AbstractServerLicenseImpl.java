package app.license.impl;

import android.content.Context;
import android.provider.Settings;
import android.text.TextUtils;

import com.google.android.vending.licensing.AESObfuscator;

import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;

import tk.beldavio.ical.licensing.License;
import tk.beldavio.ical.licensing.LicenseChecker2;
import tk.beldavio.ical.licensing.LicenseController;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.icalimportexport.generic.R;

/**
 * Base of the checkers that ask the license server. The server is asked with the device's unlock
 * code: GET &lt;license_server_url&gt;?clientId=&lt;code&gt;&amp;package=&lt;package&gt;. A device
 * the server knows gets 200 with its license as JSON {clientId, created, intrial, type}; any other
 * status refuses the device. The last license the server gave is stored obfuscated, so a later
 * start answers from it until the controller asks again.
 */
public abstract class AbstractServerLicenseImpl implements LicenseChecker2
{
    private static final Logger logger =
            LoggerFactory.getLogger(AbstractServerLicenseImpl.class.getCanonicalName());

    private static final int TIMEOUT_MILLIS = 10000;

    private final AESObfuscator obfuscator;
    private final String secret;
    private final Preferences preferences;
    private final Context context;

    private volatile LicenseController.LICENSE license;

    protected AbstractServerLicenseImpl(AESObfuscator obfuscator, String secret,
                                        Preferences preferences, Context context)
    {
        this.obfuscator = obfuscator;
        this.secret = secret;
        this.preferences = preferences;
        this.context = context.getApplicationContext();

        License stored = getStoredLicense();
        this.license = stored != null ? toLicense(stored) : getRefusedLicense();
    }

    /**
     * The code the license server knows this device by: the first six bytes of the SHA-256 of the
     * device's ANDROID_ID, as hex in three groups (e.g. 3F2A-91C0-7BDE).
     *
     * @throws IllegalStateException when the device has no ANDROID_ID.
     */
    public static String generateUnlockCode(Context context)
    {
        String androidId = Settings.Secure.getString(context.getContentResolver(),
                                                     Settings.Secure.ANDROID_ID);
        if (TextUtils.isEmpty(androidId))
        {
            throw new IllegalStateException("The device has no ANDROID_ID.");
        }

        byte[] hash;
        try
        {
            hash = MessageDigest.getInstance("SHA-256")
                                .digest(androidId.getBytes(StandardCharsets.UTF_8));
        }
        catch (Exception e)
        {
            throw new IllegalStateException(e);
        }

        StringBuilder code = new StringBuilder();
        for (int i = 0; i < 6; i++)
        {
            if (i > 0 && i % 2 == 0)
            {
                code.append('-');
            }
            code.append(String.format("%02X", hash[i] & 0xff));
        }
        return code.toString();
    }

    /**
     * The license the server gave last, or null when it gave none or the stored value cannot be
     * read on this device; an unreadable value is cleared.
     */
    public License getStoredLicense()
    {
        String stored = preferences.getLastServerSideLicense();
        if (TextUtils.isEmpty(stored))
        {
            return null;
        }

        try
        {
            License storedLicense = new License();
            storedLicense.fillFromJSON(new JSONObject(obfuscator.unobfuscate(stored, secret)));
            return storedLicense;
        }
        catch (Exception e)
        {
            logger.error("Stored server license could not be read.", e);
            preferences.removeLastserverlicense();
        }
        return null;
    }

    @Override
    public void check(final LicenseController.LicenseCallback callback)
    {
        new Thread("LicenseServerCheck")
        {
            @Override
            public void run()
            {
                license = askServer();
                callback.onLicense(license);
            }
        }.start();
    }

    @Override
    public LicenseController.LICENSE getLicense()
    {
        return license;
    }

    /**
     * A paid license is PREMIUM, a running trial FREE_TRIAL, anything else FREE.
     */
    protected LicenseController.LICENSE toLicense(License serverLicense)
    {
        if (serverLicense.isPremium())
        {
            return LicenseController.LICENSE.PREMIUM;
        }
        if (serverLicense.inTrial())
        {
            return LicenseController.LICENSE.FREE_TRIAL;
        }
        return LicenseController.LICENSE.FREE;
    }

    /**
     * The license of a device the server refuses, and of one it was never asked about.
     */
    protected abstract LicenseController.LICENSE getRefusedLicense();

    /**
     * The license when the server could not be asked or gave no readable answer.
     */
    protected abstract LicenseController.LICENSE getErrorLicense();

    private LicenseController.LICENSE askServer()
    {
        HttpURLConnection connection = null;
        try
        {
            String clientId = generateUnlockCode(context);
            URL url = new URL(context.getString(R.string.license_server_url)
                                      + "?clientId=" + URLEncoder.encode(clientId, "UTF-8")
                                      + "&package="
                                      + URLEncoder.encode(context.getPackageName(), "UTF-8"));
            connection = (HttpURLConnection) url.openConnection();
            connection.setConnectTimeout(TIMEOUT_MILLIS);
            connection.setReadTimeout(TIMEOUT_MILLIS);

            int status = connection.getResponseCode();
            if (status != HttpURLConnection.HTTP_OK)
            {
                logger.warn("License server refused this device: {}", status);
                preferences.removeLastserverlicense();
                return getRefusedLicense();
            }

            String json = readAll(connection.getInputStream());
            License serverLicense = new License();
            serverLicense.fillFromJSON(new JSONObject(json));
            if (!clientId.equals(serverLicense.getClientId()))
            {
                logger.warn("License server answered for another device: {}",
                            serverLicense.getClientId());
                preferences.removeLastserverlicense();
                return getRefusedLicense();
            }

            preferences.setLastServerSideLicense(obfuscator.obfuscate(json, secret));
            return toLicense(serverLicense);
        }
        catch (Exception e)
        {
            logger.error("License server could not be asked.", e);
            return getErrorLicense();
        }
        finally
        {
            if (connection != null)
            {
                connection.disconnect();
            }
        }
    }

    private static String readAll(InputStream in) throws java.io.IOException
    {
        try
        {
            ByteArrayOutputStream out = new ByteArrayOutputStream();
            byte[] buffer = new byte[4096];
            int read;
            while ((read = in.read(buffer)) != -1)
            {
                out.write(buffer, 0, read);
            }
            return new String(out.toByteArray(), StandardCharsets.UTF_8);
        }
        finally
        {
            in.close();
        }
    }
}
