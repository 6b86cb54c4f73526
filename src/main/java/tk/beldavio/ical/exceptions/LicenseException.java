/*
 * Carries a plain message together with the license it concerns; getErrorMessage shows that
 * message verbatim.
 */
package tk.beldavio.ical.exceptions;

import tk.beldavio.ical.licensing.LicenseController;

public class LicenseException extends Exception {
    private LicenseController.LICENSE license;

    public LicenseException(String string, LicenseController.LICENSE license) {
        super(string);

        this.license = license;
    }

}
