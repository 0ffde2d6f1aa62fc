/*
 * Shows door-sensor history, one String record per row. getView inflates mc_list_item only when no
 * row is recycled, then splits the record at "&" into a time and a state. The caller owns the list
 * and must notify the adapter after changing it.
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
 * 门磁历史记录（McHistoryActivity）：云端 mc_ack 里的每条记录为 "<时间>&<状态>"，状态含 on 为打开，否则为关闭
 */
public class McListViewAdapter extends BaseAdapter {

	private final Context context;
	private final List<String> list;

	public McListViewAdapter(Context context, List<String> list) {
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
			convertView = LayoutInflater.from(context).inflate(R.layout.mc_list_item, parent, false);
		}
		String record = list.get(position);
		// For "10:30&on", parts is ["10:30","on"] and the row reads open. "10:30&off" reads close.
		// A record with no "&" also reads close, and the whole record becomes the time.
		String[] parts = record.split("&");
		((TextView) convertView.findViewById(R.id.mc_item_time)).setText(parts[0]);
		((TextView) convertView.findViewById(R.id.mc_item_state)).setText(context.getResources().getString(
				parts.length > 1 && parts[1].contains("on") ? R.string.open : R.string.close));
		return convertView;
	}
}
