/*
 * Lists remote controls, inflating remotecontrol_list_item only when no recycled row is supplied.
 * Each bind sets the icon, name and owning device from the map at that position. The caller keeps
 * the list and must notify the adapter after changing it.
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

import java.util.List;
import java.util.Map;

/**
 * 遥控器列表的行：图标("image"，图片资源)、遥控器名("text")和所在插座("deviceName")。
 */
public class RemoteControlAdapter extends BaseAdapter {

	private final Context context;
	private final List<Map<String, Object>> list;

	public RemoteControlAdapter(Context context, List<Map<String, Object>> list) {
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
			convertView = LayoutInflater.from(context).inflate(R.layout.remotecontrol_list_item, parent, false);
		}
		// "image" must hold an Integer resource id. "text" and "deviceName" go through string
		// concatenation, so any value type is shown through its toString.
		Map<String, Object> map = list.get(position);
		((ImageView) convertView.findViewById(R.id.remotecontrol_item_image)).setImageResource((Integer) map.get("image"));
		((TextView) convertView.findViewById(R.id.remotecontrol_item_text)).setText("" + map.get("text"));
		((TextView) convertView.findViewById(R.id.remotecontrol_item_device)).setText("" + map.get("deviceName"));
		return convertView;
	}
}
