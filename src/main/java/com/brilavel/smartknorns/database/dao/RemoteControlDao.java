/*
 * Queries and deletes RemoteControlModel rows by id, MAC, port, type or history, and checks
 * ShortCutModel rows that point at a control through relatedid. getAllHistoryByType combines both
 * tables: it loads the controls of one type and keeps only those with a shortcut not switched off.
 * Every method opens its own FinalDb from the Context; strings are escaped with quote, while ints
 * go into where clauses unquoted.
 */
package com.brilavel.smartknorns.database.dao;

import android.content.Context;
import android.database.DatabaseUtils;

import com.brilavel.smartknorns.database.model.RemoteControlModel;
import com.brilavel.smartknorns.database.model.ShortCutModel;

import java.util.ArrayList;
import java.util.List;

import net.tsz.afinal.FinalDb;

public class RemoteControlDao {
	
	public static void deleteById(Context context,int rcmid){
		FinalDb finalDb = FinalDb.create(context, false);
		finalDb.deleteById(RemoteControlModel.class, rcmid);
	}
	
	public static List<RemoteControlModel> getAllHistoryByType(Context context,int type) {
		FinalDb finalDb = FinalDb.create(context, false);
		List<RemoteControlModel> historys=finalDb.findAllByWhere(RemoteControlModel.class, "type="+type);
		List<RemoteControlModel> results=new ArrayList<RemoteControlModel>();
		for(int i=0;i<historys.size();i++){
			// Runs one shortcut query per control, so cost grows with the number of rows; the kept
			// rows stay in the order of the first query.
			if(isExistAndOnlineShortcut(context,historys.get(i).getId())){
				results.add(historys.get(i));
			}
		}
		return results;
	}
	
	public static RemoteControlModel getControlById(Context context,int id) {
		FinalDb finalDb = FinalDb.create(context, false);
		return finalDb.findById(id, RemoteControlModel.class);
	}
	
	public static List<RemoteControlModel> getControlByHistoryAndType(Context context,String id,int type) {
		FinalDb finalDb = FinalDb.create(context, false);
		return finalDb.findAllByWhere(RemoteControlModel.class, "history="+quote(id)+" and type="+type);
	}
	
	public static List<RemoteControlModel> getAll(Context context) {
		FinalDb finalDb = FinalDb.create(context, false);
		return finalDb.findAll(RemoteControlModel.class);
	}
	
	public static List<RemoteControlModel> getListByMacAndFlag(Context context,String mac,String flag) {
		FinalDb finalDb = FinalDb.create(context, false);
		int port=3035;
		// Any flag other than ir_module, including an unknown one, maps to port 3035; a null flag
		// throws NullPointerException here.
		if(flag.equals("ir_module"))
			port=3031;
		List<RemoteControlModel> list=finalDb.findAllByWhere(RemoteControlModel.class, "mac="+quote(mac)+" and port="+port);
		return list;
	}
	
	public static List<RemoteControlModel> getListByMacAndFlag(Context context,String mac,int flag) {
		FinalDb finalDb = FinalDb.create(context, false);
		// This overload filters by type instead of port, using the int flag as the type value.
		List<RemoteControlModel> list=finalDb.findAllByWhere(RemoteControlModel.class, "mac="+quote(mac)+" and type="+flag);
		return list;
	}
	
	private static String quote(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	public static void deleteByMac(Context context,String mac) {
		FinalDb finalDb = FinalDb.create(context, false);
		finalDb.deleteByWhere(RemoteControlModel.class, "mac="+quote(mac));
	}
	
	public static boolean isExistShortcut(Context context,int id) {
		FinalDb finalDb = FinalDb.create(context, false);
		// LIKE with surrounding % matches any shortcutType containing RemoteControl, ignoring
		// ASCII case in SQLite.
		List<ShortCutModel> list=finalDb.findAllByWhere(ShortCutModel.class, "shortcutType like '%RemoteControl%' and relatedid="+id);
		if(list!=null&&list.size()>0)
			return true;
		return false;
	}
	
	public static boolean isExistAndOnlineShortcut(Context context,int id) {
		FinalDb finalDb = FinalDb.create(context, false);
		// A row whose isOn is NULL fails the <> test in SQL, so it is not counted, just like one
		// set to off.
		List<ShortCutModel> list=finalDb.findAllByWhere(ShortCutModel.class, "shortcutType like '%RemoteControl%' and isOn<>'off' and relatedid="+id);
		if(list!=null&&list.size()>0)
			return true;
		return false;
	}
}
