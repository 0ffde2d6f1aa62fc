/*
 * Binds each message map to a message_list_item row with title, content, time and web link. Views
 * are recycled through convertView, and each field is written on every bind. The list belongs to
 * the caller, who must call notifyDataSetChanged after editing it.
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
import java.util.Map;

/**
 * 系统消息列表：每行标题、内容、时间，链接放在隐藏的weburl里供点击时读取
 */
public class MessageListAdapter extends BaseAdapter {

	private final Context context;
	private final List<Map<String, String>> list;

	public MessageListAdapter(Context context, List<Map<String, String>> list) {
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
			convertView = LayoutInflater.from(context).inflate(R.layout.message_list_item, parent, false);
		}
		Map<String, String> map = list.get(position);
		setText(convertView, R.id.msgtitle, map.get("messagetitle"));
		setText(convertView, R.id.msgcontent, map.get("messagecontent"));
		setText(convertView, R.id.msgtime, map.get("msgtime"));
		// The link is written into the row like the visible fields, so a click handler can read it
		// back from the row view instead of from the list.
		setText(convertView, R.id.weburl, map.get("weburl"));
		return convertView;
	}

	/**
	 * Null becomes "", so a recycled row never keeps the previous message's text when a key is
	 * missing.
	 */
	private void setText(View row, int id, String text) {
		((TextView) row.findViewById(id)).setText(text == null ? "" : text);
	}
}
