/*
 * Base for the app's activities: it ties each activity's lifetime to a CalendarManager (registered
 * in onCreate, told of start and stop in onResume and onPause, released in onDestroy). It installs
 * the layout's toolbar as action bar whenever a layout is set, and builds the options menu from
 * the activity's class and the app type. Menu choices open DialogFactory dialogs, LicenseActivity
 * or the settings fragment. The inner PremiumClickListener and DonateClickListener carry the
 * upgrade and donation flows, which differ between the GENERIC app type and the others, and each
 * can chain an extra listener.
 */
package app.ui2;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.view.Menu;
import android.view.MenuItem;
import android.view.ViewConfiguration;

import androidx.appcompat.app.AppCompatActivity;
import androidx.appcompat.widget.Toolbar;

import java.lang.reflect.Field;
import java.util.Locale;

import intents.AppSettingsIntents;
import app.resources.RawIds;
import app.resources.ResourceIds;
import app.resources.ViewIds;
import app.support.DialogFactory;
import app.support.LogReportListener;
import app.ui.loading.LoadingErrorView;
import calendar.manager.CalendarManager;
import settings.SettingsFragment;

import tk.beldavio.ical.ICalApplication;
import tk.beldavio.ical.LicenseActivity;
import tk.beldavio.ical.MainActivity;
import tk.beldavio.ical.licensing.AppType;
import tk.beldavio.ical.licensing.LicenseController;

public abstract class BaseActivity extends AppCompatActivity
{
    /**
     * Looked up in setContentView, so it stays null until a layout is set; findViewById yields
     * null when the layout has no ad_view.
     */
    private LoadingErrorView adView;

    /**
     * Obtained and registered in onCreate and released in onDestroy; onPause and onResume report
     * to it, so it has to exist before the first onResume.
     */
    private CalendarManager lifecycleManager;

