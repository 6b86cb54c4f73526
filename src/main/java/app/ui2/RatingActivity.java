/*
 * Intercepts finish to offer a store rating first: when the subclass's shouldShowRating agrees,
 * the app type is not GENERIC and the stored preference still allows it, a three-button dialog
 * runs before the activity closes. Back presses take the same path, while finishWithoutRating and
 * the dialog's listeners close through the superclass directly.
 */
package app.ui2;

import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;

import app.support.DialogFactory;

import tk.beldavio.ical.licensing.AppType;
import tk.beldavio.ical.model.Preferences;
import tk.beldavio.ical.model.PreferencesGen;

public abstract class RatingActivity extends CalendarActivity
{
    private Preferences preferences;
    
    /**
     * When the dialog is not shown the activity finishes at once, so a call to finish ends either
     * in the dialog or in a real finish.
     */
    private void maybeShowRatingDialog()
    {
        boolean showRatingDialog = AppType.getAppType(RatingActivity.this) != AppType.TYPE.GENERIC && preferences.showRatingDialog();
        if ( showRatingDialog)
        {
            DialogFactory.showThreeButtonDialog(RatingActivity.this,
                    new RateNowListener(),
            		new RateLaterListener(),
                    new RateNeverListener());
        }
        else
        {        
            finishActivity();
        }
    }
    
    @Override
    public void finish()
    {
        if ( shouldShowRating() )
        {
            maybeShowRatingDialog();
        }
        else
        {
            super.finish();
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState)
    {
        super.onCreate(savedInstanceState);
        preferences = PreferencesGen.getInstance(getApplicationContext());
    }

    /**
     * Goes straight to the superclass finish, skipping this class's check so the listeners do not
     * reopen the dialog.
     */
    private void finishActivity()
    {
        super.finish();
    }
    
    @Override
    public void onBackPressed()
    { 
        // Routes back presses through the overridden finish so the rating prompt can appear.
        this.finish();
    }

    public abstract boolean shouldShowRating();
    
    public void finishWithoutRating()
    {
        super.finish();
    }

    /**
     * Turns off future prompts before trying the store, and finishes even when the store intent
     * fails.
     */
    private class RateNowListener implements
            DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            preferences.setShowRatingDialog(false);
            
            try
            {
                final Intent intent = new Intent(Intent.ACTION_VIEW,
                        Uri.parse("market://details?id=" + getPackageName()));
                RatingActivity.this.startActivity(intent);
            }
            catch (Exception exception)
            {
                // Do nothing
            }
            finishActivity();
        }
    }

    /**
     * Leaves the preference untouched, so the prompt can appear again on the next finish.
     */
    private class RateLaterListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            finishActivity();
        }
    }
    
    private class RateNeverListener implements DialogInterface.OnClickListener
    {
        @Override
        public void onClick(DialogInterface dialog, int which)
        {
            preferences.setShowRatingDialog(false);
            finishActivity();
        }
    }
}
