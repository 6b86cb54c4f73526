/*
 * Drives LicenseController.checkLicenseSync, needsLicenseCheck and requireLicense against a
 * GivenChecker put into the controller's private checker field, so each test decides what the
 * licence check reports. setUp starts a fresh process, clears the stored first-check time and
 * golden licence, then swaps in the checker. tearDown restores the check interval, clears the same
 * preferences and destroys the singleton. Time passing is simulated by rewriting the stored
 * first-check timestamp through storeFirstCheck, encoded with the controller's own AES object and
 * secret read by reflection, so the controller sees a check made days ago without any waiting.
 */
package tk.beldavio.ical.license;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertNotNull;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import android.content.Context;

import com.google.android.vending.licensing.AESObfuscator;
import com.google.android.vending.licensing.LicenseChecker;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

import java.lang.reflect.Field;
import java.util.Date;
import java.util.concurrent.atomic.AtomicInteger;

import app.ui2.AppConstants;

import tk.beldavio.ical.exceptions.LicenseException;
import tk.beldavio.ical.licensing.LicenseChecker2;
import tk.beldavio.ical.licensing.LicenseController;
import tk.beldavio.ical.licensing.LicenseController.LICENSE;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.PreferencesGen;
import tk.beldavio.icalimportexport.generic.R;

/**
 * The controller's rules, with the checker's result given by the test: grace period, golden
 * licence, the timeout answer and what requireLicense lets through.
 */
@RunWith(RobolectricTestRunner.class)
public class LicenseControllerTest {

    /**
     * Milliseconds in one day, 24 × 60 × 60 × 1000 = 86 400 000; the L makes the product a long,
     * so multiples such as 15 * DAY are also computed in long arithmetic.
     */
    private static final long DAY = 24L * 60 * 60 * 1000;

    /** A checker whose answer the test sets; with no answer set it never calls back. */
    private static final class GivenChecker implements LicenseChecker2 {
        /**
         * What check delivers; null is a legal answer and is passed straight to the callback.
         */
        volatile LICENSE answer;
        /**
         * When true, check only counts the call and never invokes the callback, which leaves the
         * controller waiting until it gives up on its own.
         */
        volatile boolean silent;
        /**
         * The answer most recently delivered, returned by getLicense; it keeps its earlier value
         * while silent is set.
         */
        volatile LICENSE last;
        /**
         * Counts every check call, silent ones included; the tests use it to tell whether the
         * controller asked the checker or reused its last answer.
         */
        final AtomicInteger checks = new AtomicInteger();

        @Override
        public void check(LicenseController.LicenseCallback callback) {
            checks.incrementAndGet();
            if (!silent) {
                // Recorded before calling back, so getLicense already returns the new answer if
                // anything reads it during the callback.
                last = answer;
                callback.onLicense(answer);
            }
        }

        @Override
        public LICENSE getLicense() {
            return last;
        }
    }

    /**
     * The interval as loaded, kept so tearDown can put back the static field that some tests set
     * to -1.
     */
    private final long interval = AppConstants.LICENSE_CHECK_INTERVAL_MILLIS;
    private Context context;
    private Preferences preferences;
    private LicenseController controller;
    private GivenChecker checker;

    @Before
    public void setUp() throws Exception {
        context = LicenseFixture.newProcess();
        preferences = PreferencesGen.getInstance(context);
        // Cleared before the controller is obtained, so a first check or golden licence stored by
        // an earlier test cannot change the outcome.
        preferences.clearFirstLicenseCheck();
        preferences.clearGoldenLicense();
        controller = LicenseController.getInstance(context);
        checker = new GivenChecker();
        // Swaps the controller's private checker by reflection; this has to follow getInstance,
        // because each test gets a new singleton after destroy.
        field("checker").set(controller, checker);
    }

    @After
    public void tearDown() {
        // Restores the static interval first; a leftover -1 would make every later test ask the
        // checker on each call.
        AppConstants.LICENSE_CHECK_INTERVAL_MILLIS = interval;
        preferences.clearFirstLicenseCheck();
        preferences.clearGoldenLicense();
        LicenseController.destroy();
        LicenseChecker.resetForTest();
    }

