/*
 * Shows gas-sensor history, one String record per row in sensor_list_item. Each record is split at
 * "&" into a time and a level, and the level picks either the normal text or the alarm text.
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
 * 气感历史记录（YgHistoryActivity）：云端 yg_ack 里的每条记录为 "<时间>&<浓度级别>"，级别0为正常
 */
public class YgListViewAdapter extends BaseAdapter {

	private final Context context;
	private final List<String> list;

	public YgListViewAdapter(Context context, List<String> list) {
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
			convertView = LayoutInflater.from(context).inflate(R.layout.sensor_list_item, parent, false);
		}
		// For "08:15&3", parts is ["08:15","3"], so the level is "3" and the row shows yg_alarm
		// formatted with 3.
		String[] parts = list.get(position).split("&");
		// A record with no "&" gets level "0" and reads as normal, and the whole record is shown
		// as the time.
		String level = parts.length > 1 ? parts[1] : "0";
		((TextView) convertView.findViewById(R.id.sensor_item_time)).setText(parts[0]);
		((TextView) convertView.findViewById(R.id.sensor_item_state)).setText("0".equals(level)
				? context.getString(R.string.yg_normal) : context.getString(R.string.yg_alarm, level));
		return convertView;
	}
}
