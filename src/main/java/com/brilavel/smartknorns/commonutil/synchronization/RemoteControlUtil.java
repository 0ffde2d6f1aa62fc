/*
 * Serializes every stored remote control, with its learned codes, key rows and optional shortcut,
 * into one upload request. On download it wipes the local remote data and rebuilds it from the
 * server's array. upload and download use the same nested shape, so an array built by one can be
 * read back by the other.
 */
package com.brilavel.smartknorns.commonutil.synchronization;

import android.content.Context;

import com.brilavel.smartknorns.database.dao.MasterRemoteControlPannelDao;
import com.brilavel.smartknorns.database.dao.ShortcutDao;
import com.brilavel.smartknorns.database.model.MasterRemoteControlPannelModel;
import com.brilavel.smartknorns.database.model.RemoteControlCodeModel;
import com.brilavel.smartknorns.database.model.RemoteControlModel;
import com.brilavel.smartknorns.database.model.ShortCutModel;

import net.tsz.afinal.FinalDb;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 遥控器的云端备份(设置里的上传/下载，见BackupUtil)：upload 做uploadRemoteControl请求，每个遥控器是它的各字段
 * 加上学到的码("codes")、按键行("keys")和主界面快捷方式("shortcut"，有时)；
 * sendDownload 做downloadRemoteControl请求；download 用回复的datalist(同样的遥控器数组)换掉本机
 * 的遥控器。遥控器和按键行保留原id：学到的码、按键行、快捷方式和场景步骤都指向它们。
 */
public class RemoteControlUtil extends BackupUtil {

	public RemoteControlUtil() {
		super("RemoteControl");
	}

	/**
	 * For each remote, its fields come from Gson, its codes are matched by remoteControlId, its
	 * key rows are looked up by the remote's id, and a shortcut is added only when one exists. A
	 * JSONException stops the loop, and the remotes collected so far are still sent.
	 */
	public String upload(Context context, String userid) {
		FinalDb db = FinalDb.create(context);
		JSONArray remotes = new JSONArray();
		try {
			for (RemoteControlModel model : db.findAll(RemoteControlModel.class)) {
				JSONObject remote = new JSONObject(gson.toJson(model));
				remote.put("codes", new JSONArray(gson.toJson(db.findAllByWhere(RemoteControlCodeModel.class,
						"remoteControlId=" + model.getId()))));
				remote.put("keys", new JSONArray(gson.toJson(MasterRemoteControlPannelDao.getMasterRemoteControlPannelByCpid(context,
						model.getId()))));
				ShortCutModel shortCutModel = ShortcutDao.getShortCutModelByControlId(context, model.getId());
				if (shortCutModel != null) {
					remote.put("shortcut", new JSONObject(gson.toJson(shortCutModel)));
				}
				remotes.put(remote);
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return uploadRequest(context, userid, remotes);
	}

	public void download(Context context, String jsonArrayString) {
		FinalDb db = FinalDb.create(context);
		try {
			// The reply is parsed before anything is deleted, so a reply that is not a JSON array
			// leaves the local data untouched.
			JSONArray remotes = new JSONArray(jsonArrayString);
			db.deleteAll(RemoteControlModel.class);
			db.deleteAll(RemoteControlCodeModel.class);
			db.deleteAll(MasterRemoteControlPannelModel.class);
			// Only shortcuts whose type ends in "ontrol" are removed; other kinds of shortcut
			// stay.
			db.deleteByWhere(ShortCutModel.class, "shortcutType like '%ontrol'");
			for (int i = 0; i < remotes.length(); i++) {
				JSONObject remote = remotes.getJSONObject(i);
				// saveWithId keeps the server's id, which the codes, key rows and shortcuts refer
				// to.
				db.saveWithId(gson.fromJson(remote.toString(), RemoteControlModel.class));
				JSONArray codes = remote.optJSONArray("codes");
				for (int j = 0; codes != null && j < codes.length(); j++) {
					// Codes use save, not saveWithId, so the database gives them ids.
					db.save(gson.fromJson(codes.get(j).toString(), RemoteControlCodeModel.class));
				}
				JSONArray keys = remote.optJSONArray("keys");
				for (int j = 0; keys != null && j < keys.length(); j++) {
					db.saveWithId(gson.fromJson(keys.get(j).toString(), MasterRemoteControlPannelModel.class));
				}
				if (remote.has("shortcut")) {
					ShortCutModel shortCutModel = gson.fromJson(remote.getString("shortcut"), ShortCutModel.class);
					// orderNo is set to ShortcutDao.getShortcutCount at that moment, read afresh
					// for each shortcut restored.
					shortCutModel.setOrderNo(ShortcutDao.getShortcutCount(context));
					db.save(shortCutModel);
				}
			}
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}
}
