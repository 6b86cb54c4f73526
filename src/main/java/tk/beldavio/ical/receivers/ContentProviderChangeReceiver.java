/*
 * Logs each received broadcast and passes it on to the job service as a provider change under a
 * fixed source name; nothing is read from the intent.
 */
package tk.beldavio.ical.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

import tk.beldavio.ical.services.jobservice.JobService;

public class ContentProviderChangeReceiver extends BroadcastReceiver {

    private final static Logger logger = LoggerFactory.getLogger(ContentProviderChangeReceiver.class.getCanonicalName());

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.debug("Got calendar update...");
        JobService.notifyProviderChanged("ProviderChangeReceiver", context);
    }
}
