/*
 * Fills the license screen in two steps: first the unlock code, generated on the spot, then a
 * status line that reads "checking" until the license controller's callback replaces it with the
 * title of the license it found.
 */
package tk.beldavio.ical;

import android.os.Bundle;
import android.widget.TextView;

import app.license.impl.AbstractServerLicenseImpl;
import app.tasks.ActivityChecker;
import app.ui2.BaseActivity;

import tk.beldavio.ical.licensing.LicenseController;
import tk.beldavio.icalimportexport.generic.R;

/**
 * The license screen of the generic app type: shows this device's unlock code, by which the
 * license server knows a bought license, and the license the check answers.
 */
public class LicenseActivity extends BaseActivity {

    private static final org.slf4j.Logger LOG = org.slf4j.LoggerFactory.getLogger("tk.beldavio.ical.LicenseActivity");

    private TextView statusView;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        setContentView(R.layout.activity_license);
        setTitle(R.string.license_screen_title);

        TextView unlockCodeView = (TextView) findViewById(R.id.license_unlock_code);
        statusView = (TextView) findViewById(R.id.license_status);

        // If generation throws, the error is logged and a fixed text stands in for the code, so
        // the screen still opens.
        try {
            unlockCodeView.setText(AbstractServerLicenseImpl.generateUnlockCode(this));
        } catch (Exception e) {
            LOG.error("Unlock code could not be generated.", e);
            unlockCodeView.setText(R.string.license_screen_no_unlock_code);
        }

        statusView.setText(R.string.license_screen_checking);
        // The status view is a field because the callback sets it later, after onCreate has
        // returned.
        LicenseController.getInstance(this).checkLicense(new ActivityChecker(this), null,
                new LicenseController.LicenseCallback() {
                    @Override
                    public void onLicense(LicenseController.LICENSE license) {
                        statusView.setText(license.getTitleRes());
                    }
                });
    }
}
