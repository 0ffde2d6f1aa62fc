/*
 * Small network helpers: the phone's Wi-Fi MAC, the cloud-connection flag kept by XMPPUtil, a
 * system-property override for fixed LAN addresses, Wi-Fi connectivity, and a GET through
 * HttpUtil.
 */
package com.brilavel.smartknorns.commonutil;

import android.content.Context;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.net.wifi.WifiInfo;
import android.net.wifi.WifiManager;

/**
 * 网络工具：手机mac、wifi连接状态、http取内容
 */
public class NetUtil {

	/**
	 * 手机wifi网卡的mac，形如"aa:bb:cc:dd:ee:ff"，取不到时返回""
	 */
	public static String getMacAddress(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		WifiInfo info = wifiManager.getConnectionInfo();
		// Missing connection info and a null MAC both map to an empty string, so callers such as
		// PhoneInfoUtil can chain string calls on the result.
		if (info == null || info.getMacAddress() == null) {
			return "";
		}
		return info.getMacAddress();
	}

	/**
	 * 手机是否连上云端：读XMPPUtil.isNetConnect，云端连接状态只记在那里
	 */
	public static boolean isNetConnect() {
		return XMPPUtil.isNetConnect;
	}

	/**
	 * 代码里写死的局域网地址(插座热点192.168.145.253、配置地址192.168.10.253、广播255.255.255.255)
	 * 都经这里读：设了系统属性smartplug.lan.host时用它(运行和测试设为127.0.0.1)，否则用原地址
	 */
	public static String lanHost(String address) {
		return System.getProperty("smartplug.lan.host", address);
	}

	public static boolean isWifiConnected(Context context) {
		ConnectivityManager cm = (ConnectivityManager) context.getSystemService(Context.CONNECTIVITY_SERVICE);
		NetworkInfo wifi = cm.getNetworkInfo(ConnectivityManager.TYPE_WIFI);
		// A null NetworkInfo for the Wi-Fi type counts as not connected.
		return wifi != null && wifi.isConnected();
	}

	/**
	 * http GET，返回整个响应内容
	 */
	public static String getContent(String url) throws Exception {
		return HttpUtil.read(url, "GET", null, null);
	}
}
