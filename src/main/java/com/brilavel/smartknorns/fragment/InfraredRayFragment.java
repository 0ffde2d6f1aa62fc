/*
 * Shows a remote-control list with no rows, and a centred notice takes the list's place.
 */
package com.brilavel.smartknorns.fragment;

import android.content.Context;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.ListView;
import android.widget.TextView;

import com.brilavel.smartknorns.adapter.RemoteControlAdapter;
import com.tianmeng.smartplugcronus.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class InfraredRayFragment extends Fragment
{
	private Context context = null;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		this.context = getActivity();

		View rootview = inflater.inflate(R.layout.remotecontrol_list, container, false);
		ListView listview = (ListView)rootview.findViewById(R.id.devicelist);
		// The notice is built in code, added to the list's parent and set as the empty view. It
		// starts GONE, and ListView makes it visible while the adapter has no rows.
		TextView tv = new TextView(getActivity());
		tv.setLayoutParams(
                new LinearLayout.LayoutParams(
                        LinearLayout.LayoutParams.MATCH_PARENT,
                        LinearLayout.LayoutParams.MATCH_PARENT
                )
        );
		tv.setText("相应的插件会在网站上公布，敬请期待！");
		tv.setGravity(Gravity.CENTER);
		tv.setVisibility(View.GONE);
		((ViewGroup)listview.getParent()).addView(tv);
		listview.setEmptyView(tv);
		RemoteControlAdapter adapter=new RemoteControlAdapter(context, getData());
		listview.setAdapter(adapter);
		return rootview;
	}
	
	/**
	 * Returns a new empty list, so the adapter starts with no data and the notice shows.
	 */
	private List<Map<String, Object>> getData() {	
		List<Map<String, Object>> list= new ArrayList<Map<String,Object>>();
        return list;
    } 
}
