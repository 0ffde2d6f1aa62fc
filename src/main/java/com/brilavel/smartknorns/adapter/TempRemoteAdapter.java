/*
 * Lists remote controls, each row showing a name and a hidden id taken from the map at that
 * position. Rows are recycled through convertView, and both texts are rewritten on every bind.
 */
package com.brilavel.smartknorns.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tianmeng.smartplugcronus.R;

import java.util.HashMap;
import java.util.List;

/**
 * 温度页（HumitureTempActivity）的空调遥控器：遥控器名("temp_item")，id("controlId")放在隐藏的controlId里供点击时读取。
 */
public class TempRemoteAdapter extends BaseAdapter {

	private final Context context;
	private final List<HashMap<String, Object>> list;

	public TempRemoteAdapter(Context context, List<HashMap<String, Object>> list) {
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

	/**
	 * Both values go through string concatenation, so the id is stored as text and must be parsed
	 * back by whoever reads it from the row.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.temp_remote_item, parent, false);
		}
		((TextView) convertView.findViewById(R.id.temp_item)).setText("" + list.get(position).get("temp_item"));
		((TextView) convertView.findViewById(R.id.controlId)).setText("" + list.get(position).get("controlId"));
		return convertView;
	}
}
