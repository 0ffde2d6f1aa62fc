/*
 * Lets the user share a device with another user by entering a phone number. Tapping complete,
 * either the header button or the options-menu item, opens a 5-second progress dialog and calls
 * addAuth. addAuth builds a request from the local user id, the phone number, the device MAC taken
 * from the launch intent and the stored device version, encodes it and sends it over Mina through
 * minaHandler. The Mina listener turns each addDevUserAuth_resp reply into a Message with arg1 1
 * or 2 for the UI handler, which dismisses the dialog and either closes the screen or shows a
 * not-found toast. emitDelete separately sends a delete command for a remote control over XMPP.
 */
package com.brilavel.smartknorns.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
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

public class AddDeviceAuthActivity extends SuperBaseActivity implements MinaSSLReceiveListener{
	private EditText editText;
	FinalDb db;
	private Handler handler;
	private MinaHandler minaHandler;
	/**
	 * Replaced on every complete tap; the handler checks it for null so a reply that arrives
	 * before any tap does not crash.
	 */
	private SuperProgressDialog progressDialog;
	/**
	 * Read from the "devicemac" extra in onCreate; addAuth uses it both to look up the device and
	 * as the target in the request.
	 */
	private String mac;
	@Override
	public void initCommonHeader(String title) {
		super.initCommonHeader(title);
		
		
		commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);

		commonheaderleftbtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View arg0) {
				AddDeviceAuthActivity.this.finish();
			}
			
		});
		
		// Passing 0 clears the background so the button shows only its text.
		commonheaderrightbtn.setBackgroundResource(0);
		commonheaderrightbtn.setText(getResources().getString(
				R.string.complete));
		commonheaderrightbtn.setTextColor(getResources().getColor(R.color.white));
		
		commonheaderrightbtn.setOnClickListener(new View.OnClickListener(){

			@Override
			public void onClick(View v) {
				String telephone = editText.getText().toString();
				// The timeout listener is empty, so this screen neither retries nor shows a
				// message when 5000 ms pass without a reply.
				progressDialog = ShowDialogUtil.showSuperProgressDiaglog(AddDeviceAuthActivity.this, getResources().getString(R.string.title_alert), "正在授权...", 5000, new SuperProgressDialog.OnTimeOutListener(){

					@Override
					public void onTimeOut(SuperProgressDialog progressDialog) {
						
					}});
				// Only surrounding spaces are trimmed; an empty number is still sent.
				addAuth(telephone.trim());
			}
			
		});
	}
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.add_device_auth);
		initCommonHeader("设备分享");
		editText = (EditText) findViewById(R.id.telephoneText);
		// The intent must carry extras, otherwise getExtras() returns null and this line throws.
		mac = getIntent().getExtras().getString("devicemac");
		// Created on the UI thread, so handleMessage runs there, where toasts and finish() are
		// allowed; arg1 values other than 1 and 2 are ignored.
		handler = new Handler(){
			@Override
			public void handleMessage(Message msg) {
				if(msg.arg1 == 1){
					if(progressDialog != null){
						progressDialog.dismiss();
					}
					Toast.makeText(AddDeviceAuthActivity.this, "授权成功", Toast.LENGTH_SHORT).show();
					AddDeviceAuthActivity.this.finish();
				}
				if(msg.arg1 == 2){
					if(progressDialog != null){
						progressDialog.dismiss();
					}
					Toast.makeText(AddDeviceAuthActivity.this, "用户不存在", Toast.LENGTH_SHORT).show();
				}
			}
			
		};
		
		// addAuth passes this handler to MinaUtil.sendMsg, so replies to the share request arrive
		// in this listener.
		minaHandler = new MinaHandler(new MinaListener(){
			@Override
			public void receiveMsg(Object message) {
				System.out.println("mina re" + message);
				// Matching is by substring on toString(), so any message containing the marker is
				// treated as a share reply.
				if (message.toString().contains("addDevUserAuth_resp")) {
					// "none" in the response means the target user was not found
					if(message.toString().contains("none")){
						// The outcome is posted to handler rather than touching views directly
						// inside the Mina callback.
						Message msg = new Message();
						msg.arg1 = 2;
						handler.sendMessage(msg);
					}else{
						
						Message msg = new Message();
						msg.arg1 = 1;
						handler.sendMessage(msg);
						
					}
					
				}
			}
			
		}, new MinaResponseTimeOutListener(){
			@Override
			public void doWhenTimeOut(IoSession session) {
				
			}
			
		});
		
	}
	
	/**
	 * The device for the remote control's MAC must exist in DeviceDao, because its password is
	 * read without a null check.
	 */
	public void emitDelete(RemoteControlModel remoteControl){
		DeviceModel deviceModel = DeviceDao.getDeviceByMac(this, remoteControl.getMac());

		// Normalises the phone's MAC, e.g. "AA:BB:CC:DD:EE:FF" becomes "aa-bb-cc-dd-ee-ff".
		String fromMac = NetUtil.getMacAddress(this).replaceAll(":", "-")
				.toLowerCase();
		String to = remoteControl.getMac()+"@device-chat.example";
		// For port 2 and name "tv" the command segment reads "%operate#2#delete#tv%uart".
		String msg = "wan_phone%" + fromMac + "%" + deviceModel.getPassword() + "%operate#" + remoteControl.getPort()
				+ "#delete#" + remoteControl.getDname() + "%uart";


		XMPPUtil.getInstance(this).sendEncodeMessage(to, msg,
				AddDeviceAuthActivity.this, new Handler(), fromMac, deviceModel,"",new MinaHandler());
	}
	
	@Override
	public void onPause(){
		super.onPause();
		MobclickAgent.onPause(this);
	}
	
	public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        getMenuInflater().inflate(R.menu.complete_button, menu);
        MenuItem button = menu.findItem(R.id.completeButton);
        // Forces the complete item into the action bar instead of the overflow menu.
        MenuItemCompat.setShowAsAction(button,MenuItemCompat.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }

    public boolean onOptionsItemSelected(MenuItem item) {
        int itemId = item.getItemId();
        // Any item other than home starts the same share flow as the header complete button.
        if (itemId == android.R.id.home) {
            this.finish();
        } else {
			String telephone = editText.getText().toString();
			progressDialog = ShowDialogUtil.showSuperProgressDiaglog(this, getResources().getString(R.string.title_alert), "正在授权...", 5000, new SuperProgressDialog.OnTimeOutListener(){

				@Override
				public void onTimeOut(SuperProgressDialog progressDialog) {
					
				}});
			addAuth(telephone.trim());
		}
        return true;
    }
    
    /**
     * Example: userid "42", telephone "555", mac "aa-bb" and version "3" give
     * "wan_phone%42#555%aa-bb#3%addDevUserAuth%addDevUserAuth_req", which is encoded and sent with
     * the prefix "addDevUserAuth:".
     */
    public void addAuth(String telephone){


		// The device must be stored locally, because its version is read without a null check.
		DeviceModel deviceModel = DeviceDao.getDeviceByMac(this, mac);
		String fromMac = NetUtil.getMacAddress(this).replaceAll(":", "-")
				.toLowerCase();
		// Both values come from the "userinfo" shared preferences written at login.
		String fromUserId = LocalInfoUtil.getValueFromSP(this, "userinfo", "userid");
		String fromXmppid = LocalInfoUtil.getValueFromSP(this, "userinfo", "username");
		String msg = "wan_phone%" + fromUserId + "#" + telephone
				+ "%" + mac + "#" + deviceModel.getVersion() + "%addDevUserAuth%addDevUserAuth_req";
		

		// A failed send is only printed; the progress dialog stays open and no error is shown.
		try {
			MinaUtil.sendMsg(minaHandler,"addDevUserAuth:" + EncryptUtil.minaEncode(msg));
		} catch (Exception e) {
			e.printStackTrace();
		}
    }

	@Override
	public void initHongMiHeader() {
		TextView hongmi_header_title = (TextView) findViewById(R.id.hongmi_header_title);
		hongmi_header_title.setText(getResources().getString(R.string.addScene));
		hongmi_header_title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				AddDeviceAuthActivity.this.finish();
			}
		});
		ImageButton hongmi_header_back = (ImageButton) findViewById(R.id.hongmi_header_back);
		// Returning true consumes the touch, so the screen closes on the first touch event, not on
		// a completed click.
		hongmi_header_back.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				AddDeviceAuthActivity.this.finish();
				return true;
			}
		});
		ImageButton hongmi_header_rightbtn = (ImageButton) findViewById(R.id.hongmi_header_rightbtn);
		hongmi_header_rightbtn.setImageResource(R.drawable.complete_button);
		hongmi_header_rightbtn.setOnClickListener(new ImageButton.OnClickListener() {
			@Override
			public void onClick(View arg0) {

			}
		});
	}

	@Override
	public void doReceive(Intent intent) {
		
	}

	@Override
	public void XmppConnectionEvent(XmppConnectionEvent message) {
		
	}

	@Override
	public void doReceive(String message) {
		System.out.println("mina ssl2==="+ message);
		try {
			JSONObject dataListJson = new JSONObject(message);
			dataListJson = dataListJson.getJSONObject("datalist");
			String s = dataListJson.getString("userid");
			addAuth(s);
		} catch (JSONException e) {
			e.printStackTrace();
		}
	}

}
