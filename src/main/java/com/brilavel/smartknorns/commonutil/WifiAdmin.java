/*
 * Wraps WifiManager around two cached snapshots. The connection info is read at construction and
 * by updateWifi; the saved networks are read by startScan. getSSID, getIPAddress and
 * connectConfiguration use these snapshots rather than live data, so callers refresh them first.
 */
package com.brilavel.smartknorns.commonutil;

import android.content.Context;
import android.net.wifi.WifiConfiguration;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

import java.util.List;

/**
 * wifi管理：开wifi、扫描、读已保存的网络、加入或切换网络、当前网络名和ip。连接信息在构造和
 * updateWifi时读取，已保存的网络在startScan时读取
 */
public class WifiAdmin {

	private WifiManager wifiManager;
	private WifiInfo wifiInfo;
	private List<WifiConfiguration> configurations;

	public WifiAdmin(Context context) {
		wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		wifiInfo = wifiManager.getConnectionInfo();
	}

	public void openWifi() {
		if (!wifiManager.isWifiEnabled()) {
			wifiManager.setWifiEnabled(true);
		}
	}

	/**
	 * WifiManager的wifi状态，1为已关闭(WIFI_STATE_DISABLED)
	 */
	public int checkState() {
		return wifiManager.getWifiState();
	}

	public void startScan() {
		wifiManager.startScan();
		// This reads the saved networks, not scan results. The scan itself completes
		// asynchronously.
		configurations = wifiManager.getConfiguredNetworks();
	}

	public List<WifiConfiguration> getConfiguration() {
		return configurations;
	}

	/**
	 * 连到getConfiguration()中第index个网络
	 */
	public void connectConfiguration(int index) {
		// Before any startScan the list is null. That case and an out-of-range index are both
		// ignored rather than thrown.
		if (configurations == null || index < 0 || index >= configurations.size()) {
			return;
		}
		wifiManager.enableNetwork(configurations.get(index).networkId, true);
	}

	public void updateWifi() {
		wifiInfo = wifiManager.getConnectionInfo();
	}

	/**
	 * 不带引号的SSID，没连wifi时返回""
	 */
	public String getSSID() {
		return ssid(wifiInfo);
	}

	public int getIPAddress() {
		// With no connection snapshot the address is 0.
		return wifiInfo == null ? 0 : wifiInfo.getIpAddress();
	}

	/**
	 * 加入并连上这个网络
	 */
	public void addNetwork(WifiConfiguration configuration) {
		int id = wifiManager.addNetwork(configuration);
		wifiManager.enableNetwork(id, true);
	}

	/**
	 * type 1 为无密码网络，其他按WPA密码；hidden为1时按隐藏网络主动探测
	 */
	public WifiConfiguration CreateWifiInfo(String ssid, String password, int type, int hidden) {
		WifiConfiguration config = new WifiConfiguration();
		// The SSID and key are wrapped in double quotes, the form WifiConfiguration expects for
		// plain-text names and passphrases.
		config.SSID = "\"" + ssid + "\"";
		config.hiddenSSID = hidden == 1;
		if (type == 1) {
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.NONE);
		} else {
			config.preSharedKey = "\"" + password + "\"";
			config.allowedKeyManagement.set(WifiConfiguration.KeyMgmt.WPA_PSK);
		}
		return config;
	}

	static String ssid(WifiInfo info) {
		String ssid = info == null ? null : info.getSSID();
		// WifiManager.UNKNOWN_SSID counts as no network. Android's quotes around a readable name
		// are stripped, so a quoted Home becomes Home.
		if (ssid == null || WifiManager.UNKNOWN_SSID.equals(ssid)) {
			return "";
		}
		return ssid.replace("\"", "");
	}
}
