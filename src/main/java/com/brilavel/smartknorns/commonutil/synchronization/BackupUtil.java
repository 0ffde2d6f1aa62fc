/*
 * Builds the JSON requests for cloud backup. Subclasses supply the entry array and a name that is
 * appended to the method, e.g. "RemoteControl" gives "uploadRemoteControl" and
 * "downloadRemoteControl".
 */
package com.brilavel.smartknorns.commonutil.synchronization;

import android.content.Context;

import com.brilavel.smartknorns.commonutil.LogUtil;
import com.google.gson.Gson;

import org.json.JSONArray;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * 设置里的云端备份(MINA SSL)的请求：上传为 upload+name，data为{"userid","data":[条目…]}的字符串；
 * 下载为 download+name，data为{"userid"}。
 */
public abstract class BackupUtil {

	/**
	 * Shared with subclasses to turn database models into JSON and back.
	 */
	final Gson gson = new Gson();
	private final String name;

	BackupUtil(String name) {
		this.name = name;
	}

	String uploadRequest(Context context, String userid, JSONArray items) {
		JSONObject jObject = new JSONObject();
		try {
			JSONObject data = new JSONObject();
			// The concatenation turns a null userid into the text "null".
			data.put("userid", "" + userid);
			data.put("data", items);
			jObject.put("method", "upload" + name);
			// data is put in as a string, so the server receives the inner object as escaped JSON
			// text.
			jObject.put("data", data.toString());
		} catch (JSONException e) {
			e.printStackTrace();
		}
		LogUtil.logMsg(context, "updatata======" + jObject.toString());
		return jObject.toString();
	}

	public String sendDownload(String userid) {
		JSONObject jsonObject = new JSONObject();
		try {
			JSONObject userInfo = new JSONObject();
			userInfo.put("userid", userid);
			jsonObject.put("method", "download" + name);
			jsonObject.put("data", userInfo);
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return jsonObject.toString();
	}
}
