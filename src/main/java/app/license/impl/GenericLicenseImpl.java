package app.license.impl;

import android.content.Context;

import com.google.android.vending.licensing.AESObfuscator;

import tk.beldavio.ical.licensing.LicenseController;
import tk.beldavio.ical.model.Preferences;

/**
 * The checker of the generic app type, which is unlocked by the license server: a device the
 * server refuses is PREMIUM_UNLICENSED, and an unreachable server is PREMIUM_LICENSE_ERROR (which
 * the controller's grace period may still accept).
 */
public class GenericLicenseImpl extends AbstractServerLicenseImpl
{
    public GenericLicenseImpl(AESObfuscator obfuscator, String secret, Preferences preferences,
                              Context context)
    {
        super(obfuscator, secret, preferences, context);
    }

    @Override
    protected LicenseController.LICENSE getRefusedLicense()
    {
        return LicenseController.LICENSE.PREMIUM_UNLICENSED;
    }

    @Override
    protected LicenseController.LICENSE getErrorLicense()
    {
        return LicenseController.LICENSE.PREMIUM_LICENSE_ERROR;
    }
}
