package com.valdavik.engage.util;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.os.SystemClock;
import android.util.Pair;

import com.valdavik.engage.UbiApplication;

/**
 * Connectivity state from the ConnectivityManager.
 */
public class NetworkUtil {
	private static final long POLL_INTERVAL = 500;

	/**
	 * True once a network is connected; waits up to timeoutMs for one to come up.
	 */
	public static boolean isConnectedToInternet(long timeoutMs) {
		long end = SystemClock.elapsedRealtime() + timeoutMs;
		while (!isConnected(getActiveNetworkInfo(UbiApplication.getAppContext()))) {
			if (SystemClock.elapsedRealtime() >= end) {
				return false;
			}
			SystemClock.sleep(POLL_INTERVAL);
		}
		return true;
	}

	/**
	 * The type and subtype names of the active network, such as ("WIFI", ""), or ("NONE", "NONE")
	 * without one.
	 */
	public static Pair<String, String> getConnectionType(Context context) {
		NetworkInfo info = getActiveNetworkInfo(context);
		return info == null ? new Pair<String, String>("NONE", "NONE")
				: new Pair<String, String>(info.getTypeName(), info.getSubtypeName());
	}

	public static boolean isWifiConnected() {
		ConnectivityManager manager = (ConnectivityManager) UbiApplication.getAppContext()
				.getSystemService(Context.CONNECTIVITY_SERVICE);
		return isConnected(manager.getNetworkInfo(ConnectivityManager.TYPE_WIFI));
	}

	private static NetworkInfo getActiveNetworkInfo(Context context) {
		ConnectivityManager manager = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		return manager.getActiveNetworkInfo();
	}

	private static boolean isConnected(NetworkInfo info) {
		return info != null && info.isConnected();
	}
}
