/*
 * Static FinalDb helpers for linkage detail rows, opening a handle per call with debug off.
 * Several detail rows can belong to one linkage, so the query returns the whole list rather than
 * one row.
 */
package com.brilavel.smartknorns.database.dao;

import android.content.Context;

import com.brilavel.smartknorns.database.model.LinkageDetailModel;

import java.util.List;

import net.tsz.afinal.FinalDb;

public class LinkageDetailDao {

	/**
	 * Every detail row matching the where clause (e.g. "linkageId='3'"); empty when none.
	 */
	public static List<LinkageDetailModel> getLinkageBySearch(Context context, String where) {
		FinalDb finalDb = FinalDb.create(context, false);
		// The list is returned as FinalDb gives it, with no filtering or ordering applied.
		return finalDb.findAllByWhere(LinkageDetailModel.class, where);
	}

	public static void saveLinkage(Context context, LinkageDetailModel linkageDetailModel) {
		FinalDb finalDb = FinalDb.create(context, false);
		// Save inserts a new row each call, so saving the same model twice stores two rows.
		finalDb.save(linkageDetailModel);
	}

	public static void updateLinkage(Context context, LinkageDetailModel linkageDetailModel) {
		FinalDb finalDb = FinalDb.create(context, false);
		finalDb.update(linkageDetailModel);
	}

	public static void deleteLinkageDetail(Context context, String where) {
		FinalDb finalDb = FinalDb.create(context, false);
		// Removes every row the clause matches, for example all details of one linkage at once.
		finalDb.deleteByWhere(LinkageDetailModel.class, where);
	}
}
