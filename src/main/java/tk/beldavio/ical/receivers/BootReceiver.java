package tk.beldavio.ical.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.tools.BootTool;

public class BootReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        // The flags are the reverse of PackageUpdateReceiver's (false, true). A BOOT_CALLED result
        // means no boot request is made here.
        BootTool.TYPE bootType = BootTool.checkBootType(context, true, false);

        if (bootType != BootTool.TYPE.BOOT_CALLED) {
            // Boot was not handled yet, so trigger it with the detected type as source
            String name = "BootReceiver" + bootType;
            JobService.requestBoot(context, name);
        }
    }
}
