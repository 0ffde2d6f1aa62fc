/*
 * Fetches a list of messages over an SSL Mina connection when the screen is created, and shows
 * them in a list whose rows open a web page. The receive callback parses the reply as a JSON array
 * and hands it through a Handler to handleMessage. That method turns each object into a map of
 * strings for MessageListAdapter. Tapping a row reads the URL from that row's weburl view and
 * passes it to WebActivity.
 */
package com.brilavel.smartknorns.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.brilavel.smartknorns.adapter.MessageListAdapter;
import com.brilavel.smartknorns.base.SuperBaseActivity;
import com.brilavel.smartknorns.commonutil.LogUtil;
import com.brilavel.smartknorns.commonutil.mina.MinaSSLReceiveListener;
import com.brilavel.smartknorns.commonutil.mina.MinaSSLUtil;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.json.JSONArray;
import org.json.JSONObject;

public class MessageActivity extends SuperBaseActivity implements Handler.Callback {

    private ListView msglist;

    private Handler handler;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.message_pannel);
        // Uses this activity as the callback, so parsed replies reach handleMessage on the main
        // thread's looper, where the list view may be changed.
        handler = new Handler(this);
        msglist = (ListView)findViewById(R.id.msglist);
        msglist.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
                // The URL is taken from the text the row displays in its weburl view, so it
                // depends on what the adapter put there.
                TextView tv = (TextView)view.findViewById(R.id.weburl);
                String url = ""+tv.getText();
                Intent intent = new Intent(MessageActivity.this,WebActivity.class);
                intent.putExtra("url", url);
                startActivity(intent);
            }

            public void onNothingSelected(AdapterView<?> parent) {

            }
        });
        MinaSSLUtil minaSSLUtil = new MinaSSLUtil(this);
        try {
            // The request body becomes
            // {"params":{"softwareversion":"1.0.2","userfrom":"android"},"method":"getMessage"}.
            JSONObject paramObject = new JSONObject();
            paramObject.put("softwareversion", "1.0.2");
            paramObject.put("userfrom", "android");

            JSONObject jsonObject = new JSONObject();
            jsonObject.put("params",paramObject);
            jsonObject.put("method", "getMessage");
            LogUtil.logMsg(this,"JsonObject=================!!"+jsonObject.toString());
            minaSSLUtil.sendSSLMsg(jsonObject.toString(), new MinaSSLReceiveListener() {
                @Override
                public void doReceive(String message) {
                    try {
                        // The reply must be a JSON array. Any other text throws here, the error is
                        // only printed, and the list stays empty.
                        JSONArray ja = new JSONArray(message);
                        LogUtil.logMsg(MessageActivity.this,"JsonObject================="+message);
                        // Reading element 0 throws on an empty array, which skips the send below,
                        // so an empty reply never reaches handleMessage.
                        LogUtil.logMsg(MessageActivity.this,"JsonObject================="+ja.getJSONObject(0).get("messagecontent"));
                        Message m = new Message();
                        m.obj = ja;
                        handler.sendMessage(m);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                }
            });
        }catch(Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void initHongMiHeader() {

    }

    @Override
    public void doReceive(Intent intent) {

    }

    @Override
    public void XmppConnectionEvent(XmppConnectionEvent event) {

    }

    @Override
    public boolean handleMessage(Message message) {
        // obj holds the array that the receive callback attached before sending.
        JSONArray ja = (JSONArray)message.obj;
        List<Map<String,String>> list = new ArrayList<Map<String,String>>();
        try {
            for (int i = 0; i < ja.length(); i++) {
                JSONObject jo = ja.getJSONObject(i);
                Map<String,String> map = new HashMap<String,String>();
                // getString throws when a key is missing, which ends the loop, but the maps built
                // before it are still shown.
                map.put("id",jo.getString("id"));
                map.put("messagecontent",jo.getString("messagecontent"));
                map.put("messagetitle",jo.getString("messagetitle"));
                map.put("messagetype",jo.getString("messagetype"));
                // optString gives empty text when weburl is absent, so a missing URL does not stop
                // parsing.
                map.put("weburl",jo.optString("weburl"));
                list.add(map);
            }
        }catch(Exception e){
            e.printStackTrace();
        }
        // A new adapter is set for each reply, replacing the previous rows.
        MessageListAdapter mla = new MessageListAdapter(MessageActivity.this,list);
        msglist.setAdapter(mla);
        // Returning false lets the Handler's own handleMessage run as well. The plain Handler
        // created here does not override it, so nothing more happens.
        return false;
    }
}
