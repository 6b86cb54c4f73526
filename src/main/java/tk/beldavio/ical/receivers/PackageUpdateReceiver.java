/*
 * Handles a package update broadcast by asking BootTool for the boot type, with the flag values
 * swapped from the boot receiver's. Unless the result is BOOT_CALLED, it requests a boot under a
 * source name ending with that type.
 */
package tk.beldavio.ical.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;

import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.tools.BootTool;

public class PackageUpdateReceiver extends BroadcastReceiver {
    @Override
    public void onReceive(Context context, Intent intent) {
        final BootTool.TYPE bootType = BootTool.checkBootType(context, false, true);

        if ((bootType != BootTool.TYPE.BOOT_CALLED)) {
            // This is no boot call. The source name carries the detected type
            String name = "PackageUpdateReceiver-" + bootType;
            JobService.requestBoot(context, name);
        }
    }

}
