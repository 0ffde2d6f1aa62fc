/*
 * Static FinalDb helpers for DeviceModel rows: fetch by id, MAC or version, list all rows or
 * filtered sets, and save, update or delete. Each method creates a FinalDb from the Context it is
 * given. String values are escaped with quote before going into a where clause, while int values
 * are concatenated directly.
 */
package com.brilavel.smartknorns.database.dao;

import android.content.Context;
import android.database.DatabaseUtils;

import com.brilavel.smartknorns.database.model.DeviceModel;

import java.util.List;

import net.tsz.afinal.FinalDb;

public class DeviceDao {

	public static DeviceModel getDeviceById(Context context, int id) {
		FinalDb finalDb = FinalDb.create(context, false);
		return finalDb.findById(id, DeviceModel.class);
	}

	public static List<DeviceModel> getAllDevice(Context context) {
		FinalDb finalDb = FinalDb.create(context, false);
		return finalDb.findAll(DeviceModel.class);
	}
	
	public static List<DeviceModel> getAllDeviceForWidget(Context context) {
		FinalDb finalDb = FinalDb.create(context, false);
		// Excludes rows with version 6; every other version is returned.
		return finalDb.findAllByWhere(DeviceModel.class, " version!=6 ");
	}
	
	public static List<DeviceModel> getAllK2OnlineDevice(Context context) {
		FinalDb finalDb = FinalDb.create(context, false);
		// Both conditions must hold, so a row that is offline or has any version other than 2 is
		// left out.
		List<DeviceModel> list=finalDb.findAllByWhere(DeviceModel.class, " isOnline=1 and version=2");
		return list;
	}

	public static void saveDevice(Context context, DeviceModel deviceModel) {
		FinalDb finalDb = FinalDb.create(context, false);
		finalDb.save(deviceModel);
	}

	public static void updateDevice(Context context, DeviceModel deviceModel) {
		FinalDb finalDb = FinalDb.create(context, false);
		finalDb.update(deviceModel);
	}
	
	private static String quote(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	public static DeviceModel getDeviceByMac(Context context,String mac){
		FinalDb finalDb = FinalDb.create(context, false);
		List<DeviceModel> dmList= finalDb.findAllByWhere(DeviceModel.class, "mac = "+quote(mac));
		// When several rows share a MAC only the first is returned; an empty result gives null.
		if(dmList.size()!=0)
			return dmList.get(0);
		else
			return null;
	}
	
	public static void deleteDeviceByMac(Context con,String mac){
		FinalDb finalDb = FinalDb.create(con, false);
		List<DeviceModel> dmList= finalDb.findAllByWhere(DeviceModel.class, "mac = "+quote(mac));
		// Only the first row with this MAC is deleted, by its id; any further rows with the same
		// MAC stay.
		if(dmList.size()!=0)
			finalDb.deleteById(DeviceModel.class, dmList.get(0).getId());
	}
	
	public static List<DeviceModel> getDeviceByVersion(Context con,int version){
		FinalDb finalDb = FinalDb.create(con, false);
		List<DeviceModel> dmList=finalDb.findAllByWhere(DeviceModel.class, "version ="+version);
		return dmList;
	}

	public static void updateDeviceFlagByDeviceId(Context con,int deviceid,String flag){
		FinalDb finalDb = FinalDb.create(con, false);
		DeviceModel dm=finalDb.findById(deviceid, DeviceModel.class);
		// An unknown id leaves the table unchanged instead of inserting a new row.
		if(dm!=null){
			dm.setFlag(flag);
			finalDb.update(dm);
		}
	}
}
