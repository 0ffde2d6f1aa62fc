/*
 * Reads and writes voice command records (SpeechModel) through FinalDb. Each method opens its own
 * handle. Lookups by relationId or speechName build quoted WHERE clauses through escape and return
 * only the first matching row, or null when nothing matches.
 */
package com.brilavel.smartknorns.database.dao;

import android.content.Context;

import com.brilavel.smartknorns.database.model.SpeechModel;

import java.util.List;

import net.tsz.afinal.FinalDb;

public class SpeechDao {
    /**
     * Doubles single quotes so relationId and speechName can be embedded in quoted SQL. A null
     * value becomes the text "null".
     */
    private static String escape(String value) {
        return String.valueOf(value).replace("'", "''");
    }

    /**
     * 查找所有声音指令
     * @param context
     * @return
     */
	public static List<SpeechModel> getAllSpeech(Context context) {
		FinalDb finalDb = FinalDb.create(context, false);
		return finalDb.findAll(SpeechModel.class);
	}

    /**
     * 查找某一声音指令
     * @param context
     * @param id
     * @return
     */
	public static SpeechModel getSpeechById(Context context, int id) {
		FinalDb finalDb = FinalDb.create(context, false);
		return finalDb.findById(id, SpeechModel.class);
	}

    /**
     *保存声音指令
     * @param context
     * @param speechModel
     */
    public static void saveSpeech(Context context, SpeechModel speechModel) {
        FinalDb finalDb = FinalDb.create(context, false);
        finalDb.save(speechModel);
    }

    /**
     *更新声音指令
     * @param context
     * @param speechModel
     */
    public static void updateSpeech(Context context, SpeechModel speechModel) {
        FinalDb finalDb = FinalDb.create(context, false);
        finalDb.update(speechModel);
    }

    /**
     *通过relationId 获得声音指令
     * @param context
     * @param relationId
     */
    public static SpeechModel getSpeechByrelationId(Context context, String relationId) {
    	FinalDb finalDb = FinalDb.create(context, false);
    	List<SpeechModel> smList = finalDb.findAllByWhere(SpeechModel.class, "relationId = '" + escape(relationId) + "'");
    	// When several rows share a relationId, only the first returned row is used.
    	if (smList.size() != 0) {
    		return smList.get(0);
    	}
    	return null;
	}

    /**
     *通过relationId 删除声音指令
     * @param context
     * @param relationId
     */
    public static void deleteSpeechByRelationId(Context context, String relationId) {
    	FinalDb finalDb = FinalDb.create(context, false);
    	List<SpeechModel> dmList = finalDb.findAllByWhere(SpeechModel.class, "relationId = '" + escape(relationId) + "'");
    	if (dmList.size() != 0) {
    	    // Only the first matching row is deleted. Any further rows with the same relationId
    	    // remain.
    	    finalDb.deleteById(SpeechModel.class, dmList.get(0).getId());
    	}
	}
	/**
     *通过声音指令名称 获得声音指令
     * @param context
     * @param speechName
     */
    public static SpeechModel getSpeechBySpeechName(Context context, String speechName) {
    	FinalDb finalDb = FinalDb.create(context, false);
    	List<SpeechModel> smList = finalDb.findAllByWhere(SpeechModel.class, "speechName = '" + escape(speechName) + "'");
    	// Gets the first command whose speechName matches exactly, or null if there is none.
    	if (smList.size() != 0) {
    		return smList.get(0);
    	}
    	return null;
	}
}
