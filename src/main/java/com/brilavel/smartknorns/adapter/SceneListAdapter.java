/*
 * Backs the scene list, one map per scene. getView inflates scene_list_item when no recycled row
 * is passed in, then shows the scene image, titles and the optional trigger icon, and writes the
 * hidden id and type. remove and insert change the shared ArrayList in place and redraw, so a
 * drag-and-drop move is a remove at the old index followed by an insert at the new one. The list
 * is the caller's, and those edits are visible to it.
 */
package com.brilavel.smartknorns.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilavel.smartknorns.fragment.HomeSceneFragment;
import com.tianmeng.smartplugcronus.R;

import java.util.ArrayList;
import java.util.HashMap;

/**
 * 场景列表（HomeSceneFragment）：每行场景图片 item_image、名称 scene_title，触发条件的图标 linkage_img 和
 * 名称 linkage_title（联动停用 isDo 为 notDo 时图标变淡）；scene_id、dotype 放在隐藏的 TextView 里供点击时读取。
 * 拖动排序时 DragSortListView 的放下回调用 getItem/remove/insert 调整顺序
 */
public class SceneListAdapter extends BaseAdapter {

	private final Context context;
	private final ArrayList<HashMap<String, Object>> list;

	public SceneListAdapter(Context context, ArrayList<HashMap<String, Object>> list, HomeSceneFragment fragment) {
		this.context = context;
		this.list = list;
	}

	@Override
	public int getCount() {
		return list.size();
	}

	/**
	 * Returns the typed map, so a drop handler can take the item and insert it again without a
	 * cast.
	 */
	@Override
	public HashMap<String, Object> getItem(int position) {
		return list.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	/**
	 * Removing shifts later items down one index. The item must be read with getItem before this
	 * call, or it is lost.
	 */
	public void remove(int position) {
		list.remove(position);
		notifyDataSetChanged();
	}

	/**
	 * position may equal the current size, which appends. A larger index throws
	 * IndexOutOfBoundsException from ArrayList.add.
	 */
	public void insert(HashMap<String, Object> item, int position) {
		list.add(position, item);
		notifyDataSetChanged();
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(R.layout.scene_list_item, parent, false);
		}
		HashMap<String, Object> map = list.get(position);
		((ImageView) convertView.findViewById(R.id.scene_item_image)).setImageResource((Integer) map.get("item_image"));
		ImageView linkageImg = (ImageView) convertView.findViewById(R.id.linkage_img);
		Object img = map.get("linkage_img");
		// Visibility is set on every bind because rows are recycled. A row without "linkage_img"
		// hides the icon instead of showing the previous scene's icon.
		linkageImg.setVisibility(img == null ? View.GONE : View.VISIBLE);
		if (img != null) {
			linkageImg.setImageResource((Integer) img);
			// Alpha is reset to 1 for active links. Otherwise a recycled row that once showed a
			// "notDo" scene would stay faded at 0.4.
			linkageImg.setAlpha("notDo".equals(map.get("isDo")) ? 0.4f : 1f);
		}
		((TextView) convertView.findViewById(R.id.scene_item_title)).setText("" + map.get("scene_title"));
		((TextView) convertView.findViewById(R.id.linkage_title)).setText("" + map.get("linkage_title"));
		((TextView) convertView.findViewById(R.id.scene_id)).setText("" + map.get("scene_id"));
		((TextView) convertView.findViewById(R.id.dotype)).setText("" + map.get("dotype"));
		return convertView;
	}
}
