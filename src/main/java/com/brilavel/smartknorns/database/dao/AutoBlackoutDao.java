/*
 * Static helpers that look up, insert, update and delete AutoBlackoutModel rows through FinalDb,
 * each creating its own FinalDb from the given Context. Only the MAC lookup builds a where clause,
 * with the value escaped by quote.
 */
package com.brilavel.smartknorns.database.dao;

import android.content.Context;
import android.database.DatabaseUtils;

import com.brilavel.smartknorns.database.model.AutoBlackoutModel;

import java.util.List;

import net.tsz.afinal.FinalDb;

public class AutoBlackoutDao {
	
	/**
	 * String.valueOf turns a null argument into the text null, which is then escaped and matched
	 * literally.
	 */
	private static String quote(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	public static AutoBlackoutModel getAutoBalckoutByMac(Context con,String mac){
		FinalDb finalDb = FinalDb.create(con, false);
		List<AutoBlackoutModel> abms=finalDb.findAllByWhere(AutoBlackoutModel.class, " deviceMac ="+quote(mac));
		// Several rows may share a MAC; the first one is returned, and null when none match.
		if(abms!=null&&abms.size()!=0){
			return abms.get(0);
		}else{
			return null;
		}
	}
	
	public static void saveBlackoutModel(Context con,AutoBlackoutModel abm){
		FinalDb finalDb = FinalDb.create(con, false);
		finalDb.save(abm);
	}
	
	public static void updateBlackoutModel(Context con,AutoBlackoutModel abm){
		FinalDb finalDb = FinalDb.create(con, false);
		finalDb.update(abm);
	}
	
	public static void deleteBlackoutModel(Context con,int id){
		FinalDb finalDb = FinalDb.create(con, false);
		finalDb.deleteById(AutoBlackoutModel.class, id);
	}
}
