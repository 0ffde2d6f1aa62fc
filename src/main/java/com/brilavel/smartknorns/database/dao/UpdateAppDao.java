/*
 * Keeps app upgrade information as a single UpdateAppModel row through FinalDb. Saving clears the
 * table before inserting, so getUpdateAppModel returns that one row, or null before anything has
 * been saved.
 */
package com.brilavel.smartknorns.database.dao;

import android.content.Context;

import com.brilavel.smartknorns.database.model.UpdateAppModel;

import java.util.List;

import net.tsz.afinal.FinalDb;

public class UpdateAppDao {

    /**
     * 获取升级信息
     * @param context
     * @return
     */
	public static UpdateAppModel getUpdateAppModel(Context context) {
		FinalDb finalDb = FinalDb.create(context, false);
		List<UpdateAppModel> uams = finalDb.findAll(UpdateAppModel.class);
		// A null list or an empty list both yield null.
		if (uams != null && uams.size() != 0) {
		    return uams.get(0);
		} else {
		    return null;
		}
	}

    /**
     * 保存升级信息
     * @param context
     * @param uam
     */
	public static void saveUpdateAppModel(Context context, UpdateAppModel uam) {
		FinalDb finalDb = FinalDb.create(context, false);
		// Deleting all rows before the insert keeps at most one upgrade record, so the get
		// method's first row is always the latest one saved.
		finalDb.deleteAll(UpdateAppModel.class);// 删除原来的,只会有一个
		finalDb.save(uam);
	}

    /**
     * 更新升级信息
     * @param context
     * @param uam
     */
    public static void updateUpdateAppModel(Context context, UpdateAppModel uam) {
        FinalDb finalDb = FinalDb.create(context, false);
        finalDb.update(uam);
    }

    /**
     * 删除升级信息
     * @param context
     * @param id
     */
    public static void deleteUpdateAppModel(Context context, int id) {
        FinalDb finalDb = FinalDb.create(context, false);
        finalDb.deleteById(UpdateAppModel.class, id);
    }

}
