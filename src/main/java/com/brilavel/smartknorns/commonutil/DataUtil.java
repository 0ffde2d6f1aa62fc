/*
 * Static helpers around plugs and plain values. Some read the device table through DeviceDao by
 * MAC, some inspect the Wi-Fi SSID, and others convert numbers, versions and IP integers to
 * display strings. The version helpers share one private segment-by-segment comparison.
 */
package com.brilavel.smartknorns.commonutil;

import android.app.ActivityManager;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;

import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.model.DeviceModel;

import java.math.BigDecimal;
import java.util.regex.Pattern;

/**
 * 数据工具：插座代别、直连判断、版本比较、数值和ip格式
 */
public class DataUtil {

	/**
	 * 插座代别：老插座(1K，走UDP)的mac以"00:15"开头返回1，其他插座(2K)返回2，空mac返回0
	 */
	public static int checkMac(String mac) {
		// For example, "00:15:AB:..." gives 1 and "AC:CF:..." gives 2. Only the prefix is checked,
		// and case or separators are not normalised.
		if (mac == null || mac.equals("")) {
			return 0;
		}
		return mac.startsWith("00:15") ? 1 : 2;
	}

	/**
	 * 设备密码，本地没有此设备时返回""
	 */
	public static String getDevicePWD(Context context, String mac) {
		DeviceModel model = DeviceDao.getDeviceByMac(context, mac);
		// An unknown MAC and a stored null password both give "", so callers cannot tell them
		// apart.
		return model == null || model.getPassword() == null ? "" : model.getPassword();
	}

	/**
	 * 手机是否直连此设备(局域网心跳中标为直连)
	 */
	public static boolean isDirect(Context context, String mac) {
		DeviceModel model = DeviceDao.getDeviceByMac(context, mac);
		return model != null && model.getIsDirect() == 1;
	}

	/**
	 * 手机是否连在mini插座自己的热点上
	 */
	public static boolean isMiniDirect(Context context) {
		String ssid = new WifiAdminUtil(context).getSSID();
		// Any SSID that starts with one of these two prefixes counts as a direct hotspot
		// connection.
		return ssid.startsWith("0K_SP3_") || ssid.startsWith("mini_");
	}

	public static void openWeb(Context context, String url) {
		Intent intent = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
		context.startActivity(intent);
	}

	/**
	 * 设备上报的数值转成显示值，保留n位小数："p"功率(瓦)原样，"e"电量由瓦时转成度
	 */
	public static String getData(String value, int n, String type) {
		// For "1234" with n 2 and type "e", 1234 / 1000 = 1.234, which rounds to "1.23". Dividing
		// by 1000 always terminates, so divide cannot throw here. Text that is not a number throws
		// NumberFormatException.
		BigDecimal data = new BigDecimal(value.trim());
		if ("e".equals(type)) {
			data = data.divide(new BigDecimal(1000));
		}
		return data.setScale(n, BigDecimal.ROUND_HALF_UP).toPlainString();
	}

	/**
	 * 版本比较：mode 2 当前版本低于要求的版本时为true，mode 3 当前版本不低于要求的版本时为true
	 */
	public static boolean compareVersion(String version, String required, int mode) {
		// For "SW_VER5.9.9" against "SW_VER6.0.0", the result is -1, so mode 2 gives true and mode
		// 3 gives false. Any other mode gives false.
		int result = compare(version, required);
		if (mode == 2) {
			return result < 0;
		}
		if (mode == 3) {
			return result >= 0;
		}
		return false;
	}

	/**
	 * 服务器上的版本是否比当前版本新(调用处orEqual都为false：相同版本不算)
	 */
	public static boolean hasNewVersion(String version, String newVersion, boolean orEqual) {
		return compare(newVersion, version) > 0;
	}

	/**
	 * 按版本号中的数字逐段比较，如"SW_VER5.9.9"、"sv1.0.5"
	 */
	private static int compare(String a, String b) {
		// Letters and other symbols are removed first, so "SW_VER5.9.9" becomes "5.9.9" and
		// "sv1.0.5" becomes "1.0.5".
		String[] x = a.replaceAll("[^0-9.]", "").split("\\.");
		String[] y = b.replaceAll("[^0-9.]", "").split("\\.");
		for (int i = 0; i < Math.max(x.length, y.length); i++) {
			// Missing or empty segments count as 0, so "1.0" equals "1.0.0". A segment too long
			// for an int throws NumberFormatException.
			int p = i < x.length && !x[i].equals("") ? Integer.parseInt(x[i]) : 0;
			int q = i < y.length && !y[i].equals("") ? Integer.parseInt(y[i]) : 0;
			// The first differing segment decides, so "1.10" is newer than "1.9".
			if (p != q) {
				return p < q ? -1 : 1;
			}
		}
		return 0;
	}

	public static boolean isContainChinese(String str) {
		// Matches any character in the common CJK ideograph range U+4E00 to U+9FA5.
		return Pattern.compile("[\u4e00-\u9fa5]").matcher(str).find();
	}

	/**
	 * wifi的int型ip(低位在前)转成"a.b.c.d"
	 */
	public static String intToIp(int ip) {
		// The lowest byte comes first. For example, 0x0100A8C0 gives 192.168.0.1. The masks drop
		// the sign bits that >> carries in.
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + "." + ((ip >> 24) & 0xFF);
	}

	/**
	 * 同一网段的广播地址"a.b.c.255"
	 */
	public static String intToIp255(int ip) {
		// This assumes a /24 network: the last byte is replaced with 255 whatever the real netmask
		// is.
		return (ip & 0xFF) + "." + ((ip >> 8) & 0xFF) + "." + ((ip >> 16) & 0xFF) + ".255";
	}

	public static boolean isServiceRunning(Context context, String className) {
		ActivityManager am = (ActivityManager) context.getSystemService(Context.ACTIVITY_SERVICE);
		// Only the first 100 running services are checked. className must be the fully qualified
		// class name.
		for (ActivityManager.RunningServiceInfo info : am.getRunningServices(100)) {
			if (info.service.getClassName().equals(className)) {
				return true;
			}
		}
		return false;
	}
}
