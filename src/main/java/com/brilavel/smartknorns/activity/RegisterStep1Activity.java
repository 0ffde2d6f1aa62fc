/*
 * Runs the first registration step: the user enters a phone number or email and asks the server
 * for a verification code. The request goes out as JSON over MinaSSLUtil, and the reply comes back
 * in doReceive(String), which dismisses the progress dialog and maps the server code to a handler
 * message. Handler messages 1 to 4 each show a toast. On success the flow moves to step 3 for an
 * email or step 2 for a phone number. The agreement checkbox gates the request through
 * agreeChecked.
 */
package com.brilavel.smartknorns.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.CheckBox;
import android.widget.CompoundButton;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.brilavel.smartknorns.base.SuperBaseActivity;
import com.brilavel.smartknorns.commonutil.ShowDialogUtil;
import com.brilavel.smartknorns.commonutil.mina.MinaSSLReceiveListener;
import com.brilavel.smartknorns.commonutil.mina.MinaSSLUtil;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;
import com.umeng.analytics.MobclickAgent;

import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.json.JSONObject;

public class RegisterStep1Activity extends SuperBaseActivity implements MinaSSLReceiveListener{

	private String telephone;

	private Button fetchauthcodebtn;

	private EditText telephoneEditText;

	private SuperProgressDialog progressDialog;

	private MinaSSLUtil minaSSLUtil;

	private Handler handler;

	/**
	 * Starts true to match the checkbox, which initView sets checked.
	 */
	private boolean agreeChecked = true;

