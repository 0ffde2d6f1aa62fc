/*
 * Adapts a list of action maps for the scene-action picker. Each row gets an image from the type
 * index, a title, an optional device name and an optional online/offline label.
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
 * 场景可插入的动作（AddSceneDeviceListActivity）：每行动作类型 type 的图标和标题 title，
 * 插座行另有在线状态 status（online/offline）
 */
public class AddSceneBehindListAdapter extends BaseAdapter {

	/** 动作类型 1-17 的图标，15 与 14 同图 */
	private static final int[] TYPE_IMAGES = {R.drawable.addscene_type1, R.drawable.addscene_type1,
			R.drawable.addscene_type2, R.drawable.addscene_type3, R.drawable.addscene_type4,
			R.drawable.addscene_type5, R.drawable.addscene_type6, R.drawable.addscene_type7,
			R.drawable.addscene_type8, R.drawable.addscene_type9, R.drawable.addscene_type10,
			R.drawable.addscene_type11, R.drawable.addscene_type12, R.drawable.addscene_type13,
			R.drawable.addscene_type14, R.drawable.addscene_type14, R.drawable.addscene_type16,
			R.drawable.addscene_type17};

	/**
	 * TYPE_IMAGES is indexed directly by type, so index 0 also shows the type1 image, and the
	 * array covers types 0 through 17.
	 */
	private final Context context;
	private final List<Map<String, Object>> list;

	public AddSceneBehindListAdapter(Context context, List<Map<String, Object>> list) {
		this.context = context;
		this.list = list;
	}

	/**
	 * 动作类型的图标
	 */
	public static int getTypeImage(int type) {
		// Any type outside 0–17 throws ArrayIndexOutOfBoundsException, so callers must pass only
		// types the table covers.
		return TYPE_IMAGES[type];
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
			convertView = LayoutInflater.from(context).inflate(R.layout.scene_data_item, parent, false);
		}
		Map<String, Object> map = list.get(position);
		// A row without a type falls back to the type1 image. A present type must be an Integer,
		// or the cast fails.
		Object type = map.get("type");
		((ImageView) convertView.findViewById(R.id.scene_data_img)).setImageResource(
				type == null ? R.drawable.addscene_type1 : getTypeImage((Integer) type));
		((TextView) convertView.findViewById(R.id.scene_data_title)).setText("" + map.get("title"));
		((TextView) convertView.findViewById(R.id.scene_data_detail)).setText(
				map.get("devicename") == null ? "" : "" + map.get("devicename"));
		// Any status other than exactly "online" or "offline", including a missing one, leaves the
		// label blank. Setting it every time also clears text left on a recycled row.
		String status = "";
		if ("online".equals(map.get("status"))) {
			status = context.getResources().getString(R.string.online);
		} else if ("offline".equals(map.get("status"))) {
			status = context.getResources().getString(R.string.offline);
		}
		((TextView) convertView.findViewById(R.id.scene_data_status)).setText(status);
		return convertView;
	}
}
