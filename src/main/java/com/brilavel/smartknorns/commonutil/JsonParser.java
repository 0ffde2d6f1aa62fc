/*
 * Joins the first candidate w of each entry in a dictation result's ws array; for example, two
 * entries with w "a" and "b" give "ab".
 */
package com.brilavel.smartknorns.commonutil;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 解析讯飞听写结果：结果JSON的ws为词的列表，每个词的cw为候选词，取第一个候选的w连成文字。
 */
public class JsonParser {

	public static String parseIatResult(String json) {
		StringBuffer ret = new StringBuffer();
		try {
			JSONArray words = new JSONObject(json).getJSONArray("ws");
			for (int i = 0; i < words.length(); i++) {
				JSONArray items = words.getJSONObject(i).getJSONArray("cw");
				ret.append(items.getJSONObject(0).getString("w"));
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
		return ret.toString();
	}
}