    @Test
    public void licenceErrorCountsAsPremiumFor14DaysAfterAGoodCheck() throws Exception {
        // Every call asks the checker.
        AppConstants.LICENSE_CHECK_INTERVAL_MILLIS = -1;

        // With no stored first check there is no good check to grant grace from, so the error
        // comes back unchanged.
        checker.answer = LICENSE.PREMIUM_LICENSE_ERROR;
        assertEquals("no good check yet: no grace", LICENSE.PREMIUM_LICENSE_ERROR, controller.checkLicenseSync());

        checker.answer = LICENSE.PREMIUM;
        assertEquals(LICENSE.PREMIUM, controller.checkLicenseSync());
        // The PREMIUM answer stores the first-check time that the grace period is measured from.
        assertNotNull(preferences.getFirstLicenseCheckTime());

        checker.answer = LICENSE.PREMIUM_LICENSE_ERROR;
        // The same error as on the first call now reads as PREMIUM, because a good check was just
        // stored.
        assertEquals(LICENSE.PREMIUM, controller.checkLicenseSync());

        // A first check 13 days back is inside the 14-day window and still gives PREMIUM; 15 days
        // back is outside it and the error passes through.
        storeFirstCheck(13 * DAY);
        assertEquals(LICENSE.PREMIUM, controller.checkLicenseSync());
        storeFirstCheck(15 * DAY);
        assertEquals(LICENSE.PREMIUM_LICENSE_ERROR, controller.checkLicenseSync());

        // Unlicensed wipes the first check, so a later error gets no grace.
        storeFirstCheck(DAY);
        checker.answer = LICENSE.PREMIUM_UNLICENSED;
        // UNLICENSED is returned as is even with a first check only one day old, and it deletes
        // that stored time.
        assertEquals(LICENSE.PREMIUM_UNLICENSED, controller.checkLicenseSync());
        assertNull(preferences.getFirstLicenseCheckTime());
        checker.answer = LICENSE.PREMIUM_LICENSE_ERROR;
        assertEquals(LICENSE.PREMIUM_LICENSE_ERROR, controller.checkLicenseSync());
    }

    @Test
    public void goldenLicenceAfterGoodChecksTwoDaysApartEndsChecking() throws Exception {
        // The default check interval applies in this test, so only the first call reaches the
        // checker.
        checker.answer = LICENSE.PREMIUM;
        assertEquals(LICENSE.PREMIUM, controller.checkLicenseSync());
        assertEquals(1, checker.checks.get());

        // Within the check interval the last answer is kept without asking.
        assertEquals(LICENSE.PREMIUM, controller.checkLicenseSync());
        assertEquals(1, checker.checks.get());

        // A day and a half later: checked again, still too early for the golden licence.
        storeFirstCheck(DAY + DAY / 2);
        // With the first check moved 36 hours back the controller asks again, but no golden
        // licence is written yet.
        assertEquals(LICENSE.PREMIUM, controller.checkLicenseSync());
        assertEquals(2, checker.checks.get());
        assertNull(preferences.getGoldenLicense());

        // Three days back the same good answer now stores the golden licence.
        storeFirstCheck(3 * DAY);
        assertEquals(LICENSE.PREMIUM, controller.checkLicenseSync());
        assertEquals(3, checker.checks.get());
        assertNotNull(preferences.getGoldenLicense());

        // From now on no check runs, whatever the checker would say.
        checker.answer = LICENSE.PREMIUM_UNLICENSED;
        // Once a matching golden licence is stored, needsLicenseCheck is false and
        // checkLicenseSync returns PREMIUM without calling the checker, even though it would
        // answer UNLICENSED.
        assertFalse(controller.needsLicenseCheck());
        assertEquals(LICENSE.PREMIUM, controller.checkLicenseSync());
        assertEquals(3, checker.checks.get());

        // A golden licence of another device does not count.
        preferences.setGoldenLicense(obfuscator().obfuscate("0000-0000-0000", secret()));
        // A golden licence that does not match makes the check run again, and the UNLICENSED
        // answer then removes the stored golden licence.
        assertTrue(controller.needsLicenseCheck());
        assertEquals(LICENSE.PREMIUM_UNLICENSED, controller.checkLicenseSync());
        assertEquals(4, checker.checks.get());
        assertNull(preferences.getGoldenLicense());
    }

