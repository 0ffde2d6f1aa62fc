/*
 * Lets the user grant authorization to another user identified by a telephone number. Choosing any
 * menu item other than home reads the number, shows a progress dialog and sends a getUserId
 * request over the SSL Mina channel. The reply arrives in doReceive(String), which passes the
 * returned userid to addAuth, and addAuth sends an encoded addUserAuth command through
 * minaHandler. When a reply containing addUserAuth_resp comes back, the Mina listener posts a
 * message to handler, which dismisses the dialog, shows a toast and closes the activity. The whole
 * sequence depends on onCreate having built handler and minaHandler before any menu action.
 */
package com.brilavel.smartknorns.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.brilavel.smartknorns.base.SuperBaseActivity;
import com.brilavel.smartknorns.commonutil.EncryptUtil;
import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.ShowDialogUtil;
import com.brilavel.smartknorns.commonutil.XMPPUtil;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.commonutil.mina.MinaSSLReceiveListener;
import com.brilavel.smartknorns.commonutil.mina.MinaSSLUtil;
import com.brilavel.smartknorns.commonutil.mina.MinaUtil;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.RemoteControlModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;
import com.umeng.analytics.MobclickAgent;

import net.tsz.afinal.FinalDb;

import org.apache.mina.core.session.IoSession;
import org.json.JSONException;
import org.json.JSONObject;

/**
 * Registers itself as the MinaSSLReceiveListener passed to sendSSLMsg, so the getUserId reply is
 * delivered to doReceive(String).
 */