    /**
     * Request codes come from PremiumClickListener: 8896 (finishOnClick set) closes this activity
     * once LicenseActivity returns, 8897 is consumed with no action, and any other code goes to
     * the superclass so other callers still receive their results.
     */
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
                                    Intent data)
    {
        // 8896: return from LicenseActivity and finish, 8897: return and stay
        if (requestCode == 8896)
        {
            finish();
        }
        else if (requestCode != 8897)
        {
            super.onActivityResult(requestCode, resultCode, data);
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        
        try
        {
            ViewConfiguration config = ViewConfiguration.get(this);
            // Reflection on a private platform field: setting sHasPermanentMenuKey to false makes
            // ViewConfiguration report no hardware menu key, so the action bar shows its overflow
            // button. Any failure, such as the field being absent, is swallowed and creation goes
            // on.
            Field menuKeyField = ViewConfiguration.class.getDeclaredField(
                    "sHasPermanentMenuKey");
            if (menuKeyField != null)
            {
                menuKeyField.setAccessible(true);
                menuKeyField.setBoolean(config, false);
            }
        }
        catch (Exception ex)
        {
            // Ignore
        }

        // register here pairs with release in onDestroy.
        lifecycleManager = CalendarManager.getInstance(this);
        lifecycleManager.register(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu)
    {
        this.getMenuInflater().inflate(RawIds.main_menu, menu);

        // Settings are reachable only from MainActivity, which is what lets onOptionsItemSelected
        // cast to MainActivity when menu_settings is chosen.
        boolean isMainActivity = this instanceof MainActivity;
        if ( !isMainActivity )
        {
            MenuItem item = menu.findItem(ViewIds.menu_settings);
            item.setVisible(false);
        }
        
        boolean isLicenseActivity = this instanceof LicenseActivity;
        menu.findItem(ViewIds.menu_upgrade).setVisible(!isLicenseActivity);
        
        // The license entry shows only for the GENERIC app type and never inside LicenseActivity
        // itself, matching how the upgrade entry is hidden there.
        boolean showLicensePremium = AppType.getAppType(this) == AppType.TYPE.GENERIC && !isLicenseActivity;
        menu.findItem(ViewIds.menu_license).setVisible(showLicensePremium);
        
        return true;
    }

    @Override
    protected void onDestroy()
    {
        lifecycleManager.release();
        super.onDestroy();
    }

    /**
     * Each branch handles one menu id; the superclass is still called for every item, handled or
     * not, and its result is returned.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item)
    {
        if (item.getItemId() == ViewIds.menu_privacy)
        {
            DialogFactory.showPrivacyDialog(this);
        }
        else if (item.getItemId() == ViewIds.menu_privacy_info)
        {
            DialogFactory.showPrivacyInfo(this, null);
        }
        else if (item.getItemId() == ViewIds.menu_status)
        {
            DialogFactory.showStatusInfo(this);
        }
        else if (item.getItemId() == ViewIds.menu_upgrade)
        {
            // Both listeners are built with finishOnClick false, so an upgrade started from the
            // menu keeps this activity open and uses request code 8897.
            DialogFactory.showPremiumPromptWithCancel(this, new PremiumClickListener(), new DonateClickListener(), null);
        }
        else if (item.getItemId() == ViewIds.menu_support)
        {
            DialogFactory.showFailureDialog(this,
                    new LogReportListener(this, "Support"), null);
        }
        else if (item.getItemId() == android.R.id.home)
        {
            this.onBackPressed();
        }
        else if (item.getItemId() == ViewIds.menu_license)
        {
            startActivity(new Intent(this, LicenseActivity.class));
        }
        else if (item.getItemId() == ViewIds.menu_settings)
        {
            // Avoids starting a second SettingsFragment when content_frame already shows one.
            if ( ! (getSupportFragmentManager().findFragmentById(ViewIds.content_frame) instanceof SettingsFragment))
            {
                MainActivity main = (MainActivity) this;
                main.startFragmentNow(SettingsFragment.class, new Bundle(), 0, true);
            }
        }

        return super.onOptionsItemSelected(item);
    }

    @Override
    protected void onPause()
    {
        // Cleared here and set again in onResume, so ICalApplication holds null while none of
        // these activities is in the foreground.
        ICalApplication.setCurrentActivity(null);
        lifecycleManager.onActivityStopped();
        super.onPause();
    }

    @Override
    protected void onResume()
    {
        ICalApplication.setCurrentActivity(this);
        // Rebuilds the menu on every resume so the visibility rules in onCreateOptionsMenu are
        // evaluated again against the current AppType.
        supportInvalidateOptionsMenu();
        lifecycleManager.onActivityStarted();
        super.onResume();
    }

    /**
     * Every layout passed here must contain ViewIds.toolbar: it becomes the support action bar,
     * and its home button then reaches onBackPressed through onOptionsItemSelected.
     */
    @Override
    public void setContentView(int layoutResId)
    {
        super.setContentView(layoutResId);
        
        Toolbar mainToolbar = (Toolbar) findViewById(ViewIds.toolbar);
        setSupportActionBar(mainToolbar);
        getSupportActionBar().setDisplayHomeAsUpEnabled(true);
        getSupportActionBar().setHomeButtonEnabled(true);
        adView = (LoadingErrorView) findViewById(ViewIds.ad_view);
    }

    public DonateClickListener createDonateListener()
    {
        return new DonateClickListener();
    }
    
    public DonateClickListener createDonateListener(DialogInterface.OnClickListener clickListener)
    {
        return new DonateClickListener(clickListener);
    }
    
    public CalendarManager getLifecycleManager()
    {
        return lifecycleManager;
    }

    public LoadingErrorView getAdView()
    {
        return adView;
    }

    public PremiumClickListener createPremiumListener()
    {
        return new PremiumClickListener();
    }
    
    public PremiumClickListener createPremiumListener(DialogInterface.OnClickListener clickListener)
    {
        return new PremiumClickListener(clickListener);
    }
    
    protected Toolbar getToolbar()
    {
        Toolbar mainToolbar = (Toolbar) findViewById(ViewIds.toolbar);
        return mainToolbar;
    }
    
    public boolean isLicensed()
    {
        return LicenseController.getInstance(this).hasPremium();
    }
    
    /**
     * For GENERIC it starts LicenseActivity for a result; otherwise it opens the store page of the
     * paired package, falls back to the web URL resource if that intent throws, and finishes when
     * finishOnClick is set. The chained listener runs last in both cases.
     */
    public class PremiumClickListener implements DialogInterface.OnClickListener
    {
        private DialogInterface.OnClickListener listener;
        private boolean finishOnClick;

        public PremiumClickListener()
        {
            this(false);
        }

        public PremiumClickListener(boolean finishOnClick)
        {
            this.finishOnClick = finishOnClick;
        }

        public PremiumClickListener(DialogInterface.OnClickListener listener)
        {
            this(false);
            this.listener = listener;
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            if ( AppType.getAppType( BaseActivity.this ) == AppType.TYPE.GENERIC )
            {
                // 8896 makes onActivityResult finish this activity when LicenseActivity returns;
                // 8897 only returns.
                int reqCode = finishOnClick ? 8896 : 8897;
                startActivityForResult(new Intent(BaseActivity.this, LicenseActivity.class), reqCode);
            }
            else
            {
                try
                {
                    String packageName = getPackageName();
                    // Derives the other edition's package id: x.app.trial becomes x.app, and x.app
                    // becomes x.app.premium.
                    if ( packageName.endsWith(".trial") )
                    {
                        packageName = packageName.replace(".trial", "");
                    }
                    else
                    {
                        packageName = packageName + ".premium";
                    }
                    Intent intent = new Intent(Intent.ACTION_VIEW,
                            Uri.parse("market://details?id=" + packageName));
                    startActivity(intent);
                }
                catch (Exception e)
                {
                    // Reached when the market: intent cannot be started, for instance when no
                    // installed app handles that scheme.
                    startActivity(new Intent(
                            Intent.ACTION_VIEW,
                            Uri.parse(getString(ResourceIds.market_web_url))));
                }

                if ( finishOnClick )
                {
                    finish();
                }
            }
            
            if (listener != null)
            {
                listener.onClick(dialog, which);
            }
        }
    }
    
    /**
     * For GENERIC it shows the rating dialog and turns a positive choice into a prefilled donation
     * text; other app types only share the donation hint, and then neither finishOnClick nor the
     * chained listener is used.
     */
    public class DonateClickListener implements DialogInterface.OnClickListener
    {
        private DialogInterface.OnClickListener listener;

        private boolean finishOnClick;

        public DonateClickListener()
        {
            this(false);
        }

        public DonateClickListener(boolean finishOnClick)
        {
            this.finishOnClick = finishOnClick;
        }

        public DonateClickListener(DialogInterface.OnClickListener listener)
        {
            this(false);
            this.listener = listener;
        }

        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            if ( AppType.getAppType(BaseActivity.this) == AppType.TYPE.GENERIC )
            {
                DialogFactory.showRatingDialog(BaseActivity.this,
                        new DialogInterface.OnClickListener()
                        {
                            @Override
                            public void onClick(DialogInterface dialog,
                                    int which)
                            {
                                // Only a which above zero sends text. Example: which = 3 passes 3
                                // and the amount 3 * 3.50 = 10.50; the comma replacement keeps a
                                // dot even when the default locale formats it as 10,50. Finishing
                                // and chaining happen for any which.
                                if (which > 0)
                                {
                                    String body = getApplicationContext()
                                            .getString(
                                                    ResourceIds.donation_message,
                                                    Locale.getDefault()
                                                            .getCountry() , which,
                                                    String.format("%.02f",
                                                            which * 3.50)
                                                            .replace(',', '.'));

                                    AppSettingsIntents.sendText(BaseActivity.this, body);
                                }
                                
                                if (finishOnClick)
                                {
                                    finish();
                                }

                                if (listener != null)
                                {
                                    listener.onClick(dialog, which);
                                }
                            }
                        });
            }
            else
            {
                AppSettingsIntents.sendText(BaseActivity.this, getString(ResourceIds.donation_hint));
            }
        }
    }
}
