package tk.beldavio.ical.licensing;

/**
 * Interface to implement LicenseCheckers.
 */
public interface LicenseChecker2
{
    /**
     * Start the check, which gives the result asynchronously to the callback.
     *
     * @param callback The callback to notify after application of the result.
     */
    void check(LicenseController.LicenseCallback callback);


    /**
     * Return the current license.
     *
     * @return Previously determined license.
     */
    LicenseController.LICENSE getLicense();
}
