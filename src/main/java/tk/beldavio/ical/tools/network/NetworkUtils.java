/*
 * Decides whether the device's current connection suits a NETWORK_TYPE setting, and reads the
 * current WiFi network as a WlanItem. checkStatus returns OK for NONE, for ALL when connected, and
 * for NOT_ROAMING when connected and not roaming. For WLAN it returns OK only on a connected WiFi
 * network that matches the white list, if one is given. waitForStatus repeats that check with a
 * delay between tries. getWlanItem builds the WlanItem from WifiManager data, and the last two
 * methods are standalone boolean checks.
 */
package tk.beldavio.ical.tools.network;

import android.Manifest;
import android.content.Context;
import android.content.pm.PackageManager;
import android.location.LocationManager;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.SupplicantState;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import androidx.core.content.ContextCompat;

import java.util.List;

import lombok.SneakyThrows;

import tk.beldavio.ical.exceptions.CoarseLocationException;
import tk.beldavio.ical.model.WlanItem;
import tk.beldavio.ical.views.network.NetworkTypeWidget.NETWORK_TYPE;

/**
 * Provides helper methods for the network
 */
public abstract class NetworkUtils {
	/**
	 * {@link STATUS} is the result of the network type test of {@link #checkStatus(Context, tk.beldavio.ical.views.network.NetworkTypeWidget.NETWORK_TYPE, java.util.List)}.
	 */
	public enum STATUS {
		NO_CONNECTION,
		INAPROPRIATE_CONNECTION,
		OK
	}

