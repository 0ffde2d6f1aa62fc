/*
 * Lets the signed-in user set a new password. The finish button requires both fields to match and
 * to be at least six characters long. It then sends the MD5 digest with the user id as an
 * "updatePwd" JSON request through MinaSSLUtil. A matching reply passes through doReceive and the
 * Handler to handleMessage, which shows the result and closes the screen on success.
 */
package com.brilavel.smartknorns.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.Toast;

import com.brilavel.smartknorns.base.RootActivity;
import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.commonutil.LogUtil;
import com.brilavel.smartknorns.commonutil.MD5Util;
import com.brilavel.smartknorns.commonutil.mina.MinaSSLReceiveListener;
import com.brilavel.smartknorns.commonutil.mina.MinaSSLUtil;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class UpdatePwdActivity extends RootActivity implements Handler.Callback,MinaSSLReceiveListener {
	
	/**
	 * 输入前的输入框
	 */
	private EditText pwd;
	
	/**
	 * 用户id
	 */
	private String userid;
	
	private EditText comPwd;
	
	private Button comBtn;
	
	private SuperProgressDialog myDialog;
	
	private Handler handler;
	
	private MinaSSLUtil minaSSLUtil;
	
	@Override
	public void onResume() {
	   super.onResume();
	   try {
		   MobclickAgent.onResume(this);
	   }catch(Exception ex) {
		   ex.printStackTrace();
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
		setContentView(R.layout.update_pwd);
		
		//通用头初始化
		this.initCommonHeader();
		commonheadertitle.setText(this.getResources().getString(R.string.update_pwd_title));
		commonheaderrightbtn.setVisibility(View.INVISIBLE);
		commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
		commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UpdatePwdActivity.this.finish();
			}
		});
		
		pwd=(EditText) this.findViewById(R.id.pwd);
		comPwd=(EditText) this.findViewById(R.id.confirmpwd);
		comBtn=(Button) this.findViewById(R.id.finishbtn);
		handler=new Handler(this);
		minaSSLUtil=new MinaSSLUtil(this);
		
		// Reads the user id from the "userinfo" preferences; it is sent alongside the digest.
		this.userid=LocalInfoUtil.getValueFromSP(this, "userinfo", "userid");
		
		comBtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				String pwdTxt = ""+pwd.getText();
				String comPwdTxt = ""+comPwd.getText();
				
				// The match is checked before the length. So "abc" and "abd" give the mismatch
				// toast, while "abc" in both fields gives the length toast.
				if(!pwdTxt.equals(comPwdTxt)) {
					Toast.makeText(UpdatePwdActivity.this, "两次密码不一致", Toast.LENGTH_SHORT).show();
					return;
				}
				
				if(pwdTxt.length()<6) {
					Toast.makeText(UpdatePwdActivity.this, "密码长度不能小于六位", Toast.LENGTH_SHORT).show();
					return;
				}
				
				JSONObject paramObject=new JSONObject();
				JSONObject jsonObject=new JSONObject();
				try {
					// Only the MD5 digest of the password is put in the request, never the typed
					// text.
					paramObject.put("pwd",MD5Util.MD5(""+pwdTxt));
					paramObject.put("userid",userid);
					
					jsonObject.put("params", paramObject);
					jsonObject.put("method", "updatePwd");
					
					// 不记录密码摘要
					LogUtil.logMsg(UpdatePwdActivity.this, "JsonObject================="+jsonObject.optString("method"));
					
					// The activity is the receive listener, so the reply returns through
					// doReceive(String).
					minaSSLUtil.sendSSLMsg(jsonObject.toString(), UpdatePwdActivity.this);
				}catch(Exception ex) {
					
				}
			}
		});
	}

	@Override
	public void doReceive(String str) {
		
		// Replies that do not contain "updatePwd" are ignored.
		if(str.contains("updatePwd")) {
			Message message=Message.obtain();
			message.what=1;
			message.obj=str;
			handler.sendMessage(message);
		}
	}

	@Override
	public boolean handleMessage(Message msg) {
		try {
			
			String msgStrObj="";
			switch(msg.what) {
			case 1:
				msgStrObj=""+msg.obj;
				
				// Parsed like the nickname reply, with "res" read as JSON text. Here any parse
				// exception is swallowed, so a malformed reply leaves the screen unchanged and
				// shows no toast.
				JSONObject jsonObject = new JSONObject(msgStrObj);
				String string = ""+jsonObject.get("res");
				
				if(myDialog!=null) {
					myDialog.dismiss();
				}
				
				if(string==null||"".equals(string)) {
					break;
				}
				
				JSONObject jObject = new JSONObject(string);
				// Success only closes the screen; no local user data is changed.
				if(jObject.get("code").equals("fail")) {
					Toast.makeText(this, "修改失败", Toast.LENGTH_SHORT).show();
				}else {
					Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show();
					this.finish();
				}
				break;
			}
			
		}catch(Exception ex) {
			
		}
		
		// Returning true marks the message as handled, so the Handler does not process it further.
		return true;
	}
	
	@Override
	public void initHongMiHeader() {
		
	}

	@Override
	public void doReceive(Intent intent) {
		
	}

	@Override
	public void XmppConnectionEvent(XmppConnectionEvent xmppEvent) {
		
	}
}
