package tk.beldavio.ical.licensing;

import android.content.Context;
import android.os.Handler;
import android.text.TextUtils;

import com.google.android.vending.licensing.AESObfuscator;

import app.ui2.AppConstants;
import app.license.impl.AbstractServerLicenseImpl;
import app.license.impl.GenericLicenseImpl;
import app.license.impl.PlayStoreLicenseImpl;
import app.license.impl.PremiumLicenseImpl;
import app.license.impl.TrialLicenseImpl;
import app.ui.loading.LoadingErrorView;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import lombok.SneakyThrows;
import app.policy.AlwaysEnabledCheck;
import app.resources.ResourceIds;
import app.tasks.ContinueCondition;

import java.util.Date;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;

import tk.beldavio.ical.exceptions.LicenseException;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.PreferencesGen;

public class LicenseController
{
    private static final Logger logger =
            LoggerFactory.getLogger(LicenseController.class.getCanonicalName());

    /**
     * Created lazily by getInstance and cleared by destroy, so the next getInstance builds a fresh
     * controller and checker.
     */
    private static LicenseController instance;

    /**
     * The checker implementation, which might be a server or Play Store
     * implementation.
     */
    private LicenseChecker2 checker;

    private String secret = "YOUR_OBFUSCATION_SECRET";

    private Preferences preferences;

    private AESObfuscator obfuscator;

    /**
     * Resolved result of the last check that actually ran the checker, after the grace period was
     * applied; the cached path in performLicenseCheck does not update it.
     */
    private LICENSE license;

    /**
     * Epoch millis of the first successful premium check, reloaded from preferences by each
     * needsLicenseCheck call; 0 means none is recorded.
     */
    private long lastCheckTime = 0;
    private String deviceId = null;

    /**
     * Creates and inits the LicenseController.
     */
    private LicenseController(Context context)
    {

        try
        {
            // If generating the unlock code throws, a fixed fallback id is used, so every such
            // device shares the same id and golden value.
            this.deviceId = AbstractServerLicenseImpl.generateUnlockCode(context);
        }
        catch (Exception e)
        {
            logger.error("Device id could not be generated.");
            this.deviceId = "not unique id";
        }

        byte[] SALT = new byte[]{0, 0, 0, 0, 0, 0, 0, 0, 0, 0,
                                 0, 0, 0, 0, 0, 0, 0, 0, 0};
        obfuscator = new AESObfuscator(SALT, context.getPackageName(), deviceId);

        preferences = PreferencesGen.getInstance(context);

        // The build constant picks the checker class; when it is null, the app type decides
        // through createChecker, and any class not matched below yields PremiumLicenseImpl.
        if (AppConstants.LAUNCH_CLASS == null)
        {
            checker = createChecker(context);
        }
        else if (AppConstants.LAUNCH_CLASS == GenericLicenseImpl.class)
        {
            checker = new GenericLicenseImpl(obfuscator, secret, preferences,
                                             context);
        }
        else if (AppConstants.LAUNCH_CLASS == PlayStoreLicenseImpl.class)
        {
            checker = new PlayStoreLicenseImpl(context);
        }
        else if (AppConstants.LAUNCH_CLASS == TrialLicenseImpl.class)
        {
            checker = new TrialLicenseImpl(obfuscator, secret, preferences,
                                           context);
        }
        else
        {
            checker = new PremiumLicenseImpl();
        }

    }

    /**
     * A PREMIUM app type uses the Play Store checker; FREE and GENERIC both get the generic server
     * checker.
     */
    private LicenseChecker2 createChecker(Context context)
    {
        if (AppType.getAppType(context) == AppType.TYPE.PREMIUM)
        {
            return new PlayStoreLicenseImpl(context);
        }
        return new GenericLicenseImpl(obfuscator, secret, preferences, context);
    }

