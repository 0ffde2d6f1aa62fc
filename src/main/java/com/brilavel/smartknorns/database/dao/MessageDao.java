/*
 * Stores, deletes by id and lists MessageModel rows through FinalDb, creating a FinalDb from the
 * given Context in each method.
 */
package com.brilavel.smartknorns.database.dao;

import android.content.Context;

import com.brilavel.smartknorns.database.model.MessageModel;

import java.util.List;

import net.tsz.afinal.FinalDb;

public class MessageDao {

	public static void saveMsg(Context context, MessageModel msgModel) {
		FinalDb finalDb = FinalDb.create(context, false);
		finalDb.save(msgModel);
	}

	public static void deleteMsg(Context context, int id) {
		FinalDb finalDb = FinalDb.create(context, false);
		finalDb.deleteById(MessageModel.class, id);
	}

	public static List<MessageModel> getAllMsg(Context context) {
		FinalDb finalDb = FinalDb.create(context, false);
		// The order clause sorts by msgDate, largest value first.
		return finalDb.findAll(MessageModel.class, "msgDate desc");
	}
}
