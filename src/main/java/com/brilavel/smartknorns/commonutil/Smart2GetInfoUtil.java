package com.brilavel.smartknorns.commonutil;

import android.content.Context;

import com.brilavel.smartknorns.database.model.DeviceInfoModel;
import com.brilavel.smartknorns.database.model.DeviceModel;

import java.util.ArrayList;
import java.util.List;

/**
 * Reads a plug's timer reply (…%tack) into a DeviceInfoModel. Field 3 of the reply is a
 * "|"-separated list: to a check#…%timer query "check#<plug clock yyyy-MM-dd-HH:mm:ss>" followed by
 * one alarm#… entry per timer (TimerUtil's layout); a set/unset answer is the alarm#… entry itself.
 * The delay is the enabled, set entry with id 1023: delayTime "<time>----y" when it switches on
 * (its on part is enabled), else "<off time>----n", and showMiniDelay "y" with the entry in
 * miniDelayStr; with none delayTime is "allen_close". The reply holds all there is: mac, pwd,
 * allCmd, isDirect and model are the caller's context and are not needed to read it.
 */
public class Smart2GetInfoUtil {

	public static DeviceInfoModel getSmart2Info(Context context, String backMsg, String mac, String pwd, String allCmd,
			boolean isDirect, DeviceModel model) {
		DeviceInfoModel dif = new DeviceInfoModel();
		dif.setSoftV("");
		dif.setHardV("");
		dif.setDelayTime("allen_close");
		List<String> timers = new ArrayList<String>();
		String[] fields = backMsg.split("%");
		String[] items = fields.length > 3 ? fields[3].split("\\|") : new String[0];
		for (String item : items) {
			if (item.startsWith("check#")) {
				dif.setDeviceTime(item.substring("check#".length()));
			} else if (item.startsWith("alarm#")) {
				timers.add(item);
				String[] parts = item.split("#");
				if ("1023".equals(parts[1]) && "y".equals(parts[2]) && !item.contains("#unset#") && parts.length > 6) {
					dif.setDelayTime("y".equals(parts[4]) ? parts[3] + "----y" : parts[5] + "----n");
					dif.setShowMiniDelay("y");
					dif.setMiniDelayStr(item);
				}
			}
		}
		dif.setTimerList(timers.toArray(new String[timers.size()]));
		dif.setTimerListLength(timers.size());
		return dif;
	}
}