    /**
     * Only the Play Store checker is released explicitly before the singleton reference is
     * dropped.
     */
    public static synchronized void destroy()
    {
        if (instance != null)
        {

            if (instance.checker != null
                    && instance.checker instanceof PlayStoreLicenseImpl) {
                PlayStoreLicenseImpl checker = (PlayStoreLicenseImpl) instance.checker;
                checker.destroyChecker();
            }

            instance = null;
        }
    }

    private long readFirstCheckTime()
    {
        String checktime = preferences.getFirstLicenseCheckTime();
        if (TextUtils.isEmpty(checktime))
        {
            return 0;
        }

        try
        {
            String unobfChecktime = obfuscator.unobfuscate(checktime, secret);
            return AppConstants.FILE_TIMESTAMP_FORMAT.parse(unobfChecktime).getTime();
        }
        catch (Exception e)
        {
            logger.error("Last checking time could not be parsed.", e);
            // A corrupt value is removed, so the next needsLicenseCheck treats the device as never
            // checked.
            preferences.clearFirstLicenseCheck();
        }

        return 0;
    }

    private String readGoldenLicense()
    {
        String goldenLicense = preferences.getGoldenLicense();
        if (TextUtils.isEmpty(goldenLicense))
        {
            return null;
        }

        try
        {
            String unobfGoldenLicense =
                    obfuscator.unobfuscate(goldenLicense, secret);
            return unobfGoldenLicense;
        }
        catch (Exception e)
        {
            logger.error("Golden license could not be unobfuscated...", e);
            preferences.clearGoldenLicense();
        }
        return null;
    }

    /**
     * The Context is only used on the first call; later calls return the existing instance
     * whatever context they pass.
     */
    public static synchronized LicenseController getInstance(Context context)
    {
        if (instance == null)
        {
            instance = new LicenseController(context);
        }
        return instance;
    }


    /**
     * Runs only for a raw PREMIUM result. The first such result writes the check time. A later
     * one, once GOLDEN_LICENSE_DELAY_MILLIS have passed since that time, writes the golden marker.
     * This relies on needsLicenseCheck having loaded lastCheckTime just before.
     */
    private void persistLicenseCheck(LICENSE license)
    {
        logger.info("Got license: {}", license);
        if (license == LICENSE.PREMIUM)
        {
            try
            {
                String now = AppConstants.FILE_TIMESTAMP_FORMAT
                                         .format(new java.util.Date());

                // The field is not updated here, so until needsLicenseCheck reloads it, a second
                // PREMIUM in the same pass still counts as a first check.
                if (this.lastCheckTime == 0)
                {
                    preferences.setFirstLicenseCheckTime(
                            obfuscator.obfuscate(now, secret));
                    logger.debug("Setting first license check: {}", now);
                }
                else
                {
                    final long sinceFirstCheck =
                            System.currentTimeMillis() - this.lastCheckTime;

                    if (sinceFirstCheck >= AppConstants.GOLDEN_LICENSE_DELAY_MILLIS)
                    {
                        logger.debug("Setting golden license: {}", this.deviceId);
                        logger.info("Golden license activated.");
                        preferences.setGoldenLicense(
                                obfuscator.obfuscate(this.deviceId, this.secret));
                    }
                }
            }
            catch (Exception e)
            {
                logger.error("Could not persist license check timestamp.", e);
            }
        }
    }


    /**
     * Turns PREMIUM_LICENSE_ERROR into PREMIUM within the window after the recorded first check.
     * For example, with the first check at day 0, an error on day 10 yields PREMIUM, while an
     * error on day 15 stays an error. Other results, and errors with no recorded check, pass
     * through unchanged.
     */
    private LICENSE applyGracePeriod(LICENSE license)
    {
        if (this.lastCheckTime > 0
                && license == LICENSE.PREMIUM_LICENSE_ERROR)
        {
            // 14 days of grace after the first successful check.
            long threshold = lastCheckTime
                    + 1209600000L;
            if (System.currentTimeMillis() < threshold)
            {
                logger.info("License in grace period continue as LICENSED.");
                return LICENSE.PREMIUM;
            }
        }
        return license;
    }


