/*
 * Logs a user in over an SSL socket connection and loads their profile before opening
 * MainActivity. The login button checks both fields and sends a doLogin request that carries the
 * MD5 of the password. Replies arrive through doReceive, which routes them by method name. A
 * successful login stores the user id and credentials and posts message 1; the handler then asks
 * for getUserInfo. That reply replaces the stored users and posts message 3, which sets auto-login
 * and opens MainActivity, while message 2 reports failure. On create, a saved auto-login flag
 * skips the form altogether.
 */
package com.brilavel.smartknorns.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.inputmethod.InputMethodManager;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.brilavel.smartknorns.MainActivity;
import com.brilavel.smartknorns.base.SuperBaseActivity;
import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.commonutil.LogUtil;
import com.brilavel.smartknorns.commonutil.MD5Util;
import com.brilavel.smartknorns.commonutil.ShowDialogUtil;
import com.brilavel.smartknorns.commonutil.mina.MinaSSLReceiveListener;
import com.brilavel.smartknorns.commonutil.mina.MinaSSLUtil;
import com.brilavel.smartknorns.commonutil.synchronization.SceneUtil;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.database.dao.UserDao;
import com.brilavel.smartknorns.database.model.UserModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;
import com.umeng.analytics.MobclickAgent;

import java.util.Timer;
import java.util.TimerTask;

import net.tsz.afinal.FinalDb;

import org.json.JSONArray;
import org.json.JSONObject;

/**
 * 登录界面
 * 
 */
public class LoginActivity extends SuperBaseActivity implements Handler.Callback, MinaSSLReceiveListener {

	private EditText mobilenum, pwd;
	private Button dologin, registerbtn;// 登陆 注册
	/**
	 * Created with a 12-second timeout whose listener shows a timeout toast.
	 */
	private SuperProgressDialog myDialog;
	private SharedPreferences sp;// 系统配置文件
	public Button forgetPasswordButton;
	private MinaSSLUtil minaSSLUtil;
	/**
	 * Receives the step codes: 1 means the login was accepted, 2 means failure and 3 means the
	 * profile was stored.
	 */
	private Handler handler;
	/**
	 * Set only after the getUserInfo data is saved; message 3 is acted on only when this is true.
	 */
	private boolean isGetUserInfoOk;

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