	@Override
	public void initCommonHeader(String title) {
		super.initCommonHeader(title);
		commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
		commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});
		commonheaderrightbtn.setVisibility(View.INVISIBLE);
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// A new intent carrying FLAG_ACTIVITY_CLEAR_TOP closes this step instead of reusing it.
		if ((intent.getFlags() & Intent.FLAG_ACTIVITY_CLEAR_TOP) != 0) {
			finish();
		}
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		// Returns true for every item, so no menu item reaches the superclass handler.
		return true;
	}

	private void initView() {
		ImageButton alertButton = (ImageButton) findViewById(R.id.alertMessage);
		alertButton.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				new AlertDialog.Builder(RegisterStep1Activity.this)
						.setTitle("注册提示")
						.setMessage("如果您始终未收到验证码或不是大陆地区手机，请发邮件到 help@vendor-site.example并告知我们您的手机号码 ，我们将尽快（不包括周末）后台生成随机密码并通过邮件告知您。您可以进入app后自行修改密码。")
						.setPositiveButton("确定", null).show();
			}
		});
		TextView registerProtocol = (TextView) findViewById(R.id.registerProtocol);
		registerProtocol.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(RegisterStep1Activity.this, RegisterProtocolActivity.class);
				startActivity(intent);
			}
		});
		fetchauthcodebtn = (Button) findViewById(R.id.fetchauthcodebtn);
		telephoneEditText = (EditText) findViewById(R.id.mobilenum);
		telephoneEditText.setFocusable(true);
		telephoneEditText.setFocusableInTouchMode(true);
		telephoneEditText.requestFocus();
		CheckBox registerbottomtv = (CheckBox) findViewById(R.id.registerbottomtv);
		fetchauthcodebtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				// With the agreement unchecked, the button does nothing and shows no message.
				if(agreeChecked) {
					telephone = telephoneEditText.getText().toString();
					// Accepts anything that passes isEmail, or any input exactly 11 characters
					// long.
					if (isEmail(telephone) || (telephone.length()==11)) {
						try {
							SharedPreferences sp = getSharedPreferences("registerinfo", MODE_PRIVATE);
							// The entered value is also saved under "phone" in the "registerinfo"
							// preferences.
							sp.edit().putString("phone", "" + telephoneEditText.getText()).commit();
							// Builds
							// {"params":{"telephone":…,"isTianmeng":true},"method":"sendcheckcode"},
							// which is sent as a string.
							JSONObject paramObject = new JSONObject();
							paramObject.put("telephone", telephoneEditText.getText());
							paramObject.put("isTianmeng",true);
							JSONObject jsonObject = new JSONObject();
							jsonObject.put("params", paramObject);
							jsonObject.put("method", "sendcheckcode");
							System.out.println("JsonObject================="+ jsonObject.toString());
							minaSSLUtil.sendSSLMsg(jsonObject.toString(),RegisterStep1Activity.this);
						} catch (Exception e) {
							e.printStackTrace();
						}
						// The 5-second dialog is opened after the send; if no reply dismisses it
						// first, its timeout shows a toast.
						progressDialog = ShowDialogUtil.showSuperProgressDiaglog(RegisterStep1Activity.this, getResources().getString(R.string.title_alert), getResources().getString(R.string.loading),
								5000, new SuperProgressDialog.OnTimeOutListener() {

							@Override
							public void onTimeOut(SuperProgressDialog dialog) {
								Toast.makeText(RegisterStep1Activity.this,getResources().getString(R.string.timeout),Toast.LENGTH_LONG).show();
							}
						});
					} else {
						Toast.makeText(RegisterStep1Activity.this,"请输入正确的手机号或邮箱",Toast.LENGTH_SHORT).show();
					}
				}
			}
		});
		registerbottomtv.setChecked(true);
		registerbottomtv.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(CompoundButton arg0, boolean arg1) {
				if (arg1) {
					fetchauthcodebtn.setBackgroundResource(R.drawable.login_btn_blue);
				} else {
					fetchauthcodebtn.setBackgroundResource(R.drawable.login_btn_gray);
				}
				agreeChecked = arg1;
			}
		});
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.register_step1);
		initCommonHeader("注册");
		minaSSLUtil = new MinaSSLUtil(this);
		initView();
		initHandle();
	}

	public void initHandle() {
		// Message codes: 1 sent, 2 account already exists, 3 too frequent, 4 failure; doReceive is
		// the only sender.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				if (msg.what == 1) {
					Toast.makeText(RegisterStep1Activity.this, "发送成功", Toast.LENGTH_SHORT).show();
				}
				if (msg.what == 2) {
					Toast.makeText(RegisterStep1Activity.this, "帐号已注册", Toast.LENGTH_SHORT).show();
				}
				if (msg.what == 3) {
					Toast.makeText(RegisterStep1Activity.this, "发送太频繁", Toast.LENGTH_SHORT).show();
				}
				if (msg.what == 4) {
					Toast.makeText(RegisterStep1Activity.this, "发送失败", Toast.LENGTH_SHORT).show();
				}
			}
		};
	}

	@Override
	public void doReceive(Intent intent) {

	}

	@Override
	public void XmppConnectionEvent(XmppConnectionEvent event) {

	}

	@Override
	public void initHongMiHeader() {
		TextView hongmi_header_title = (TextView) findViewById(R.id.hongmi_header_title);
		hongmi_header_title.setText(getResources().getString(R.string.store));

		hongmi_header_title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		
		ImageButton hongmi_header_back = (ImageButton) findViewById(R.id.hongmi_header_back);
		hongmi_header_back.setOnTouchListener(new View.OnTouchListener() {

			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				finish();
				return true;
			}
		});
		
		ImageButton hongmi_header_rightbtn = (ImageButton) findViewById(R.id.hongmi_header_rightbtn);
		hongmi_header_rightbtn.setVisibility(View.GONE);
	}

	@Override
	protected void onResume() {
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
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any result that carries data is passed back as RESULT_OK, and this step closes.
		if (data != null) {
			setResult(android.app.Activity.RESULT_OK, data);
			finish();
		}
	}

	@Override
	public void doReceive(String msg) {
		System.out.println("msg===========" + msg);
		if (progressDialog != null
				&& progressDialog.isShowing()) {
			progressDialog.dismiss();
		}

		try {
			// The reply's "res" field is itself parsed as JSON, e.g.
			// {"res":"{\"code\":\"success\"}"} yields code "success".
			String string = new JSONObject(msg).get("res").toString();
			JSONObject jObject = new JSONObject(string);
			if (jObject.get("code").equals("success")) {
				handler.sendEmptyMessage(1);
				// The next screen depends on the same email test used when sending: an email goes
				// to step 3, anything else to step 2.
				if(isEmail(telephoneEditText.getText().toString())){
					Intent intent = new Intent(this,
							RegisterStep3Activity.class);
					intent.putExtra("telephone", telephone);
					startActivityForResult(intent, 0);
				}else {
					Intent intent = new Intent(this,
							RegisterStep2Activity.class);
					intent.putExtra("telephone", telephone);
					startActivityForResult(intent, 0);
				}
				// This step closes right after starting the next one.
				finish();
				return;
			}

			if (jObject.get("code").equals("exist")) {
				handler.sendEmptyMessage(2);
				return;
			}

			if (jObject.get("code").equals("too much")) {
				handler.sendEmptyMessage(3);
				return;
			}
		} catch (Exception e) {

		}
		// Reached for any unknown code, a missing field or a parse error, which the empty catch
		// lets fall through to here.
		handler.sendEmptyMessage(4);
	}

	public static boolean isEmail(String email){
		// Null and empty input return false before the pattern runs.
		if (null==email || "".equals(email)) return false;
		Pattern p = Pattern
				.compile("\\w+([-+.]\\w+)*@\\w+([-.]\\w+)*\\.\\w+([-.]\\w+)*");
		Matcher m = p.matcher(email);
		return m.matches();
	}
}
