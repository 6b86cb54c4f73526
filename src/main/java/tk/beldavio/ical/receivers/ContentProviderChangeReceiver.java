package tk.beldavio.ical.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import h4.b_2;
import h4.c_2;

import tk.beldavio.ical.services.jobservice.JobService;

public class ContentProviderChangeReceiver extends BroadcastReceiver {

    private final static b_2 logger = c_2
            .f(ContentProviderChangeReceiver.class.getCanonicalName());

    @Override
    public void onReceive(Context context, Intent intent) {
        logger.z("Got calendar update...");
        // Every broadcast is forwarded without inspecting the intent. The source tag is
        // "ProviderChangeReceiver", not the class name.
        JobService.notifyProviderChanged("ProviderChangeReceiver", context);
    }
}