	/**
	 * The left header button closes the screen, and the right one is hidden but keeps its space.
	 */
	public void initCommonHeader(String tiptitle) {
		super.initCommonHeader(tiptitle);
		commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
		commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				LoginActivity.this.finish();
			}
		});
		commonheaderrightbtn.setVisibility(View.INVISIBLE);
	}

	private void initView() {
		mobilenum = (EditText) findViewById(R.id.mobilenum);
		forgetPasswordButton = (Button) findViewById(R.id.forgetPassword);
		pwd = (EditText) findViewById(R.id.pwd);
		registerbtn = (Button) findViewById(R.id.registerbtn);
		dologin = (Button) findViewById(R.id.dologin);
		registerbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(LoginActivity.this, RegisterStep1Activity.class);
				// Started for a result, so a registration that returns data leads through
				// onActivityResult straight to MainActivity.
				startActivityForResult(intent, 0);
			}
		});
		dologin.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				// Concatenating with "" turns the Editable into a string, so an empty field gives
				// "" and shows the prompt.
				if ("".equals("" + mobilenum.getText())) {
					Toast.makeText(LoginActivity.this, "请输入手机号", Toast.LENGTH_SHORT).show();
				} else if ("".equals("" + pwd.getText())) {
					Toast.makeText(LoginActivity.this, "请输入密码", Toast.LENGTH_SHORT).show();
				} else {
					myDialog = ShowDialogUtil.showSuperProgressDiaglog(LoginActivity.this,
							getResources().getString(R.string.title_alert), "loading", 12 * 1000, new SuperProgressDialog.OnTimeOutListener() {
								@Override
								public void onTimeOut(SuperProgressDialog arg0) {
									Toast.makeText(LoginActivity.this, "" + getResources().getString(R.string.timeout), Toast.LENGTH_LONG)
											.show();
								}
							});
					try {
						JSONObject paramObject = new JSONObject();
						paramObject.put("mobilenum", "" + mobilenum.getText());
						// The mobile number also fills the nickname field.
						paramObject.put("nickname", "" + mobilenum.getText());
						// Only the MD5 digest of the password is sent, and the same digest is
						// stored locally after login.
						paramObject.put("password", MD5Util.MD5("" + pwd.getText()));
						paramObject.put("phonemodel", android.os.Build.MODEL);
						paramObject.put("isTianmeng", true);// 天盟产品手机
						paramObject.put("phoneosversion", Build.VERSION.SDK);
						paramObject.put("softwareversion", "1.0.2");
						paramObject.put("userfrom", "android");
						JSONObject jsonObject = new JSONObject();
						jsonObject.put("params", paramObject);
						jsonObject.put("method", "doLogin");
						// the request carries the password hash, so only the method is logged
						LogUtil.logMsg(LoginActivity.this, "JsonObject=================" + jsonObject.optString("method"));
						// The reply comes later through doReceive, with this activity as the
						// listener.
						minaSSLUtil.sendSSLMsg(jsonObject.toString(), LoginActivity.this);
					} catch (Exception e) {
						e.printStackTrace();
					}
				}
			}
		});
		forgetPasswordButton.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View arg0) {
				Intent intent = new Intent(LoginActivity.this, ForgetPasswordStep1Activity.class);
				startActivity(intent);
			}
		});
	}

	/**
	 * Waits 998 ms and then asks the input method to show the keyboard for the mobile number
	 * field; the timer runs once and is cancelled inside its own task.
	 */
	public void focusEdit() {
		final Timer timer = new Timer();
		timer.schedule(new TimerTask() {
			@Override
			public void run() {
				InputMethodManager inputManager = (InputMethodManager) mobilenum.getContext().getSystemService(Context.INPUT_METHOD_SERVICE);
				inputManager.showSoftInput(mobilenum, 0);
				timer.cancel();
			}

		}, 998);
	}

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.login_new_pannel);
		initCommonHeader("登录");
		// AUTO_ISCHECK is set in handleMessage after a full login. hasPwd decides whether
		// auto-login goes through gesture verification first.
		sp = getSharedPreferences("KSmartLoginInfo", Context.MODE_PRIVATE); 
		boolean isAutoCheck = sp.getBoolean("AUTO_ISCHECK", false);
		if (isAutoCheck) {
			boolean hasPwd = sp.getBoolean("hasPwd", false);
			if (!hasPwd) {
				Intent intent = new Intent(LoginActivity.this, MainActivity.class);
				startActivity(intent);
				// Also closes the chooser screen, so pressing back on the next screen does not
				// return to it.
				if (LoginOrRegistActivity.lra != null) {
					LoginOrRegistActivity.lra.finish();
				}
				finish();
				return;
			} else {
				Intent intent = new Intent(LoginActivity.this, GestureVerifyActivity.class);
				startActivity(intent);
				if (LoginOrRegistActivity.lra != null) {
					LoginOrRegistActivity.lra.finish();
				}
				finish();
				return;
			}
		}
		// These run only when no auto-login happened. The handler exists before any reply can post
		// to it.
		initView();
		focusEdit();
		minaSSLUtil = new MinaSSLUtil(LoginActivity.this);
		handler = new Handler(LoginActivity.this);
		minaSSLUtil = new MinaSSLUtil(LoginActivity.this);
	}

	@Override
	protected void onActivityResult(int requestCode, int resultCode, Intent data) {
		// Any returned data is treated as a finished registration or login and opens MainActivity,
		// which the no-history flag keeps out of the back stack. A result without data is ignored.
		if (data != null) {
			Intent intent = new Intent(LoginActivity.this, MainActivity.class);
			intent.addFlags(Intent.FLAG_ACTIVITY_NO_HISTORY);
			startActivity(intent);
			if (LoginOrRegistActivity.lra != null) {
				LoginOrRegistActivity.lra.finish();
			}
			finish();
		}
	}

	@Override
	protected void onDestroy() {
		finish();
		super.onDestroy();
	}

	/**
	 * 下载用户信息
	 */
	private void downUserInfo(String msg) {
		// Expects res to hold a JSON object whose method is getUserInfo, together with a datalist
		// array. A non-empty list replaces every stored UserModel, while an empty list only shows
		// a failure toast.
		FinalDb db = FinalDb.create(LoginActivity.this);
		try {
			JSONObject jsonObject = new JSONObject(msg);
			String string = "" + jsonObject.get("res");
			if (string != null && !"".equals(string)) {
				JSONObject jObject = new JSONObject(string);
				String method = "" + jObject.get("method");
				if ("getUserInfo".equals(method)) {
					// Each entry is stored with the mobile number and password hash taken from the
					// form, not from the reply.
					JSONArray jsonArray = new JSONArray(jsonObject.get("datalist").toString());
					if (jsonArray.length() != 0) {
						db.deleteAll(UserModel.class);
						for (int i = 0; i < jsonArray.length(); i++) {
							JSONObject nObject = (JSONObject) jsonArray.get(i);
							UserModel userModel = new UserModel();
							userModel.setBirthday("" + nObject.getString("birthday"));
							userModel.setNickname("" + nObject.getString("nickname"));
							// A points value of "null" from the server is stored as "0".
							userModel.setPoints(("null".equals("" + nObject.getString("points")) ? "0" : "" + nObject.getString("points")));
							userModel.setSex("" + nObject.getString("sex"));
							userModel.setUserId("" + nObject.getString("userid"));
							userModel.setMobilenum("" + mobilenum.getText());
							userModel.setPwd(MD5Util.MD5("" + pwd.getText()));
							UserDao.saveUser(LoginActivity.this, userModel);
							// Image errors are caught for each user, so a missing imageData key
							// does not stop the profile save.
							try {
								String imageData = nObject.getString("imageData");
								String imageType = nObject.getString("imageType");
								SceneUtil.saveImage(LoginActivity.this, imageData, imageType);
							} catch (Exception e) {
								e.printStackTrace();
							}
						}
						isGetUserInfoOk = true;
						Message message = Message.obtain();
						message.what = 3;
						handler.sendMessage(message);
					} else {
						Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
					}
				}
			} 
		} catch (Exception e) {
			// Any parse error, such as a missing res or datalist key, is reported as a login
			// failure.
			handler.sendEmptyMessage(2);
		}
	}

	private void loginBack(String msg) {
		try {
			// The res field is itself JSON text. A code of "fail" means the login was rejected,
			// and any other code value is stored as the user id; a missing code key throws and
			// ends in the catch.
			JSONObject jsonObject = new JSONObject(msg);
			String string = "" + jsonObject.get("res");
			if (string != null && !"".equals(string)) {
				JSONObject jObject = new JSONObject(string);
				if (jObject.get("code").equals("fail")) {
					handler.sendEmptyMessage(2);
					return;
				} else {
					LocalInfoUtil.saveValue(LoginActivity.this, "userinfo", "userid", "" + jObject.get("code"));
					LocalInfoUtil.saveValue(LoginActivity.this, "userinfo", "username", "" + mobilenum.getText());
					LocalInfoUtil.saveValue(LoginActivity.this, "userinfo", "userpwd", MD5Util.MD5("" + pwd.getText()));
					// Message 1 moves on to the profile request through handleMessage.
					handler.sendEmptyMessage(1);
				}
			} 
		} catch (Exception e) {
			handler.sendEmptyMessage(2);
		}
	}

	private void sendGetUserInfo() {
		try {
			// Reads the user id that loginBack stored just before it posted message 1.
			String userid = LocalInfoUtil.getValueFromSP(this, "userinfo", "userid");
			JSONObject jsonObject = new JSONObject();
			try {
				jsonObject.put("method", "getUserInfo");
				JSONObject userInfo = new JSONObject();
				userInfo.put("userid", userid);
				jsonObject.put("data", userInfo);
			} catch (Exception e) {
				e.printStackTrace();
			}
			LogUtil.logMsg(LoginActivity.this, "updatata======" + jsonObject.toString());
			// Any exception while sending is caught and ignored.
			minaSSLUtil.sendSSLMsg(jsonObject.toString(), this);
		} catch (Exception e) {
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		if (msg.what == 1) {
			sendGetUserInfo();
		}
		if (msg.what == 2) {
			if(myDialog!=null)
				myDialog.dismiss();
			Toast.makeText(LoginActivity.this, "登录失败", Toast.LENGTH_SHORT).show();
		}
		// Message 3 is ignored unless the profile save has finished.
		if (msg.what == 3 && isGetUserInfoOk) {
			// AUTO_ISCHECK makes later launches skip the form, here in onCreate and in
			// LoginOrRegistActivity.
			sp.edit().putBoolean("AUTO_ISCHECK", true).commit();
			sp.edit().putBoolean("ISLOGIN", true).commit();

			Intent intent = new Intent(LoginActivity.this, MainActivity.class);
			startActivity(intent);
			myDialog.dismiss();
			if (LoginOrRegistActivity.lra != null) {
				LoginOrRegistActivity.lra.finish();
			}
			finish();
		}
		// Returning true marks every message as handled.
		return true;
	}

	@Override
	public void doReceive(String msg) {

		// Replies are routed by substring and both checks always run, so a reply that contains
		// both method names goes to both parsers.
		if (msg.contains("doLogin")) {
			loginBack(msg);
		}

		if (msg.contains("getUserInfo")) {
			downUserInfo(msg);
		}
	}

	@Override
	public boolean onCreateOptionsMenu(Menu menu) {
		super.onCreateOptionsMenu(menu);
		return super.onCreateOptionsMenu(menu);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		// Only home finishes the screen, yet every item is reported as handled.
		switch (item.getItemId()) {
		case android.R.id.home:
			finish();
			break;
		}
		return true;
	}

	@Override
	public void initHongMiHeader() {
		TextView hongmi_header_title = (TextView) findViewById(R.id.hongmi_header_title);
		hongmi_header_title.setText(getResources().getString(R.string.loginnew));
		hongmi_header_title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				LoginActivity.this.finish();
			}
		});

		ImageButton hongmi_header_back = (ImageButton) findViewById(R.id.hongmi_header_back);
		// Finishes on any touch event, including the first press, without waiting for a click.
		hongmi_header_back.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				LoginActivity.this.finish();
				return true;
			}
		});
	}

	@Override
	public void doReceive(Intent intent) {
	}

	@Override
	public void XmppConnectionEvent(XmppConnectionEvent xe) {
	}
}
