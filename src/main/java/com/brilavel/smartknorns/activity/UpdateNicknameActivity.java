/*
 * Lets the signed-in user change their nickname. The header's complete button validates the text
 * and sends an "updateNickname" JSON request through MinaSSLUtil. doReceive forwards matching
 * replies to handleMessage through a main-thread Handler. handleMessage reads "code" from the
 * reply's "res" object, shows the result, and on success saves the user row through UserDao and
 * closes. userid and userModel are loaded at the end of onCreate, after the listeners are
 * attached.
 */
package com.brilavel.smartknorns.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.util.Log;
import android.view.View;
import android.widget.EditText;
import android.widget.Toast;

import com.brilavel.smartknorns.base.RootActivity;
import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.commonutil.LogUtil;
import com.brilavel.smartknorns.commonutil.mina.MinaSSLReceiveListener;
import com.brilavel.smartknorns.commonutil.mina.MinaSSLUtil;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.database.dao.UserDao;
import com.brilavel.smartknorns.database.model.UserModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class UpdateNicknameActivity extends RootActivity implements Handler.Callback,MinaSSLReceiveListener {
	
	/**
	 * 昵称输入框
	 */
	private EditText nickname;
	
	/**
	 * 用户id
	 */
	private String userid;
	
	private SuperProgressDialog myDialog;
	
	private Handler handler;
	
	private MinaSSLUtil minaSSLUtil;
	
	private UserModel userModel;
	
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
		setContentView(R.layout.update_nickname);
		
		//通用头初始化
		this.initCommonHeader();
		commonheadertitle.setText(this.getResources().getString(R.string.update_nickname_title));
		commonheaderrightbtn.setBackgroundResource(0);
		commonheaderrightbtn.setText(this.getResources().getString(R.string.complete));
		commonheaderrightbtn.setTextColor(this.getResources().getColor(R.color.white));
		
		//完成按钮
		commonheaderrightbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Concatenating with "" turns empty input into "", which the empty check catches.
				String nickName = "" + nickname.getText();
				if(nickName==null||"".equals(nickName)) {
					Toast.makeText(UpdateNicknameActivity.this, "昵称不能为空", Toast.LENGTH_SHORT).show();
				}else {
					
					// Allows at most 7 characters; an 8-character nickname is rejected with a
					// toast and nothing is sent.
					if(nickName.length()>7) {
						Toast.makeText(UpdateNicknameActivity.this, "昵称长度过长", Toast.LENGTH_SHORT).show();
						return;
					}
					
					// Request shape:
					// {"method":"updateNickname","params":{"nickname":...,"userid":...}}. A
					// failure while building or sending is only logged, with no toast.
					JSONObject paramObject=new JSONObject();
					JSONObject jsonObject=new JSONObject();
					try {
						paramObject.put("nickname",nickName);
						paramObject.put("userid",userid);
						
						jsonObject.put("params", paramObject);
						jsonObject.put("method", "updateNickname");
						
						LogUtil.logMsg(UpdateNicknameActivity.this, "JsonObject================="+jsonObject.toString());
						
						// The activity is the receive listener, so the reply arrives through
						// doReceive(String).
						minaSSLUtil.sendSSLMsg(jsonObject.toString(), UpdateNicknameActivity.this);
					}catch(Exception ex) {
						Log.e("update nickname error", ex.toString());
					}
					
				}
			}
		});
		commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
		commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				UpdateNicknameActivity.this.finish();
			}
		});
		
		nickname=(EditText) this.findViewById(R.id.nickname);
		
		handler=new Handler(this);
		minaSSLUtil=new MinaSSLUtil(this);
		
		// Reads the user id from the "userinfo" preferences; both the request and the database
		// lookup use it.
		this.userid=LocalInfoUtil.getValueFromSP(this, "userinfo", "userid");
		
		userModel = UserDao.getUserByUserId(this, userid);
		
	}


	@Override
	public void doReceive(String str) {
		// Only replies whose text contains the method name are handled; all other replies are
		// dropped.
		if(str.contains("updateNickname")) {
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
				
				// "res" may hold a JSON string or an object, since concatenating with "" gives
				// JSON text in either case. A missing key or malformed JSON throws, and the catch
				// below shows the failure toast.
				JSONObject jsonObject = new JSONObject(msgStrObj);
				String string = ""+jsonObject.get("res");
				
				if(myDialog!=null) {
					myDialog.dismiss();
				}
				
				if(string==null||"".equals(string)) {
					break;
				}
				
				JSONObject jObject = new JSONObject(string);
				
				// A "code" equal to "fail" counts as failure; any other value counts as success.
				if(jObject.get("code").equals("fail")) {
					Toast.makeText(this, "修改失败", Toast.LENGTH_SHORT).show();
				}else {
					Toast.makeText(this, "修改成功", Toast.LENGTH_SHORT).show();
					
					//修改成功
					userModel.setNickname(""+jObject.get("code"));
					UserDao.updateUser(this, userModel);
					this.finish();
				}
				break;
			}
			
		}catch(Exception ex) {
			Log.e("update nickname error", ex.toString());
			Toast.makeText(this, "修改失败", Toast.LENGTH_SHORT).show();
		}
		
		// Returning true stops the Handler from passing the message to its own handleMessage.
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
