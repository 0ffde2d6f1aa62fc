/*
 * Binds each action map to a scene_data_item row with icon, title, detail and status. Recycled
 * rows come in through convertView, and all four views are rewritten on every bind so no old
 * values remain. Different screens pass their own lists, which they own and must notify after
 * changing.
 */
package com.brilavel.smartknorns.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tianmeng.smartplugcronus.R;

import java.util.HashMap;
import java.util.List;

/**
 * 场景动作列表（SceneDetailActivity、AddSceneActivity，PlcMainActivity 的设备列表也用它）：
 * 每行图标 img、标题 title、动作 detail，右边是执行结果或在线状态 dostatus
 */
public class SceneDataAdapter extends BaseAdapter {

	private final Context context;
	private final List<HashMap<String, Object>> list;

	public SceneDataAdapter(Context context, List<HashMap<String, Object>> list) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	@Override
	public Object getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.scene_data_item, parent, false);
		}
		HashMap<String, Object> map = list.get(position);
		((ImageView) convertView.findViewById(R.id.scene_data_img)).setImageResource((Integer) map.get("img"));
		setText(convertView, R.id.scene_data_title, map.get("title"));
		setText(convertView, R.id.scene_data_detail, map.get("detail"));
		setText(convertView, R.id.scene_data_status, map.get("dostatus"));
		return convertView;
	}

	/**
	 * Accepts any value type and writes "" for null, so status values of any type can be shown and
	 * a missing key clears the view.
	 */
	private void setText(View row, int id, Object text) {
		((TextView) row.findViewById(id)).setText(text == null ? "" : "" + text);
	}
}
