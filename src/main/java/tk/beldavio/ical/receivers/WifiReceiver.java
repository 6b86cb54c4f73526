/*
 * Handles a Wi-Fi state broadcast: when the network info carried in the intent reports a
 * connection, it notifies the job service of a connectivity change with the current WLAN or with
 * null.
 */
package tk.beldavio.ical.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.NetworkInfo;
import android.net.wifi.WifiManager;

import tk.beldavio.ical.model.WlanItem;
import tk.beldavio.ical.services.jobservice.JobService;
import tk.beldavio.ical.tools.network.NetworkUtils;

public class WifiReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final NetworkInfo networkInfo = intent.getParcelableExtra(WifiManager.EXTRA_NETWORK_INFO);
        // A broadcast without network info, or one reporting no connection, is ignored.
        if (networkInfo != null && networkInfo.isConnected()) {
            // Without a BSSID extra there is no access point to look up, so the change is reported
            // with null.
            if (intent.getExtras().containsKey(WifiManager.EXTRA_BSSID)) {
                final WlanItem wifiInfo = NetworkUtils.getCurrentWlan(context, false);
                JobService.notifyConnectivityChanged("WifiReceiver", context, wifiInfo);
            } else {
                JobService.notifyConnectivityChanged("WifiReceiver", context, null);
            }
        }
    }
}
