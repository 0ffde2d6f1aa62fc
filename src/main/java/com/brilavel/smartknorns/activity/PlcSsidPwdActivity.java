/*
 * Lets the user change the SSID and password stored on a PLC device, starting from values passed
 * in the launching intent, and sends the change as a text command on a Smart2Thread. onCreate
 * builds the header, then initView binds the fields, then initData fills them; that order matters
 * because initData writes into the EditTexts. Replies arrive through three callbacks (intent
 * broadcast, XMPP event, Mina message), and all of them go to doBack. doBack posts message 11 only
 * for replies ending in "skack". handleMessage then changes the progress dialog text, but only
 * while isActivityOpen is true between onStart and onStop.
 */
package com.brilavel.smartknorns.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.text.InputType;
import android.view.View;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.Toast;

import com.brilavel.smartknorns.base.RootActivity;
import com.brilavel.smartknorns.commonutil.DataUtil;
import com.brilavel.smartknorns.commonutil.LogUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.ShowDialogUtil;
import com.brilavel.smartknorns.commonutil.Smart2Thread;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;
import com.umeng.analytics.MobclickAgent;

import org.apache.mina.core.session.IoSession;

public class PlcSsidPwdActivity extends RootActivity implements Handler.Callback, MinaResponseTimeOutListener, MinaListener{

    private ImageButton show_pwd_eye;
    private EditText plc_ssid_edt, plc_pwd_edt;
    /**
     * Filled once from the intent extras in initData; plc_ssid and plc_pwd hold the current values
     * that doSave compares against.
     */
    private String mac, deivcePwd, plc_pwd, plc_ssid;
    private Handler handler;

    private SuperProgressDialog myDialog;

    private MinaHandler minaHandler;

    /**
     * Set true in onStart and false in onStop, so reply handling leaves the UI alone while the
     * screen is not visible.
     */
    private boolean isActivityOpen;

