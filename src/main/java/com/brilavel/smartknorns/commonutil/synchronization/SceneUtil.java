/*
 * Backs up scenes the same way RemoteControlUtil backs up remotes. upload nests each scene's steps
 * and the key records its steps point at; download clears the three scene tables and restores them
 * with their ids. It also stores a Base64 profile picture sent by the cloud in the app's files
 * directory.
 */
package com.brilavel.smartknorns.commonutil.synchronization;

import android.content.Context;

import com.brilavel.smartknorns.commonutil.Base64Util;
import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.database.model.SceneDetailModel;
import com.brilavel.smartknorns.database.model.SceneModel;
import com.brilavel.smartknorns.database.model.SceneRecordModel;

import java.io.File;
import java.io.FileOutputStream;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 云端同步的图片和场景数据。
 * 场景的云端备份(设置里的上传/下载，见BackupUtil)：upload 做uploadScene请求，
 * 每个场景是它的各字段加上步骤("details")和步骤里录下的遥控按键("records"，recordIdx所指)；
 * sendDownload 做downloadScene请求；download 用回复的datalist(同样的场景数组)换掉本机的场景。
 * 场景、步骤和按键记录保留原id：联动、语音指令和步骤的recordIdx都指向它们。
 */
public class SceneUtil extends BackupUtil {

	public SceneUtil() {
		super("Scene");
	}

	/**
	 * 保存云端下发的头像：imageData为Base64的图片，imageType为扩展名；
	 * 文件路径记在userface/faceimage
	 */
	public static void saveImage(Context context, String imageData, String imageType) throws Exception {
		// The name is fixed per extension, so a new picture of the same type overwrites the old
		// file.
		File file = new File(context.getFilesDir(), "userface." + imageType);
		FileOutputStream out = new FileOutputStream(file);
		try {
			out.write(Base64Util.decode(imageData));
		} finally {
			// The stream is closed even when decoding or writing throws, and the path is recorded
			// only after a write that succeeds.
			out.close();
		}
		LocalInfoUtil.saveValue(context, "userface", "faceimage", file.getPath());
	}

	public String upload(Context context, String userid) {
		FinalDb db = FinalDb.create(context);
		JSONArray scenes = new JSONArray();
		try {
			for (SceneModel model : db.findAll(SceneModel.class)) {
				JSONObject scene = new JSONObject(gson.toJson(model));
				List<SceneDetailModel> details = db.findAllByWhere(SceneDetailModel.class, "sceneId=" + model.getId());
				JSONArray records = new JSONArray();
				for (SceneDetailModel detail : details) {
					// recordIdx holds comma-separated record ids: "3,5" looks up records 3 and 5.
					// Pieces that are not all digits, such as "null" from a missing index, are
					// skipped, as are ids that have no record.
					for (String idx : String.valueOf(detail.getRecordIdx()).split(",")) {
						SceneRecordModel record = idx.matches("\\d+") ? db.findById(Integer.parseInt(idx), SceneRecordModel.class) : null;
						if (record != null) {
							// A record shared by several steps is added once for each step that
							// refers to it.
							records.put(new JSONObject(gson.toJson(record)));
						}
					}
				}
				scene.put("details", new JSONArray(gson.toJson(details)));
				scene.put("records", records);
				scenes.put(scene);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return uploadRequest(context, userid, scenes);
	}

	public void download(Context context, String jsonArrayString) {
		FinalDb db = FinalDb.create(context);
		try {
			// The reply is parsed before the delete, so an unparseable reply keeps the local
			// scenes.
			JSONArray scenes = new JSONArray(jsonArrayString);
			db.deleteAll(SceneModel.class);
			db.deleteAll(SceneDetailModel.class);
			db.deleteAll(SceneRecordModel.class);
			for (int i = 0; i < scenes.length(); i++) {
				JSONObject scene = scenes.getJSONObject(i);
				db.saveWithId(gson.fromJson(scene.toString(), SceneModel.class));
				JSONArray details = scene.optJSONArray("details");
				for (int j = 0; details != null && j < details.length(); j++) {
					db.saveWithId(gson.fromJson(details.get(j).toString(), SceneDetailModel.class));
				}
				JSONArray records = scene.optJSONArray("records");
				for (int j = 0; records != null && j < records.length(); j++) {
					SceneRecordModel record = gson.fromJson(records.get(j).toString(), SceneRecordModel.class);
					// Skips records already restored, since an upload lists a shared record once
					// for each step that uses it.
					if (db.findById(record.getId(), SceneRecordModel.class) == null) {
						db.saveWithId(record);
					}
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