    /**
     * Blocks the caller for up to 15 seconds while a worker thread runs performLicenseCheck with
     * no handler, so the callback fires on whatever thread the checker reports on. It is
     * synchronized, so concurrent callers wait their turn.
     */
    public synchronized LICENSE checkLicenseSync()
    {
        final CountDownLatch latch = new CountDownLatch(1);
        final LICENSE[] fromOuter = new LICENSE[1];

        final LicenseCallback callback = new LicenseCallback()
        {
            @Override
            public void onLicense(LICENSE license)
            {
                fromOuter[0] = license;
                latch.countDown();
            }
        };

        Thread t = new Thread()
        {
            @Override
            public void run()
            {
                // If the continue condition ever returns false, the callback never counts down the
                // latch and this method ends in the timeout branch.
                performLicenseCheck(new AlwaysEnabledCheck(), null,
                                    callback, null);
            }
        };
        t.start();

        try
        {
            // An interrupt ends the wait early; the latch is then usually still at 1, so the
            // interrupt is reported as a license error.
            latch.await(15, TimeUnit.SECONDS);
        }
        catch (InterruptedException e)
        {
            // ignore.
        }

        if (latch.getCount() > 0)
        {
            logger.error("Timout reached. Returning error.");
            return LICENSE.PREMIUM_LICENSE_ERROR;
        }

        return fromOuter[0];
    }

    /**
     * On the cached path the callback runs at once on the caller's thread with the checker's own
     * license, and the handler and continue condition are both bypassed. Otherwise the checker
     * runs asynchronously, the result is resolved, stored and persisted, and it is then handed to
     * the callback only if continueCondition allows it at delivery time.
     */
    public void performLicenseCheck(final ContinueCondition continueCondition,
                                    final LoadingErrorView loadingView,
                                    final LicenseCallback callback,
                                    final Handler handler)
    {
        if (!needsLicenseCheck())
        {
            logger.debug("Returning cached license: {}", this.checker.getLicense());
            callback.onLicense(this.checker.getLicense());
            return;
        }

        logger.debug("Starting license checking...");
        if (loadingView != null)
        {
            loadingView.showLoadingRes(ResourceIds.license_checking);
        }

        this.checker.check(new LicenseCallback()
        {
            @Override
            public void onLicense(LICENSE license)
            {
                final LICENSE resolved = applyGracePeriod(license);
                // An explicit unlicensed result wipes both the first check time and the golden
                // marker, so the grace period and golden bypass start over.
                if (resolved == LICENSE.PREMIUM_UNLICENSED)
                {
                    preferences.clearFirstLicenseCheck();
                    preferences.clearGoldenLicense();
                }

                LicenseController.this.license = resolved;
                // The raw result is persisted, not the resolved one, so a PREMIUM that only comes
                // from the grace period writes no timestamps.
                persistLicenseCheck(license);

                if (handler != null)
                {
                    // With a handler the callback is posted to that handler's thread, and the
                    // condition is checked there just before delivery.
                    handler.post(new Runnable()
                    {
                        @Override
                        public void run()
                        {
                            if (continueCondition.canContinue())
                            {
                                callback.onLicense(resolved);
                            }
                        }
                    });
                }
                else
                {
                    if (continueCondition.canContinue())
                    {
                        callback.onLicense(resolved);
                    }
                }
            }
        });
    }