    @Override
    public void onResume() {
        super.onResume();
        try{
            MobclickAgent.onResume(this);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onStart() {
        super.onStart();
        isActivityOpen = true;
    }

    @Override
    protected void onStop() {
        super.onStop();
        isActivityOpen = false;
    }

    private void doSave() {
        // If neither field changed, no command is sent and only a completion toast is shown.
        if (("" + plc_ssid_edt.getText()).equals(plc_ssid) && ("" + plc_pwd_edt.getText()).equals(plc_pwd)) {
            Toast.makeText(PlcSsidPwdActivity.this,"设置完成",Toast.LENGTH_LONG).show();
        } else {
            // The SSID must be one or more letters, digits, underscores or hyphens; "my wifi"
            // fails because of the space.
            if (!("" + plc_ssid_edt.getText()).matches("[A-Za-z0-9_\\-]+")){
                Toast.makeText(PlcSsidPwdActivity.this,"ssid只能输入数字字母或者下划线",Toast.LENGTH_LONG).show();
            } else {
                // The length check allows 1 to 32 characters, so a 33-character SSID reaches the
                // second toast.
                if (("" + plc_ssid_edt.getText()).length() < 1 || ("" + plc_ssid_edt.getText()).length() > 32) {
                    if (("" + plc_ssid_edt.getText()).length() < 1) {
                        Toast.makeText(PlcSsidPwdActivity.this,"SSID不能为空",Toast.LENGTH_LONG).show();
                    } else {
                        Toast.makeText(PlcSsidPwdActivity.this,"SSID不能大于32位",Toast.LENGTH_LONG).show();
                    }
                } else {
                    // Unlike the SSID, the password pattern does not allow hyphens, and the next
                    // branch also requires at least 8 characters.
                    if (!("" + plc_pwd_edt.getText()).matches("[A-Za-z0-9_]+")) {
                        Toast.makeText(PlcSsidPwdActivity.this,"密码只能输入数字字母或者下划线",Toast.LENGTH_LONG).show();
                    } else if (("" + plc_pwd_edt.getText()).length() < 8) {
                        Toast.makeText(PlcSsidPwdActivity.this,"密码不能少于八位",Toast.LENGTH_LONG).show();
                    } else {
                        // Shows a 40-second progress dialog and keeps it in myDialog so
                        // handleMessage can change its text once the device acknowledges.
                        myDialog = ShowDialogUtil.showSuperProgressDiaglog(this, getResources().getString(R.string.title_alert), "loading...", 40000, new SuperProgressDialog.OnTimeOutListener() {

                            @Override
                            public void onTimeOut(SuperProgressDialog dialog) {
                            }
                        });
                        String pwd = DataUtil.getDevicePWD(PlcSsidPwdActivity.this, mac);
                        DeviceModel model = DeviceDao.getDeviceByMac(PlcSsidPwdActivity.this, mac);
                        String userJID = mac + "@device-host.example";
                        String phoneMac = NetUtil.getMacAddress(PlcSsidPwdActivity.this);
                        // The phone MAC is normalised to lowercase with hyphens, so
                        // "AA:BB:CC:DD:EE:FF" becomes "aa-bb-cc-dd-ee-ff".
                        phoneMac = phoneMac.replaceAll(":", "-").toLowerCase();
                        // With password "p", SSID "Home" and Wi-Fi password "12345678", the
                        // command becomes "wan_phone%aa-bb-cc-dd-ee-ff%p%Home#12345678%sk": fields
                        // are separated by %, and SSID and password are joined by #.
                        String cmd = "wan_phone%" + phoneMac + "%" + pwd + "%" + plc_ssid_edt.getText() + "#" + plc_pwd_edt.getText() + "%sk";
                        // The thread gets both handler and minaHandler, so device replies come
                        // back through this activity's callbacks.
                        Smart2Thread s2t = new Smart2Thread(cmd, userJID, this, phoneMac, handler, model, "", minaHandler);
                        s2t.start();
                    }
                }
            }
        }
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The handler and MinaHandler are created before any view setup, so doSave and the reply
        // callbacks always have them.
        handler = new Handler(this);
        minaHandler = new MinaHandler(this, this);
        setContentView(R.layout.plc_ssid_pwd);
        initCommonHeader();
        commonheadertitle.setText(getResources().getString(R.string.plc_ssidpwd_title));
        commonheaderrightbtn.setBackgroundResource(0);
        commonheaderrightbtn.setText(getResources().getString(R.string.save));
        commonheaderrightbtn.setTextColor(getResources().getColor(R.color.white));
        commonheaderrightbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSave();
            }
        });
        commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
        commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        initView();
        initData();
    }

    private void initView() {
        plc_ssid_edt = (EditText) findViewById(R.id.plc_ssid_edt);
        plc_pwd_edt = (EditText) findViewById(R.id.plc_pwd_edt);
        show_pwd_eye = (ImageButton) findViewById(R.id.show_pwd_eye);
        show_pwd_eye.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                // Compares against the exact text-class plus password-variation value; any other
                // input type is treated as visible and switched back to hidden.
                if (plc_pwd_edt.getInputType() == InputType.TYPE_TEXT_VARIATION_PASSWORD + InputType.TYPE_CLASS_TEXT) {
                    show_pwd_eye.setBackgroundResource(R.drawable.netconfigure_eye_blue);
                    plc_pwd_edt.setInputType(InputType.TYPE_CLASS_TEXT + InputType.TYPE_TEXT_VARIATION_VISIBLE_PASSWORD);
                } else {
                    plc_pwd_edt.setInputType(InputType.TYPE_TEXT_VARIATION_PASSWORD + InputType.TYPE_CLASS_TEXT);
                    show_pwd_eye.setBackgroundResource(R.drawable.netconfigure_eye_gray);
                }
            }
        });
    }

    private void initData() {
        Bundle bd = new Bundle();
        // The launching intent must carry the plc_mac, plc_device_pwd, plc_pwd and plc_ssid
        // extras.
        bd = getIntent().getExtras();
        mac = bd.getString("plc_mac");
        deivcePwd = bd.getString("plc_device_pwd");
        plc_pwd = bd.getString("plc_pwd");
        plc_ssid = bd.getString("plc_ssid");
        plc_ssid_edt.setText(plc_ssid);
        plc_pwd_edt.setText(plc_pwd);

    }

    @Override
    public void initHongMiHeader() {

    }

	private void doBack(String bsgMsg){
		// Only messages ending in "skack" count as an acknowledgement; anything else is ignored.
		if (bsgMsg.endsWith("skack")) {
			Message message = Message.obtain();
			message.what = 11;
			message.obj = bsgMsg;
			handler.sendMessage(message);
		}
	}

    @Override
    public boolean handleMessage(Message message) {
        // String concatenation turns a null obj into the text "null" rather than throwing.
        String backMsg = ""+message.obj;
        switch (message.what) {
            case 11:
                    if (isActivityOpen) {
                        if (myDialog != null) {
                            // The dialog stays open; only its text changes to a restarting notice.
                            myDialog.setMessage("重启中，请稍后...");
                        }
                        LogUtil.logMsg(this,"======PlcSSidPwd====back=="+backMsg);
                    }
                break;
            default:
                break;
        }
        return false;
    }

    @Override
    public void doReceive(Intent intent) {
        String bsgMsg = intent.getStringExtra("msgBody");
		doBack(bsgMsg);
    }

    @Override
    public void XmppConnectionEvent(XmppConnectionEvent event) {
		String body = event.msg;
		doBack(body);
    }

    @Override
    public void receiveMsg(Object message) {
        // Mina delivers an Object, so it is turned into a string before the same "skack" check.
        String bsgMsg = ""+message;
		doBack(bsgMsg);
    }

    @Override
    public void doWhenTimeOut(IoSession session) {

    }
}
