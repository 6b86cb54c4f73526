package app.license.impl;

import android.content.Context;

import com.google.android.vending.licensing.AESObfuscator;

import tk.beldavio.ical.licensing.LicenseController;
import tk.beldavio.ical.model.Preferences;

/**
 * The checker of a trial build, which asks the license server for its trial: a device the server
 * refuses has no trial and is FREE, and an unreachable server is FREE_LICENSE_ERROR.
 */
public class TrialLicenseImpl extends AbstractServerLicenseImpl
{
    public TrialLicenseImpl(AESObfuscator obfuscator, String secret, Preferences preferences,
                            Context context)
    {
        super(obfuscator, secret, preferences, context);
    }

    @Override
    protected LicenseController.LICENSE getRefusedLicense()
    {
        return LicenseController.LICENSE.FREE;
    }

    @Override
    protected LicenseController.LICENSE getErrorLicense()
    {
        return LicenseController.LICENSE.FREE_LICENSE_ERROR;
    }
}
