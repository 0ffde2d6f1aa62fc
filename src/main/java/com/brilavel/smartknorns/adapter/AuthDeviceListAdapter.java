/*
 * Lists shared phone numbers for a device. Each row's delete button asks for confirmation and then
 * calls deleteAuth on the owning activity, which is why the constructor takes that activity type
 * rather than a plain Context.
 */
package com.brilavel.smartknorns.adapter;

import android.content.DialogInterface;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.TextView;

import com.brilavel.smartknorns.activity.AuthDeviceListActivity;
import com.brilavel.smartknorns.commonutil.AlertUtil;
import com.tianmeng.smartplugcronus.R;

import java.util.List;
import java.util.Map;

/**
 * 设备分享列表：每行一个被授权的手机号 telephone，点"删除"确认后由 AuthDeviceListActivity.deleteAuth 取消授权
 */
public class AuthDeviceListAdapter extends BaseAdapter {

	private final AuthDeviceListActivity context;
	private final List<Map<String, Object>> list;

	public AuthDeviceListAdapter(AuthDeviceListActivity context, List<Map<String, Object>> list) {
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
			convertView = LayoutInflater.from(context).inflate(R.layout.auth_dev_list_item, parent, false);
		}
		// Captured as a final local so the click listener removes this row's number. A missing
		// value shows as the text "null".
		final String telephone = "" + list.get(position).get("telephone");
		((TextView) convertView.findViewById(R.id.auth_item_phone)).setText(telephone);
		// The listener is set again on every getView call, so a recycled row never keeps the
		// number of the row it showed before.
		convertView.findViewById(R.id.auth_item_delete).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				AlertUtil.showDialog(context, context.getResources().getString(R.string.title_alert),
						context.getResources().getString(R.string.auth_delete_confirm, telephone),
						new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog, int which) {
								context.deleteAuth(telephone);
							}
						});
			}
		});
		return convertView;
	}
}
