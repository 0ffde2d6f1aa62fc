/*
 * Shows a list of server messages. onCreateView inflates the panel, sends a getMessage request
 * through MinaSSLUtil and returns without waiting. The reply reaches the receive listener, which
 * parses it into a JSONArray and posts it to handler. handleMessage turns each entry into a map
 * and installs a new MessageListAdapter. Tapping a row opens that row's weburl text in
 * WebActivity.
 */
package com.brilavel.smartknorns.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilavel.smartknorns.activity.WebActivity;
import com.brilavel.smartknorns.adapter.MessageListAdapter;
import com.brilavel.smartknorns.base.BaseFragment;
import com.brilavel.smartknorns.commonutil.mina.MinaSSLReceiveListener;
import com.brilavel.smartknorns.commonutil.mina.MinaSSLUtil;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.tianmeng.smartplugcronus.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageFragment extends BaseFragment implements android.os.Handler.Callback {
	private View rootView;
	private RelativeLayout shadowlayer;
    private FragmentActivity ma;
    private ListView msglist;

    private android.os.Handler handler;
	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) 
	{
		super.onCreateView(inflater, container, savedInstanceState);

		rootView = inflater.inflate(R.layout.message_pannel, container, false);
        ma=getActivity();
        handler = new android.os.Handler(this);
		ImageButton maindrawerctlbtn = (ImageButton)rootView.findViewById(R.id.about_back);
        // The back button gets an empty listener, so tapping it does nothing.
        maindrawerctlbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
            }
        });

        msglist = (ListView)rootView.findViewById(R.id.msglist);

        msglist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {

                // Relies on the adapter putting each message's address into a TextView with id
                // weburl in every row.
                TextView tv = (TextView)view.findViewById(R.id.weburl);
                String url = ""+tv.getText();

                Intent intent = new Intent(ma, WebActivity.class);
                intent.putExtra("url",url);
                ma.startActivity(intent);
            }
        });

        // The request body is
        // {"params":{"softwareversion":"1.0.2","userfrom":"android"},"method":"getMessage"}, and a
        // new MinaSSLUtil is created on every onCreateView.
        MinaSSLUtil minaSSLUtil = new MinaSSLUtil(ma);
        try {
            JSONObject paramObject = new JSONObject();
            paramObject.put("softwareversion", "1.0.2");
            paramObject.put("userfrom", "android");
            JSONObject jo2 = new JSONObject();
            jo2.put("params",paramObject);
            jo2.put("method","getMessage");

            minaSSLUtil.sendSSLMsg(jo2.toString(), new MinaSSLReceiveListener() {
                @Override
                public void doReceive(String result)
                {
                    // The reply must be a JSON array. Anything else throws here, is printed, and
                    // nothing is posted, so msglist gets no adapter.
                    try
                    {
                        JSONArray ja = new JSONArray(result);
                        Message msg = new Message();
                        msg.obj = ja;
                        handler.sendMessage(msg);
                    }
                    catch(Exception e)
                    {
                        e.printStackTrace();
                    }
                }
            });
        }
        catch(Exception e){
            e.printStackTrace();
        }

		return rootView;
	}

	/**
	 * Left empty, as is showSwitch below; this fragment does nothing with these callbacks.
	 */
	@Override
	public void doReceive(Intent intent) {

	}

	@Override
	public void showSwitch(DeviceModel dm) {
    }

    /**
     * msg.what is ignored, because only one kind of message is ever posted. Each element needs id,
     * messagecontent, messagetitle, messagetype, addtime and weburl, and addtime is stored under
     * msgtime. A missing key throws and ends the loop, but the entries already read are still
     * shown: if the third of five elements lacks weburl, two rows appear.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        JSONArray ja = (JSONArray)msg.obj;
        List<Map<String,String>> list  = new ArrayList<Map<String,String>>();
        try
        {
            for(int i = 0;i < ja.length();i++)
            {
                JSONObject jo = ja.getJSONObject(i);
                Map<String,String> map = new HashMap<String, String>();
                map.put("id",jo.getString("id"));
                map.put("messagecontent",jo.getString("messagecontent"));
                map.put("messagetitle",jo.getString("messagetitle"));
                map.put("messagetype",jo.getString("messagetype"));
                map.put("msgtime",jo.getString("addtime"));
                map.put("weburl",jo.getString("weburl"));
                list.add(map);
            }
        }
        catch(Exception e)
        {
            e.printStackTrace();
        }
        MessageListAdapter mla = new MessageListAdapter(ma,list);
        msglist.setAdapter(mla);
        return false;
    }
}
