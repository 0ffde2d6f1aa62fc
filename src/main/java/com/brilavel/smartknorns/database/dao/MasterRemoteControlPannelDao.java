/*
 * Manages MasterRemoteControlPannelModel rows grouped by an integer cpid, with a tag to pick
 * single entries within a group. Callers can save, upsert by id, list or delete a cpid group,
 * clear the table, and read the highest cpid in use. Ints are concatenated into where clauses and
 * the tag is escaped with quote.
 */
package com.brilavel.smartknorns.database.dao;

import android.content.Context;
import android.database.DatabaseUtils;

import com.brilavel.smartknorns.database.model.MasterRemoteControlPannelModel;

import java.util.List;

import net.tsz.afinal.FinalDb;
import net.tsz.afinal.db.sqlite.DbModel;

public class MasterRemoteControlPannelDao {

	public static void saveMasterRemoteControlPannel(Context con,
			MasterRemoteControlPannelModel masterRemoteControlPannel) {
		FinalDb finalDb = FinalDb.create(con, false);
		finalDb.save(masterRemoteControlPannel);
	}

	public static void deleteAllMasterRemoteControlPannel(Context con) {
		FinalDb finalDb = FinalDb.create(con, false);
		finalDb.deleteAll(MasterRemoteControlPannelModel.class);
	}

	public static void deleteMasterRemoteControlPannelByCpid(Context con,
			int cpid) {
		FinalDb finalDb = FinalDb.create(con, false);
		finalDb.deleteByWhere(MasterRemoteControlPannelModel.class, "cpid = "
				+ cpid);
	}
	
	private static String quote(String value) {
		return DatabaseUtils.sqlEscapeString(String.valueOf(value));
	}
	
	public static void deleteMasterRemoteControlPannelByCpidAndTag(Context con,
			int cpid,String btnTag) {
		FinalDb finalDb = FinalDb.create(con, false);
		finalDb.deleteByWhere(MasterRemoteControlPannelModel.class, "cpid = "
				+ cpid+" and tag="+quote(btnTag));
	}

	public static void updateOrSaveMasterRemoteControlPannel(Context con,
			MasterRemoteControlPannelModel masterRemoteControlPannelModel) {
		FinalDb finalDb = FinalDb.create(con, false);
		// The lookup by id decides between insert and update, so a model whose id is not stored
		// yet is saved as a new row.
		MasterRemoteControlPannelModel mrcpm=finalDb.findById(masterRemoteControlPannelModel.getId(), MasterRemoteControlPannelModel.class);

		if(mrcpm==null){
			finalDb.save(masterRemoteControlPannelModel);
		}else{
			finalDb.update(masterRemoteControlPannelModel);
		}
	}

	public static List<MasterRemoteControlPannelModel> getMasterRemoteControlPannelByCpid(
			Context con, int cpid) {
		FinalDb finalDb = FinalDb.create(con, false);
		return finalDb.findAllByWhere(MasterRemoteControlPannelModel.class,
				"cpid = " + cpid);
	}

	public static int getMaxCpid(Context con) {
		FinalDb finalDb = FinalDb.create(con, false);
		DbModel dm=finalDb.findDbModelBySQL("select max(cpid) as maxcpid from norvoro_masterremotecontrolpannel");
		// SQL max over an empty table yields NULL, and both a null value and the text null are
		// treated as no rows. Example: cpids 3 and 7 give 7, and an empty table gives 1.
		if(dm!=null&&dm.getString("maxcpid")!=null&&!dm.getString("maxcpid").equals("null")){
			return dm.getInt("maxcpid");
		}else{
			return 1;
		}
	}
}
