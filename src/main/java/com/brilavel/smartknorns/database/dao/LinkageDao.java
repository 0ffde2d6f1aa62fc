/*
 * Static helpers that save, update, query and delete linkage rows through FinalDb. Each call opens
 * a handle with debug output off. Query and delete take raw where-clause text.
 */
package com.brilavel.smartknorns.database.dao;

import android.content.Context;

import com.brilavel.smartknorns.database.model.LinkageModel;

import java.util.List;

import net.tsz.afinal.FinalDb;

public class LinkageDao {

	/**
	 * First linkage matching the where clause (e.g. "sceneId='3'"), or null.
	 */
	public static LinkageModel getLinkageBySearch(Context context, String where) {
		FinalDb finalDb = FinalDb.create(context, false);
		// The where text is used directly as the SQL condition, so string values need their own
		// quotes.
		List<LinkageModel> list = finalDb.findAllByWhere(LinkageModel.class, where);
		// When several rows match, only the first returned is used; an empty list yields null.
		if (list.size() != 0)
			return list.get(0);
		return null;
	}

	public static void saveLinkage(Context context, LinkageModel linkageModel) {
		FinalDb finalDb = FinalDb.create(context, false);
		finalDb.save(linkageModel);
	}

	public static void updateLinkage(Context context, LinkageModel linkageModel) {
		FinalDb finalDb = FinalDb.create(context, false);
		// Update locates the row by the model's id, so the model must already carry the stored id.
		finalDb.update(linkageModel);
	}

	public static void deleteLinkage(Context context, String where) {
		FinalDb finalDb = FinalDb.create(context, false);
		finalDb.deleteByWhere(LinkageModel.class, where);
	}
}
