/*
 * Keeps plugin names per device MAC in DevicePluginModel rows, each row pairing a MAC with a
 * plugin name. updateDevicePlug acts as a toggle: it removes the pair, or adds it only when
 * absent, so repeated enables do not create duplicates, while saveDevicePlug inserts without that
 * check. Readers return the first row for a MAC, the names for a MAC, or the rows matching a
 * plugin name or both.
 */
package com.brilavel.smartknorns.database.dao;

import android.content.Context;
import android.database.DatabaseUtils;

import com.brilavel.smartknorns.database.model.DevicePluginModel;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

public class DevicePluginDao {
	private static String quote(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	public static DevicePluginModel getDeviceByMac(Context context,String mac){
		FinalDb finalDb = FinalDb.create(context, false);
		List<DevicePluginModel> dmList= finalDb.findAllByWhere(DevicePluginModel.class, "mac = "+quote(mac));
		if(dmList.size()!=0)
			return dmList.get(0);
		else
			return null;
	}
	
	/**
	 * Collects just the plugin names from the matching rows, in the order the query returns them.
	 */
	public static List<String> getPlugList(Context context,String mac){
		FinalDb finalDb = FinalDb.create(context, false);
		List<String> list= new ArrayList<>();
		List<DevicePluginModel> dmList= finalDb.findAllByWhere(DevicePluginModel.class, "mac = "+quote(mac));
		for(DevicePluginModel pluginModel:dmList)
			list.add(pluginModel.getPluginName());
		return list;
	}
	
	public static void deleteAllByMac(Context context,String mac){
		FinalDb finalDb = FinalDb.create(context, false);
		// Removes every plugin row for the MAC in one statement.
		finalDb.deleteByWhere(DevicePluginModel.class, "mac = "+quote(mac));
	}
	
	public static void saveDevicePlug(Context context, DevicePluginModel pluginModel) {
		FinalDb finalDb = FinalDb.create(context, false);
		finalDb.save(pluginModel);
	}

	public static void updateDevicePlug(Context context,String mac,String plugName,int flag) {
		FinalDb finalDb = FinalDb.create(context, false);
		// Flag 0 disables: for example (mac, plugName, 0) deletes every matching row, while any
		// other flag, such as 1, enables and inserts one row only if the pair is not stored yet.
		if(flag==0){
			finalDb.deleteByWhere(DevicePluginModel.class, "mac = "+quote(mac)+" and pluginName="+quote(plugName));
		}else{
			List<DevicePluginModel> dmList= finalDb.findAllByWhere(DevicePluginModel.class, "mac = "+quote(mac)+" and pluginName="+quote(plugName));
			if(dmList==null||dmList.size()==0){
				DevicePluginModel pluginModel=new DevicePluginModel();
				pluginModel.setMac(mac);
				pluginModel.setPluginName(plugName);
				finalDb.save(pluginModel);
			}
		}
	}

	public static List<DevicePluginModel> getDeviceByPlugName(Context context,String plugName){
		FinalDb finalDb = FinalDb.create(context, false);
		List<DevicePluginModel> dmList= finalDb.findAllByWhere(DevicePluginModel.class, "pluginName="+quote(plugName));
		return dmList;
	}
	
	public static List<DevicePluginModel> getDeviceByMacAndPlugName(Context context,String mac, String plugName){
		FinalDb finalDb = FinalDb.create(context, false);
		List<DevicePluginModel> dmList= finalDb.findAllByWhere(DevicePluginModel.class, "mac="+quote(mac)+" and pluginName="+quote(plugName));
		return dmList;
	}

}
