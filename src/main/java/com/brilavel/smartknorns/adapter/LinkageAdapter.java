/*
 * Supplies a list view with one row per map in the caller's list. getView inflates
 * linkage_list_item only when no recycled row is passed in, then fills the icon, title and
 * optional detail from the map at that position. The list is stored by reference, so the caller
 * edits it and then calls notifyDataSetChanged to redraw.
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
 * 触发条件列表（SceneLinkageListActivity）：每行图标 img、标题 title，当前条件的 linkageDetail 非空时显示在标题下
 */
public class LinkageAdapter extends BaseAdapter {

	private final Context context;
	private final List<HashMap<String, Object>> list;

	public LinkageAdapter(Context context, List<HashMap<String, Object>> list) {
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
			convertView = LayoutInflater.from(context).inflate(R.layout.linkage_list_item, parent, false);
		}
		// The "img" value must be an Integer resource id, because the unboxing cast below throws
		// on any other type.
		HashMap<String, Object> map = list.get(position);
		((ImageView) convertView.findViewById(R.id.linkage_item_img)).setImageResource((Integer) map.get("img"));
		((TextView) convertView.findViewById(R.id.linkage_item_title)).setText("" + map.get("title"));
		TextView detail = (TextView) convertView.findViewById(R.id.linkage_item_detail);
		Object linkageDetail = map.get("linkageDetail");
		// Null and an empty value both become "", and the next line turns that into GONE.
		// Visibility is set on every bind because a recycled row may still show the previous row's
		// detail.
		detail.setText(linkageDetail == null ? "" : "" + linkageDetail);
		detail.setVisibility(detail.getText().length() == 0 ? View.GONE : View.VISIBLE);
		return convertView;
	}
}