public class AddAuthActivity extends SuperBaseActivity implements MinaSSLReceiveListener {
    private MinaHandler minaHandler;
    private EditText editText;
    FinalDb db;
    private Handler handler;
    /**
     * Null until the first non-home menu action, which is why handler checks it before dismissing.
     */
    private SuperProgressDialog progressDialog;

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.add_auth);
        editText = (EditText) findViewById(R.id.telephoneText);
        // Created in onCreate, so the Mina callback can post UI work to the thread that built this
        // handler instead of touching views directly.
        handler = new Handler() {
            public void handleMessage(Message msg) {
                // Only arg1 == 1, the success signal from the Mina listener, triggers any work;
                // every other value is ignored.
                switch (msg.arg1) {
                    case 1: {
                        if (progressDialog != null)
                            progressDialog.dismiss();
                        Toast.makeText(AddAuthActivity.this, "授权成功", Toast.LENGTH_SHORT).show();
                        AddAuthActivity.this.finish();
                    }
                    default:
                        break;
                }
            }
        };
        minaHandler = new MinaHandler(new MinaListener() {

            @Override
            public void receiveMsg(Object message) {
                System.out.println("mina re"+message);
                // Matches by substring on toString(), so any incoming message whose text contains
                // addUserAuth_resp counts as success.
                if (message.toString().contains("addUserAuth_resp")) {
                    Message m = new Message();
                    m.arg1 = 1;
                    handler.sendMessage(m);

                }
            }
        }, new MinaResponseTimeOutListener() {

            // Does nothing on timeout, so a missing reply is bounded only by the progress dialog's
            // own timeout.
            @Override
            public void doWhenTimeOut(IoSession session) {
            }
        });
    }

    /**
     * Sends a delete operation for one remote-control port to the device, addressing it by its MAC
     * in the XMPP JID and authenticating with the stored device password.
     */
    public void emitDelete(RemoteControlModel model) {
        DeviceModel deviceModel = DeviceDao.getDeviceByMac(this, model.getMac());
        // Normalizes the phone MAC, e.g. "AA:BB:CC" becomes "aa-bb-cc".
        String MOBILE_MAC = NetUtil.getMacAddress(this).replaceAll(":", "-").toLowerCase();

        String tojid = model.getMac() + "@plug-server.example";
        // Builds "wan_phone%<phoneMac>%<password>%operate#<port>#delete#<dname>%uart", with
        // sections separated by % and the operate arguments by #.
        String content = "wan_phone%" + MOBILE_MAC + "%" + deviceModel.getPassword() + "%operate#" + model.getPort() + "#delete#" + model.getDname() + "%uart";
        XMPPUtil.getInstance(this).sendEncodeMessage(tojid, content, this, new Handler(), MOBILE_MAC, deviceModel, "", new MinaHandler());

    }


    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.complete_button, menu);
        MenuItem completeBtn = menu.findItem(R.id.completeButton);
        MenuItemCompat.setShowAsAction(completeBtn,
                MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                // Any item other than home, including the complete button, starts authorization
                // with the number as currently typed.
                String username = editText.getText().toString();
                // Passes 5 * 1000 = 5000 as the dialog timeout; the timeout callback is empty.
                progressDialog = ShowDialogUtil.showSuperProgressDiaglog(AddAuthActivity.this, getResources().getString(R.string
                        .title_alert), "正在授权...", 5 * 1000, new SuperProgressDialog.OnTimeOutListener() {
                    @Override
                    public void onTimeOut(SuperProgressDialog progressDiaglog) {
                    };
                });
                getUserid(username);

                break;
        }
        return true;
    }

    /**
     * First step: wraps the phone number as {"method":"getUserId","data":{"telephone":...}} and
     * sends it over SSL with this activity as receiver. Errors while building or sending are only
     * printed.
     */
    public void getUserid(String username) {
        JSONObject uObject = new JSONObject();
        JSONObject jsonObject = new JSONObject();
        try {
            uObject.put("telephone", username);

            jsonObject.put("method", "getUserId");
            jsonObject.put("data", uObject);

            new MinaSSLUtil(this).sendSSLMsg(jsonObject.toString(),this );

        } catch (Exception e) {
            e.printStackTrace();
        }

    }

    /**
     * Second step: builds the authorization command from the local user and the target user. For
     * example, MAC aa-bb, userid 7, own phone 111, target phone 222 and target id 9 give
     * "wan_phone%aa-bb&7&111#222&9%addUserAuth%addUserAuth_req".
     */
    public void addAuth(String otherUserid) {
        // Re-reads the field, so an edit made after the menu action changes the phone number sent
        // here.
        String username = editText.getText().toString();
        String phone_mac = NetUtil.getMacAddress(this).replaceAll(":", "-")
                .toLowerCase();
        // Local identity comes from the "userinfo" shared preferences, as saved elsewhere.
        String userid = LocalInfoUtil.getValueFromSP(this, "userinfo", "userid");
        String myphone = LocalInfoUtil.getValueFromSP(this, "userinfo", "username");
        String command = "wan_phone%" + phone_mac + "&" + userid + "&" + myphone + "#" + username + "&" + otherUserid + "%addUserAuth%addUserAuth_req";

        try {
            // Only the command is encoded; the "addUserAuth:" prefix stays readable.
            MinaUtil.sendMsg(minaHandler, "addUserAuth:" + EncryptUtil.minaEncode(command));
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void initHongMiHeader() {
        TextView hongmi_header_title = (TextView) findViewById(R.id.hongmi_header_title);
        hongmi_header_title.setText(getResources().getString(
                R.string.addScene));
        hongmi_header_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                AddAuthActivity.this.finish();
            }
        });

        ImageButton hongmi_header_back = (ImageButton) findViewById(R.id.hongmi_header_back);
        // Finishes on the first touch event of any kind and consumes it.
        hongmi_header_back.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View v, MotionEvent event) {
                AddAuthActivity.this.finish();
                return true;
            }
        });
        // Only the image is set; clicks on this button perform no action.
        ImageButton hongmi_header_rightbtn = (ImageButton) findViewById(R.id.hongmi_header_rightbtn);
        hongmi_header_rightbtn.setImageResource(R.drawable.complete_button);
        hongmi_header_rightbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {

            }
        });
    }

    /**
     * No handling for XMPP connection events or intent broadcasts on this screen.
     */
    @Override
    public void XmppConnectionEvent(XmppConnectionEvent event) {

    }

    @Override
    public void doReceive(Intent intent) {

    }

    @Override
    public void doReceive(String response) {
        System.out.println("mina ssl2===" + response);

        try {
            JSONObject jsonObject = new JSONObject(response);
            // Expects {"datalist":{"userid":...}}. If either key is missing, the JSONException is
            // printed, addAuth never runs, and the dialog stays up until its timeout.
            JSONObject datalistObject = jsonObject.getJSONObject("datalist");
            String otherUserid = datalistObject.getString("userid");
            addAuth(otherUserid);

        } catch (JSONException e) {
            e.printStackTrace();
        }


    }

}
