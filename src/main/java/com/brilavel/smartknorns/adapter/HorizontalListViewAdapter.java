/*
 * Fills a horizontal month strip with two text values per item. Both are shown as they come; a
 * missing value appears as "null".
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
 * 电量页横向的月用电列表：每项上面是用电量 electrict_power_user（度），下面是月份 electrict_power_mother_text
 */
public class HorizontalListViewAdapter extends BaseAdapter {

	private final Context context;
	private final List<HashMap<String, Object>> list;

	public HorizontalListViewAdapter(Context context, List<HashMap<String, Object>> list) {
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
			convertView = LayoutInflater.from(context).inflate(R.layout.electrict_month_item, parent, false);
		}
		// The items must be HashMaps, matching the list's element type.
		HashMap<String, Object> map = list.get(position);
		((TextView) convertView.findViewById(R.id.electrict_power_user)).setText("" + map.get("electrict_power_user"));
		((TextView) convertView.findViewById(R.id.electrict_power_mother_text)).setText("" + map.get("electrict_power_mother_text"));
		return convertView;
	}
}
