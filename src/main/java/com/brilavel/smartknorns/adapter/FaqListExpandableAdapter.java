/*
 * Backs an expandable FAQ list. groupList holds the question texts, and itemList holds one list of
 * answer maps per question at the same index.
 */
package com.brilavel.smartknorns.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseExpandableListAdapter;
import android.widget.TextView;

import java.util.List;
import java.util.Map;

/**
 * 常见问题：每组一个问题，组下是答案("faq_item")
 */
public class FaqListExpandableAdapter extends BaseExpandableListAdapter {

	private final Context context;
	private final List<String> groupList;
	private final List<List<Map<String, Object>>> itemList;

	public FaqListExpandableAdapter(Context context, List<String> groupList, List<List<Map<String, Object>>> itemList) {
		this.context = context;
		this.groupList = groupList;
		this.itemList = itemList;
	}

	@Override
	public int getGroupCount() {
		return groupList.size();
	}

	/**
	 * itemList must have an entry for every group index, or opening that group throws.
	 */
	@Override
	public int getChildrenCount(int groupPosition) {
		return itemList.get(groupPosition).size();
	}

	@Override
	public Object getGroup(int groupPosition) {
		return groupList.get(groupPosition);
	}

	@Override
	public Object getChild(int groupPosition, int childPosition) {
		return itemList.get(groupPosition).get(childPosition);
	}

	@Override
	public long getGroupId(int groupPosition) {
		return groupPosition;
	}

	@Override
	public long getChildId(int groupPosition, int childPosition) {
		return childPosition;
	}

	/**
	 * The ids are plain positions, so they stay stable only while the lists are not reordered.
	 */
	@Override
	public boolean hasStableIds() {
		return true;
	}

	@Override
	public View getGroupView(int groupPosition, boolean isExpanded, View convertView, ViewGroup parent) {
		return text(convertView, parent, android.R.layout.simple_expandable_list_item_1, groupList.get(groupPosition));
	}

	@Override
	public View getChildView(int groupPosition, int childPosition, boolean isLastChild, View convertView, ViewGroup parent) {
		return text(convertView, parent, android.R.layout.simple_list_item_1, "" + itemList.get(groupPosition).get(childPosition).get("faq_item"));
	}

	/**
	 * Answers are shown for reading only, and tapping a child does nothing.
	 */
	@Override
	public boolean isChildSelectable(int groupPosition, int childPosition) {
		return false;
	}

	/**
	 * Groups and children both use framework layouts that contain android.R.id.text1, so one
	 * helper fills either. It inflates only when there is no view to reuse.
	 */
	private View text(View convertView, ViewGroup parent, int layout, String text) {
		if (convertView == null) {
			convertView = LayoutInflater.from(context).inflate(layout, parent, false);
		}
		((TextView) convertView.findViewById(android.R.id.text1)).setText(text);
		return convertView;
	}
}
