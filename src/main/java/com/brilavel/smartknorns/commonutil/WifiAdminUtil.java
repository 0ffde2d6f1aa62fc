/*
 * Reads the current SSID fresh on each call instead of from WifiAdmin's cached snapshot, reusing
 * WifiAdmin's quote and unknown-name handling.
 */
package com.brilavel.smartknorns.commonutil;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * 当前连接的wifi名
 */
public class WifiAdminUtil {

	private WifiManager wifiManager;

	public WifiAdminUtil(Context context) {
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
	}

	/**
	 * 不带引号的SSID，没连wifi时返回""
	 */
	public String getSSID() {
		return WifiAdmin.ssid(wifiManager.getConnectionInfo());
	}
}
