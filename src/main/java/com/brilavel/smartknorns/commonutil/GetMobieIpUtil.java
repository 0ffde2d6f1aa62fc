/*
 * Reads the gateway address from the current Wi-Fi DHCP lease and formats it as a dotted address
 * string, returning "" when there is no lease.
 */
package com.brilavel.smartknorns.commonutil;

import android.content.Context;
import android.net.wifi.WifiManager;

/**
 * 直连时插座的地址：手机连在插座自己的热点上，插座就是这个wifi网络的网关。取不到时返回""
 * (调用者这时改走中转服务器)
 */
public class GetMobieIpUtil {

	public static String getIP(Context context) {
		WifiManager wifiManager = (WifiManager) context.getApplicationContext().getSystemService(Context.WIFI_SERVICE);
		// A null lease is treated the same as an unset gateway of 0.
		int gateway = wifiManager.getDhcpInfo() == null ? 0 : wifiManager.getDhcpInfo().gateway;
		return gateway == 0 ? "" : DataUtil.intToIp(gateway);
	}
}