    @Test
    public void aCheckerThatNeverAnswersGivesALicenceErrorAfter15Seconds() {
        // A silent checker never calls back, so the result comes from the controller's own
        // timeout; the 15 to 20 second window leaves room for scheduling delay.
        checker.silent = true;
        long start = System.currentTimeMillis();
        assertEquals(LICENSE.PREMIUM_LICENSE_ERROR, controller.checkLicenseSync());
        long waited = System.currentTimeMillis() - start;
        assertTrue("waited " + waited, waited >= 15000 && waited < 20000);
    }

    @Test
    public void requireLicenseLetsOnlyPremiumTrialAndNoAnswerThrough() throws Exception {
        // -1 forces a real check on each requireLicense call, so every answer in both loops
        // reaches the controller.
        AppConstants.LICENSE_CHECK_INTERVAL_MILLIS = -1;
        // null means the checker gave no answer; it must pass just like PREMIUM and FREE_TRIAL,
        // and none of these may throw.
        LICENSE[] passing = {LICENSE.PREMIUM, LICENSE.FREE_TRIAL, null};
        for (LICENSE license : passing) {
            preferences.clearFirstLicenseCheck();
            checker.answer = license;
            controller.requireLicense(context);
        }

        // Each refused answer paired with the string resource whose text the exception must carry;
        // both licence-error kinds share one message.
        Object[][] refused = {
                {LICENSE.FREE, R.string.license_free_message},
                {LICENSE.PREMIUM_UNLICENSED, R.string.license_unlicensed_message},
                {LICENSE.PREMIUM_LICENSE_ERROR, R.string.license_error_message},
                {LICENSE.FREE_LICENSE_ERROR, R.string.license_error_message},
        };
        for (Object[] row : refused) {
            // Without this, the PREMIUM answer from the first loop would leave a first check
            // behind, and the PREMIUM_LICENSE_ERROR row would be graced into PREMIUM and pass.
            preferences.clearFirstLicenseCheck();
            checker.answer = (LICENSE) row[0];
            try {
                controller.requireLicense(context);
                // fail throws an AssertionError, which is not an Exception, so it escapes the
                // catch below and fails the test.
                fail(row[0] + " passed");
            } catch (Exception e) {
                // @SneakyThrows: the checked LicenseException comes undeclared.
                assertTrue(e instanceof LicenseException);
                // Compared with the resolved text, so the exception message must be the string
                // itself and not its resource id.
                assertEquals(context.getString((Integer) row[1]), e.getMessage());
            }
        }
    }

    /** Stores the first check as made the given time ago, as the controller stores it. */
    private void storeFirstCheck(long ago) throws Exception {
        // Formats now minus ago with the same timestamp format the controller uses; for example,
        // ago = 13 * DAY puts the time 1 123 200 000 ms in the past.
        String time = AppConstants.FILE_TIMESTAMP_FORMAT.format(new Date(System.currentTimeMillis() - ago));
        // Encoded with the controller's own AES object and secret, so the stored value decodes as
        // if the controller had written it.
        preferences.setFirstLicenseCheckTime(obfuscator().obfuscate(time, secret()));
    }

    private AESObfuscator obfuscator() throws Exception {
        return (AESObfuscator) field("obfuscator").get(controller);
    }

    private String secret() throws Exception {
        return (String) field("secret").get(controller);
    }

    /**
     * Looks up a private field of LicenseController and opens it to reflection; a renamed field
     * makes the test fail with NoSuchFieldException.
     */
    private static Field field(String name) throws NoSuchFieldException {
        Field field = LicenseController.class.getDeclaredField(name);
        field.setAccessible(true);
        return field;
    }
}
