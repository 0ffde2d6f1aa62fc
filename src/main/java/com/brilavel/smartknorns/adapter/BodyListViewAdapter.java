/*
 * Lists history entries, one time string per row.
 */
package com.brilavel.smartknorns.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.tianmeng.smartplugcronus.R;

import java.util.List;

/**
 * 人体感应历史记录（BodyInductionActivity）：云端 rt_new_ack 里的每条记录为感应到有人的时间
 */
public class BodyListViewAdapter extends BaseAdapter {

	private final Context context;
	private final List<String> list;

	public BodyListViewAdapter(Context context, List<String> list) {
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
	 * Every row shows the same fixed state text; only the time comes from the list.
	 */
	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.sensor_list_item, parent, false);
		}
		((TextView) convertView.findViewById(R.id.sensor_item_time)).setText(list.get(position));
		((TextView) convertView.findViewById(R.id.sensor_item_state)).setText(R.string.body_passed);
		return convertView;
	}
}
