/*
 * Static FinalDb helpers for scenes and their detail rows, opening a handle per call with debug
 * off. Scenes are read whole or by id, updated, and deleted by id. Detail rows are deleted by a
 * separate where-clause call, so deleting a scene leaves its details unless that call is made too.
 */
package com.brilavel.smartknorns.database.dao;

import android.content.Context;

import com.brilavel.smartknorns.database.model.SceneDetailModel;
import com.brilavel.smartknorns.database.model.SceneModel;

import java.util.List;

import net.tsz.afinal.FinalDb;

public class SceneDao {

	/**
	 * Every scene in the order the user dragged them into (orderNo).
	 */
	public static List<SceneModel> getAllScene(Context context) {
		FinalDb finalDb = FinalDb.create(context, false);
		// "orderNo asc" is passed as the ORDER BY clause, so the smallest orderNo comes first.
		return finalDb.findAll(SceneModel.class, "orderNo asc");
	}

	public static SceneModel getSceneById(Context context, int id) {
		FinalDb finalDb = FinalDb.create(context, false);
		// The id is the integer key column declared by @Id.
		return finalDb.findById(id, SceneModel.class);
	}

	public static void updateScene(Context context, SceneModel sceneModel) {
		FinalDb finalDb = FinalDb.create(context, false);
		finalDb.update(sceneModel);
	}

	public static void deleteSceneById(Context context, int id) {
		FinalDb finalDb = FinalDb.create(context, false);
		finalDb.deleteById(SceneModel.class, id);
	}

	/**
	 * where is a clause such as "sceneId=3".
	 */
	public static void deleteSceneDetailBySceneId(Context context, String where) {
		FinalDb finalDb = FinalDb.create(context, false);
		// Deletes every SceneDetailModel row matching the clause.
		finalDb.deleteByWhere(SceneDetailModel.class, where);
	}
}
