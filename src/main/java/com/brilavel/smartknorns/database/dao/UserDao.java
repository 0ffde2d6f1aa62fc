/*
 * Looks up, inserts and updates UserModel rows through FinalDb. A user is found by userid in a
 * quoted WHERE clause built through escape, and the first match is returned, or null when none is
 * found.
 */
package com.brilavel.smartknorns.database.dao;

import android.content.Context;

import com.brilavel.smartknorns.database.model.UserModel;

import java.util.List;

import net.tsz.afinal.FinalDb;

public class UserDao {

    private static String escape(String value) {
        // Doubles single quotes so userId can sit inside a quoted SQL literal, and turns null into
        // the text "null".
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * 根据UserId获取用户
     * @param context
     * @param userId
     * @return
     */
    public static UserModel getUserByUserId(Context context, String userId) {
    	FinalDb finalDb = FinalDb.create(context, false);
    	List<UserModel> dmList = finalDb.findAllByWhere(UserModel.class, "userid = '" + escape(userId) + "'");
    	// When several rows share the userid, the first one returned is used.
    	if (dmList.size() != 0) {
    		return dmList.get(0);
    	}
    	return null;
	}

    /**
     * 保存用户
     * @param context
     * @param userModel
     */
    public static void saveUser(Context context, UserModel userModel) {
        FinalDb finalDb = FinalDb.create(context, false);
        finalDb.save(userModel);
    }

    /**
     * 更新用户
     * @param context
     * @param userModel
     */
    public static void updateUser(Context context, UserModel userModel) {
        FinalDb finalDb = FinalDb.create(context, false);
        finalDb.update(userModel);
    }
}