	public static STATUS checkStatus(Context context, NETWORK_TYPE networkType, List<WlanItem> whiteList) throws CoarseLocationException {
		// NONE means no restriction, so it passes even without any connection.
		if (networkType == NETWORK_TYPE.NONE) {
			return STATUS.OK;
		}

		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

		if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
			if (networkType == NETWORK_TYPE.ALL) {
				return STATUS.OK;
			} else if (networkType == NETWORK_TYPE.NOT_ROAMING) {
				return activeNetworkInfo.isRoaming() ? STATUS.INAPROPRIATE_CONNECTION : STATUS.OK;
			} else if (networkType == NETWORK_TYPE.WLAN) {
				// Passing true makes getWlanItem return null unless the active network is a
				// connected WiFi network, so a mobile connection under WLAN gives
				// INAPROPRIATE_CONNECTION.
				WlanItem currentWlan = getWlanItem(context, true, activeNetworkInfo);
				if (currentWlan != null) {
					// A null or empty white list accepts any WiFi network.
					if (whiteList == null || whiteList.isEmpty()) {
						return STATUS.OK;
					} else {
						// Throws CoarseLocationException only for a WlanItem whose isValid is
						// false, and only when coarse location permission is denied or no location
						// provider is enabled.
						ensureLocationEnabled(context, currentWlan);

						for (WlanItem wlanItem : whiteList) {
							if (wlanItem.applies(currentWlan)) {
								return STATUS.OK;
							}
						}
					}
				}
				return STATUS.INAPROPRIATE_CONNECTION;
			} else {
				// Any other NETWORK_TYPE counts as OK once a connection exists.
				return STATUS.OK;
			}
		} else {
			return STATUS.NO_CONNECTION;
		}
	}

	/**
	 * Makes at most maxRetries + 1 checks, sleeping delayMs between them, and returns the last
	 * status. For example, maxRetries 2 checks at 0, delayMs and 2*delayMs, then returns whatever
	 * the third check gave. A CoarseLocationException from any check ends the wait at once.
	 */
	public static STATUS waitForStatus(Context context, NETWORK_TYPE networkType, List<WlanItem> whiteList, int maxRetries,
			long delayMs) throws CoarseLocationException {
		int currentCount = 0;
		while (true) {
			STATUS status = checkStatus(context, networkType, whiteList);
			if (status == STATUS.OK || currentCount >= maxRetries) {
				return status;
			}
			try {
				Thread.sleep(delayMs);
			} catch (Exception e) {
				// Do nothing. Just retry
			}
			currentCount++;
		}
	}

	@SneakyThrows
	private static void ensureLocationEnabled(Context context, WlanItem currentWlan) {
		if (!currentWlan.isValid()) {
			boolean permissionsDenied = ContextCompat.checkSelfPermission(context,
					Manifest.permission.ACCESS_COARSE_LOCATION) == PackageManager.PERMISSION_DENIED;

			final LocationManager locationManager = (LocationManager) context.getSystemService(Context.LOCATION_SERVICE);
			final List<String> locationProviders = locationManager.getProviders(true);
			// A null or empty list of enabled providers counts as location being off.
			boolean locationProviderUnavailable = locationProviders == null || locationProviders.size() == 0;

			if (permissionsDenied || locationProviderUnavailable) {
				throw new CoarseLocationException(true);
			}
		}
	}

	public static WlanItem getCurrentWlan(Context context, boolean startIfDisabled) {
		ConnectivityManager connectivityManager = null;
		// With startIfDisabled false no connectivity check is made, and getWlanItem goes straight
		// to WifiManager.
		if (startIfDisabled) {
			connectivityManager = (ConnectivityManager) context
					.getSystemService(Context.CONNECTIVITY_SERVICE);
		}
		NetworkInfo activeNetworkInfo = null;
		if (connectivityManager != null) {
			activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		}
		return getWlanItem(context, startIfDisabled, activeNetworkInfo);
	}

	/**
	 * The connectivity-type check applies only when startIfDisabled is true. In either case a
	 * WifiInfo whose supplicant state is not COMPLETED gives null.
	 */
	public static WlanItem getWlanItem(Context context, boolean startIfDisabled, NetworkInfo connectivityState) {
		if (startIfDisabled && (connectivityState == null
				|| !connectivityState.isConnected()
				|| connectivityState.getType() != ConnectivityManager.TYPE_WIFI)) {
			return null;
		}

		WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
		WifiInfo connectionInfo = wifiManager.getConnectionInfo();
		if (connectionInfo == null || connectionInfo.getSupplicantState() != SupplicantState.COMPLETED) {
			return null;
		}
		String currentSSID = connectionInfo.getSSID();
		// The SSID may come wrapped in double quotes, so "Office" becomes Office, while an
		// unquoted value is kept as it is.
		if (currentSSID != null && currentSSID.startsWith("\"") && currentSSID.endsWith("\"")) {
			currentSSID = currentSSID.substring(1, currentSSID.length() - 1);
		}
		WlanItem currentWlan;
		currentWlan = new WlanItem(currentSSID, connectionInfo.getBSSID());
		return currentWlan;
	}

	/**
	 * Returns true, if we are in a WLAN, otherwise false.
	 *
	 * @param context the context
	 * @return true, if we are connected to a WiFi
	 */
	public static boolean isWifiConnected(Context context) {
		boolean result = false;
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();

		if (activeNetworkInfo != null && activeNetworkInfo.isConnected()) {
			WifiManager wifiManager = (WifiManager) context.getSystemService(Context.WIFI_SERVICE);
			WifiInfo connectionInfo = wifiManager.getConnectionInfo();

			// A connected active network plus a completed supplicant state counts as WiFi here;
			// the type of the active network is not checked.
			if (connectionInfo != null && connectionInfo.getSupplicantState() == SupplicantState.COMPLETED) {
				result = true;
			}
		}
		return result;
	}

	public static boolean isConnectedNotRoaming(Context context) {
		ConnectivityManager connectivityManager = (ConnectivityManager) context
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo activeNetworkInfo = connectivityManager.getActiveNetworkInfo();
		// No active network, no connection, or roaming each give false.
		return activeNetworkInfo != null && activeNetworkInfo.isConnected() && !activeNetworkInfo.isRoaming();
	}
}
