/*
 * Reacts to a connectivity broadcast by checking the active network and, when it is connected,
 * forwarding the change to the job service. The current Wi-Fi network is passed as a WlanItem, or
 * null when the link is not Wi-Fi or its details are unavailable.
 */
package tk.beldavio.ical.receivers;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import tk.beldavio.ical.model.WlanItem;
import tk.beldavio.ical.services.jobservice.JobService;

public class ConnectivityReceiver extends BroadcastReceiver {

    @Override
    public void onReceive(Context context, Intent intent) {
        final ConnectivityManager connectivityManager =
                (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);

        NetworkInfo networkInfo = connectivityManager.getActiveNetworkInfo();

        if (networkInfo != null && networkInfo.isConnected()) {

            String bssid = null;
            String ssid = null;
            if (networkInfo.getType() == ConnectivityManager.TYPE_WIFI) {
                final WifiManager wifiManager =
                        (WifiManager) context.getSystemService(Context.WIFI_SERVICE);

                final WifiInfo connectionInfo = wifiManager.getConnectionInfo();

                if (connectionInfo != null) {

                    // Only a completed supplicant handshake yields the SSID and BSSID; in any
                    // other state both stay null, so the change is reported without a network.
                    if (connectionInfo.getSupplicantState() == SupplicantState.COMPLETED) {
                        bssid = connectionInfo.getBSSID();
                        ssid = connectionInfo.getSSID();
                    }

                }
            }

            // Both values must be present to build a WlanItem, so a non-Wi-Fi connection reports
            // null.
            JobService.notifyConnectivityChanged(
                    "ConnectivityReceiver", context,
                    ((ssid == null) || (bssid == null)) ? null : new WlanItem(ssid, bssid)
            );

        }
    }
}
