/*
 * Calls the air monitor's HTTP API through NetUtil.getContent and turns each JSON object into a
 * HashMap of its top-level keys. The list endpoints go through list, which expects a JSON array;
 * the sensor endpoint expects a single object. Any network or parse error is logged and gives
 * null, so callers must check for null before they read the result.
 */
package com.brilavel.smartknorns.commonutil;

import org.json.JSONArray;
import org.json.JSONObject;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;

/**
 * iKair空气监测仪的开放接口(http，access_token为用户在iKair授权页得到的令牌)：
 * 用户的监测仪列表、某台的实时状态(s为"在线"/"离线")、某台某个传感器的读数(value)
 * 传感器：1温度 2光照 3湿度 4噪音 5PM2.5 7甲醛 8生活污染 9装修污染
 * 请求失败时返回null
 */
public class IkairUtil {

	private static final String API = "http://api.ikair.example:8181/v1/";

	/**
	 * 用户的监测仪：每项device_id、title
	 */
	public static List<Map<String, Object>> getIkairList(String token, String clientId) {
		return list(API + "devices?access_token=" + token + "&client_id=" + clientId);
	}

	/**
	 * 一台监测仪的实时状态：一项，device_id、s
	 */
	public static List<Map<String, Object>> getIkairInstantList(String deviceId, String token, String clientId) {
		return list(API + "instant?device_id=" + deviceId + "&access_token=" + token + "&client_id=" + clientId);
	}

	/**
	 * 一个传感器的读数：sensor、value
	 */
	public static Map<String, Object> getIkairSensor(String token, String appKey, String deviceId, String sensor) {
		try {
			return map(new JSONObject(NetUtil.getContent(API + "sensor?device_id=" + deviceId + "&sensor=" + sensor
					+ "&access_token=" + token + "&app_key=" + appKey)));
		} catch (Exception e) {
			LogUtil.logMsg(null, "ikair sensor " + sensor + ": " + e);
			return null;
		}
	}

	private static List<Map<String, Object>> list(String url) {
		try {
			JSONArray ja = new JSONArray(NetUtil.getContent(url));
			List<Map<String, Object>> list = new ArrayList<Map<String, Object>>();
			for (int i = 0; i < ja.length(); i++) {
				list.add(map(ja.getJSONObject(i)));
			}
			return list;
		} catch (Exception e) {
			// The token value is masked before logging, so "access_token=abc&client_id=1" is
			// logged as "access_token=***&client_id=1".
			LogUtil.logMsg(null, "ikair " + url.replaceAll("access_token=[^&]*", "access_token=***") + ": " + e);
			return null;
		}
	}

	/**
	 * Values keep their org.json types (strings, numbers, or nested JSONObject and JSONArray);
	 * only the top level becomes a Map.
	 */
	private static Map<String, Object> map(JSONObject jo) throws Exception {
		Map<String, Object> map = new HashMap<String, Object>();
		for (Iterator<String> keys = jo.keys(); keys.hasNext();) {
			String key = keys.next();
			map.put(key, jo.get(key));
		}
		return map;
	}
}