    /**
     * SneakyThrows lets the checked LicenseException leave without a throws clause. PREMIUM and
     * FREE_TRIAL return normally; the four other states throw with a matching message and carry
     * the license.
     */
    @SneakyThrows
    public synchronized void requireLicense(Context context)
    {
        LICENSE license = checkLicenseSync();
        try
        {
            if (license == LICENSE.PREMIUM_LICENSE_ERROR)
            {
                throw new LicenseException(context.getString(ResourceIds.license_error_message), license);
            }
            else if (license == LICENSE.PREMIUM_UNLICENSED)
            {
                throw new LicenseException(context.getString(ResourceIds.license_unlicensed_message), license);
            }
            else if (license == LICENSE.FREE)
            {
                throw new LicenseException(context.getString(ResourceIds.license_free_message), license);
            }
            else if (license == LICENSE.FREE_LICENSE_ERROR)
            {
                throw new LicenseException(context.getString(ResourceIds.license_error_message), license);
            }
        }
        catch (LicenseException e)
        {
            // The catch only logs and rethrows, so every thrown state is logged once.
            logger.warn("Retrieved unlicensed license: {}", license);
            throw e;
        }
    }

    /**
     * Returns false when the golden marker matches this device or when the first check time is
     * within LICENSE_CHECK_INTERVAL_MILLIS. As a side effect it reloads lastCheckTime, which
     * applyGracePeriod and persistLicenseCheck depend on. The interval is measured from the first
     * recorded check, which is not moved forward later, so once it has elapsed every call requires
     * a check until the golden marker is set or the record is cleared.
     */
    public boolean needsLicenseCheck()
    {
        String goldenLicense = readGoldenLicense();
        if (goldenLicense != null
                && TextUtils.equals(goldenLicense, this.deviceId))
        {
            logger.debug("Passing through golden license.");
            return false;
        }
        else if (goldenLicense != null)
        {
            logger.warn("Invalid golden license found.");
            logger.debug("Expected: {}, is: {}", this.deviceId, goldenLicense);
        }

        this.lastCheckTime = readFirstCheckTime();

        if (this.lastCheckTime == 0)
        {
            logger.debug("No previous license checking has been done.");
            return true;
        }
        else if (System.currentTimeMillis() - this.lastCheckTime > AppConstants.LICENSE_CHECK_INTERVAL_MILLIS)
        {
            logger.debug("Needs new license check.");
            return true;
        }

        return false;
    }


    /**
     * new Handler() binds to the calling thread's Looper, so on Android this must be called from a
     * thread that has one, typically the main thread, and results arrive there.
     */
    public void checkLicense(ContinueCondition continueCondition,
                             LoadingErrorView loadingView,
                             LicenseCallback callback)
    {
        performLicenseCheck(continueCondition, loadingView,
                            callback, new Handler());
    }

    /**
     * Return the license determined by the last check.
     *
     * @return Previously determined license.
     */
    public LICENSE getLicense()
    {
        // Stays null until a check has actually run through the checker.
        return this.license;
    }


    /**
     * This callback could be used, if a new license check finished.
     */
    public static interface LicenseCallback
    {
        void onLicense(LICENSE license);
    }

    /**
     * This enum contains all possible licenses together with their title
     * resource.
     */
    public enum LICENSE
    {
        /**
         * Each constant carries the string resource id used as its display title.
         */
        FREE(ResourceIds.license_free),
        FREE_TRIAL(ResourceIds.license_free_trial),
        PREMIUM(ResourceIds.license_premium),
        PREMIUM_UNLICENSED(ResourceIds.license_premium_unlicensed),
        PREMIUM_LICENSE_ERROR(ResourceIds.license_premium_error),
        FREE_LICENSE_ERROR(ResourceIds.license_free_error);

        private int titleRes;

        LICENSE(int titleRes)
        {
            this.titleRes = titleRes;
        }

        public int getTitleRes()
        {
            return titleRes;
        }
    }


    /**
     * Synchronously get the checker reference.
     * @return The actual checker implementation.
     */
    public LicenseChecker2 getChecker()
    {
        return this.checker;
    }


    /**
     * Get if the current license represents a premium status.
     *
     * @return true, if the current license means premium usage.
     */
    public boolean hasPremium()
    {
        // Reads the checker's license rather than the resolved field, so a PREMIUM granted only by
        // the grace period is not reflected here.
        final LICENSE license = this.checker.getLicense();
        return license == LICENSE.PREMIUM;
    }
}
