/*
 * Shows a fixed FAQ as an expandable list. onCreateView builds 27 question strings through
 * getGroupList and 27 one-entry answer lists through getItem and getMap, all from string
 * resources, and hands both to FaqListExpandableAdapter, which pairs them by index. An expand
 * listener collapses the other groups so one answer stays open, and the first group opens on
 * creation. A text link opens a help web page. A shadow overlay can be shown or hidden through two
 * public methods and also hides itself when tapped.
 */
package com.brilavel.smartknorns.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ExpandableListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilavel.smartknorns.activity.MenuActivity;
import com.brilavel.smartknorns.adapter.FaqListExpandableAdapter;
import com.brilavel.smartknorns.base.BaseFragment;
import com.brilavel.smartknorns.commonutil.DataUtil;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.tianmeng.smartplugcronus.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class FAQFragment extends BaseFragment {
	private ExpandableListView faqlist;
	/**
	 * faq_title_layout is made visible in onCreateView; shadowlayer switches between VISIBLE and
	 * GONE through the methods below and its own click handler.
	 */
	private RelativeLayout faq_title_layout,shadowlayer;

	private MenuActivity ma;
	private TextView bbs_text;
	
	/**
	 * shadowlayer is only assigned in onCreateView, so this and hideShadePopWindow need the view
	 * to exist before they are called.
	 */
	public void showShadePopWindow() {
		shadowlayer.setVisibility(View.VISIBLE);
	}
	
	public void hideShadePopWindow() {
		shadowlayer.setVisibility(View.GONE);
	}
	
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		super.onCreateView(inflater, container, savedInstanceState);

		View parent = inflater.inflate(R.layout.faq, container, false);
		
		shadowlayer = (RelativeLayout)parent.findViewById(R.id.shadowlayer);

		faq_title_layout = (RelativeLayout) parent.findViewById(R.id.faq_title_layout);
		
		faq_title_layout.setVisibility(View.VISIBLE);

		
		// Tapping the overlay hides it, the same result as hideShadePopWindow.
		shadowlayer.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View view) {
			view.setVisibility(View.GONE);
				
			}
		});

        faqlist = (ExpandableListView)parent.findViewById(R.id.faqlist);
        bbs_text = (TextView)parent.findViewById(R.id.bbs_text);
        
        
        // getGroupList fills and returns the same list it is given, so the reassignment keeps this
        // instance.
        List<String> groupList=new ArrayList<String>();
        groupList=getGroupList(groupList);
        // The empty list made here is replaced by the new list that getItem builds.
        List<List<Map<String, Object>>> itemList=new ArrayList<List<Map<String,Object>>>();
        itemList=getItem();
        // The adapter pairs groupList.get(i) with itemList.get(i), so both lists must keep the
        // same length and order.
        final FaqListExpandableAdapter flea=new FaqListExpandableAdapter(getActivity(),groupList,itemList);
        faqlist.setOnGroupExpandListener(new ExpandableListView.OnGroupExpandListener() {
			@Override
			public void onGroupExpand(int i) {
				// keep only one group open at a time
				for(int a=0;a<flea.getGroupCount();a++){
					if(a!=i){
						// Inside this callback group i has just expanded, so this check holds and
						// every other group collapses. For example, expanding group 3 while group
						// 0 is open collapses 0 and leaves 3 open.
						if(faqlist.isGroupExpanded(i)){
							faqlist.collapseGroup(a);
						}
					}
				}
			}
		});
        // The empty header is added before setAdapter, because older Android releases only allow
        // addHeaderView before an adapter is set. Headers shift flat list positions but not group
        // indices.
        View v = new View(getActivity());
        faqlist.addHeaderView(v);
        faqlist.setAdapter(flea);
        // Passing null removes the default expand and collapse arrow.
        faqlist.setGroupIndicator(null);
        // Opens the first question at start; no other group is open yet, so the listener has
        // nothing visible to collapse.
        faqlist.expandGroup(0);
        
        bbs_text.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				 // Opens the help site through DataUtil, with the hosting activity as context.
				 DataUtil.openWeb(getActivity(), "http://help.vendor.example");
			}
        });
        return parent;
	}
	
	/**
	 * Builds one child list per question, 27 in all, from answer strings a1 to a27 in order; each
	 * child list holds exactly one map.
	 */
	private List<List<Map<String, Object>>> getItem() {
		List<List<Map<String, Object>>> itemList = new ArrayList<List<Map<String, Object>>>();
		itemList.add(getMap(getResources().getString(R.string.a1)));
		itemList.add(getMap(getResources().getString(R.string.a2)));
		itemList.add(getMap(getResources().getString(R.string.a3)));
		itemList.add(getMap(getResources().getString(R.string.a4)));
		itemList.add(getMap(getResources().getString(R.string.a5)));
		itemList.add(getMap(getResources().getString(R.string.a6)));
		itemList.add(getMap(getResources().getString(R.string.a7)));
		itemList.add(getMap(getResources().getString(R.string.a8)));
		itemList.add(getMap(getResources().getString(R.string.a9)));
		itemList.add(getMap(getResources().getString(R.string.a10)));
		itemList.add(getMap(getResources().getString(R.string.a11)));
		itemList.add(getMap(getResources().getString(R.string.a12)));
		itemList.add(getMap(getResources().getString(R.string.a13)));
		itemList.add(getMap(getResources().getString(R.string.a14)));
		itemList.add(getMap(getResources().getString(R.string.a15)));
		itemList.add(getMap(getResources().getString(R.string.a16)));
		itemList.add(getMap(getResources().getString(R.string.a17)));
		itemList.add(getMap(getResources().getString(R.string.a18)));
		itemList.add(getMap(getResources().getString(R.string.a19)));
		itemList.add(getMap(getResources().getString(R.string.a20)));
		itemList.add(getMap(getResources().getString(R.string.a21)));
		itemList.add(getMap(getResources().getString(R.string.a22)));
		itemList.add(getMap(getResources().getString(R.string.a23)));
		itemList.add(getMap(getResources().getString(R.string.a24)));
		itemList.add(getMap(getResources().getString(R.string.a25)));
		itemList.add(getMap(getResources().getString(R.string.a26)));
		itemList.add(getMap(getResources().getString(R.string.a27)));
		return itemList;
	}
	
	/**
	 * Wraps one answer string as a single-row child list, stored under the key faq_item.
	 */
	private List<Map<String, Object>> getMap(String item){
		List<Map<String, Object>> templist=new ArrayList<Map<String,Object>>();
		Map<String, Object> map=new HashMap<String, Object>();
			map.put("faq_item", item);
			templist.add(map);
		return templist;
	}
	
	
	/**
	 * Appends question strings q1 to q27 in order and returns the same list, so entry i matches
	 * answer a(i+1) from getItem.
	 */
	private List<String> getGroupList(List<String> grouplist){
		grouplist.add(getResources().getString(R.string.q1));
		grouplist.add(getResources().getString(R.string.q2));
		grouplist.add(getResources().getString(R.string.q3));
		grouplist.add(getResources().getString(R.string.q4));
		grouplist.add(getResources().getString(R.string.q5));
		grouplist.add(getResources().getString(R.string.q6));
		grouplist.add(getResources().getString(R.string.q7));
		grouplist.add(getResources().getString(R.string.q8));
		grouplist.add(getResources().getString(R.string.q9));
		grouplist.add(getResources().getString(R.string.q10));
		grouplist.add(getResources().getString(R.string.q11));
		grouplist.add(getResources().getString(R.string.q12));
		grouplist.add(getResources().getString(R.string.q13));
		grouplist.add(getResources().getString(R.string.q14));
		grouplist.add(getResources().getString(R.string.q15));
		grouplist.add(getResources().getString(R.string.q16));
		grouplist.add(getResources().getString(R.string.q17));
		grouplist.add(getResources().getString(R.string.q18));
		grouplist.add(getResources().getString(R.string.q19));
		grouplist.add(getResources().getString(R.string.q20));
		grouplist.add(getResources().getString(R.string.q21));
		grouplist.add(getResources().getString(R.string.q22));
		grouplist.add(getResources().getString(R.string.q23));
		grouplist.add(getResources().getString(R.string.q24));
		grouplist.add(getResources().getString(R.string.q25));
		grouplist.add(getResources().getString(R.string.q26));
		grouplist.add(getResources().getString(R.string.q27));
		return grouplist;
	}
	
    /**
     * Both BaseFragment hooks are empty; the FAQ does not react to broadcasts or device updates.
     */
    @Override
    public void doReceive(Intent intent) {

    }
    @Override
    public void showSwitch(DeviceModel dm) {
    }
}
