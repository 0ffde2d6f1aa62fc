/*
 * Shows one phone number per row, with a label chosen by the row's type. Long presses are handled
 * outside this adapter.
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
 * 账号授权列表：每行一个手机号telephone，type "1"是我授权的用户，"2"是授权给我的用户（长按由AuthListActivity处理）
 */
public class AuthListAdapter extends BaseAdapter {

	private final Context context;
	private final List<Map<String, Object>> list;

	public AuthListAdapter(Context context, List<Map<String, Object>> list) {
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
			convertView = LayoutInflater.from(context).inflate(R.layout.auth_list_item, parent, false);
		}
		// Only the String "1" selects the "mine" label; any other value, including a missing or
		// non-String type, shows the other label.
		Map<String, Object> map = list.get(position);
		((TextView) convertView.findViewById(R.id.auth_list_phone)).setText("" + map.get("telephone"));
		((TextView) convertView.findViewById(R.id.auth_list_type)).setText(
				"1".equals(map.get("type")) ? R.string.auth_type_mine : R.string.auth_type_oppo);
		return convertView;
	}
}
