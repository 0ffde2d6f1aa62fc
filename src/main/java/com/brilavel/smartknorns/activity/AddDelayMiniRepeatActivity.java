/*
 * Lets the user pick one loop setting from a 25-row list and hands the choice back to the calling
 * screen as a boolean array. The array arrives in the launching intent under "isCheck" and decides
 * which row shows the check drawable. A row tap resets the array so that only the tapped index is
 * true, then returns it with RESULT_OK and closes the screen. Leaving through the header back
 * button finishes without setting a result.
 */
package com.brilavel.smartknorns.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.SimpleAdapter;

import com.brilavel.smartknorns.base.RootActivity;
import com.brilavel.smartknorns.commonutil.HMTitleUtil;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;

public class AddDelayMiniRepeatActivity extends RootActivity implements View.OnClickListener,Handler.Callback {

    private ListView repeatList;
    private boolean[] isCheck;

    @Override
    public void onResume() {
        super.onResume();
        try {
            MobclickAgent.onResume(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_delay_mini_repeat);
        repeatList = (ListView) findViewById(R.id.mini_delay_repeat);
        initCommonHeader();
        commonheadertitle.setText(getResources().getString(R.string.delay_add_name_title));
        commonheaderrightbtn.setVisibility(View.INVISIBLE);
        commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
        commonheaderleftbtn.setOnClickListener(this);
        isCheck = new boolean[25];
        Bundle bundle = new Bundle();
        bundle = getIntent().getExtras();
        // The caller's array replaces the fresh one, and the loop below reads indices 0 to 24, so
        // the extras must carry "isCheck" with at least 25 entries.
        isCheck = bundle.getBooleanArray("isCheck");
        ArrayList<HashMap<String,Object>> titles = new ArrayList<HashMap<String, Object>>();
        for (int i = 0; i< 25; i++){
            HashMap<String, Object> map = new HashMap<String, Object>();
            // Rows 0 and 1 get fixed labels, and rows 2 to 24 show their own index as the count,
            // so a row's position always equals its array index.
            if( i == 0){
                map.put("title", "循环：永不");
            } else if( i == 1){
                map.put("title", "循环：无限");
            } else {
                map.put("title", "循环："+i+"次");
            }
            // Only checked rows get a "checkstate" entry, so only those rows bind the check
            // drawable into delay_ischecked1.
            if(isCheck[i]){
                map.put("checkstate", R.drawable.delay_ischecked);
            }
            titles.add(map);
        }
        SimpleAdapter  listItemAdapter1 = new SimpleAdapter(this,titles,
                R.layout.delay_mini_repeat_item,
                new String[] {"title","checkstate"},
                new int[] {R.id.delay_mini_repeat_title,R.id.delay_ischecked1}
        );
        repeatList.setAdapter(listItemAdapter1);
        repeatList.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> adapterView, View view, int i, long l) {
                // Clearing every entry first keeps the selection single; for example, tapping row
                // 5 sends back an array in which only index 5 is true.
                for (int j = 0;j<isCheck.length;j++){
                    isCheck[j] = false;
                }
                isCheck[i] = true;
                doSave();
            }
        });
    }
    private void doSave(){
        Bundle bundle = new Bundle();
        bundle.putBooleanArray("isCheck",isCheck);
        Intent intent = new Intent();
        intent.putExtras(bundle);
        setResult(Activity.RESULT_OK,intent);
        finish();
    }
    @Override
    public boolean handleMessage(Message message) {
        return false;
    }

    @Override
    public void onClick(View v) {
        if(v.getId() == R.id.commonheaderleftbtn){
            finish();
        } else {
            // Any view other than the header back button clears entries 0 to 6 and returns the
            // array as the result.
            for (int i = 0;i<7;i++){
                isCheck[i] = false;
            }
            doSave();
        }
    }

    @Override
    public void initHongMiHeader() {
        HMTitleUtil.setTitle(getResources().getString(R.string.delay_add_name_title), null, null, this);
    }

    @Override
    public void doReceive(Intent intent) {

    }
    public void XmppConnectionEvent(XmppConnectionEvent msgEvent){

    }
}
