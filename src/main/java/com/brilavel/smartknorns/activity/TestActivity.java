/*
 * Test screen that sends device commands over XMPP and waits for the replies. The open, close and
 * ring buttons show a wait popup, set isWait and start two threads: a sendMessageThread with tag
 * 1, 2 or 3, and a waitTextThread that animates dots. startOperate sends an operate command and
 * waits up to 3 s on operateCondition, which doReceive signals when an "operate#3035#learn#" reply
 * arrives. It then calls check, which waits the same way on checkCondition until a reply contains
 * ok or fail; that reply dismisses the popup and clears isWait. Timed-out waits resend while
 * isWait holds. The query button requests friend status, and Mina replies reach receiveMsg.
 */
package com.brilavel.smartknorns.activity;

import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.ViewGroup.LayoutParams;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.brilavel.smartknorns.base.SuperBaseActivity;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.XMPPUtil;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.commonutil.mina.MinaSSLReceiveListener;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;

import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import org.apache.mina.core.session.IoSession;

public class TestActivity extends SuperBaseActivity implements MinaListener, MinaResponseTimeOutListener, MinaSSLReceiveListener  {
	
	View mainLayout;
	ImageButton cancelImage;
	
	TextView waitTextView;
	private PopupWindow popupWindow;
	private View popupWindowView;
	private Handler handler;
	
	/**
	 * One lock guards both conditions. doReceive signals operateCondition when the operate
	 * acknowledgement arrives, and checkCondition when a check result with ok or fail arrives.
	 */
	private Lock lock;
	private Condition operateCondition;
	private Condition checkCondition;
	
	public String mac = "28-d9-8a-00-42-9d";
	
	private MinaHandler minaHandler;
	
	/**
	 * True while the wait popup is shown. Clearing it stops the resend loops in startOperate and
	 * check and ends waitTextThread.
	 */
	boolean isWait=false;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.test);
		
		lock = new ReentrantLock();
		operateCondition = lock.newCondition();
		checkCondition = lock.newCondition();
		
		// Passed to the friend-status request so Mina replies come back through this activity's
		// listener methods.
		minaHandler = new MinaHandler(this, this);
		
		popupWindowView = ((LayoutInflater)getSystemService(Context.LAYOUT_INFLATER_SERVICE)).inflate(R.layout.wait_popwindow, null);
		Drawable background = popupWindowView.getBackground();
		background.setAlpha(230);
		popupWindowView.setBackgroundDrawable(background);
		waitTextView=(TextView)popupWindowView.findViewById(R.id.waitText);
		cancelImage=(ImageButton)popupWindowView.findViewById(R.id.cancelImage);
		
		popupWindow = new PopupWindow(popupWindowView, LayoutParams.FILL_PARENT, LayoutParams.FILL_PARENT, true);
		popupWindow.setAnimationStyle(R.style.popupAnimation);
		
		mainLayout=findViewById(R.id.mainLayout);
		
		cancelImage.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popupWindow.dismiss();
				isWait = false;
				quit();//发送退出学习指令
			}
		});
		
		// Dispatches on arg1: 1 sets the wait text, 111 feeds doReceive, 101 shows a friend-status
		// reply, and 102 shows a ring toast.
		handler = new Handler(){

			@Override
			public void handleMessage(Message msg) {
				if(msg.arg1 == 1){
					Bundle bundle = msg.getData();
					if(bundle!=null){
						String text = bundle.getString("text");
						waitTextView.setText(text);
					}
				}
				
				if(msg.arg1 == 111) {
					String backString = msg.obj.toString();
					doReceive(backString);
				}
				if(msg.arg1 == 101){
					String body = msg.obj.toString();
					Toast.makeText(TestActivity.this, body, Toast.LENGTH_SHORT).show();
					// A reply such as "a%b%c%x#y#z" gives fourth field "x#y#z"; only the first '#'
					// piece that contains mac is shown. Replies with fewer than four '%' fields
					// are ignored.
					String[] sArr = body.split("%");
					if (sArr.length < 4) {
						return;
					}
					
					String[] cArr = sArr[3].split("#");
					
					//显示包含当前设备mac的字段
					for (String ss : cArr) {
						if (ss.contains(mac)) {
							TextView tv = (TextView)findViewById(R.id.showData);
							tv.setText(ss);
							return;
						}
					}
				}
				if(msg.arg1 == 102) {
					//动作提示
					Toast.makeText(TestActivity.this, "ring", Toast.LENGTH_SHORT).show();
				}
			}
		};
		
		Button open = (Button)findViewById(R.id.open);
		Button close = (Button)findViewById(R.id.close);
		Button ring = (Button)findViewById(R.id.ring);
		Button query = (Button)findViewById(R.id.query);
		
		open.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				
				// The open, close and ring handlers differ only in the tag, which selects
				// dsens#on, dsens#off or dring.
				popupWindow.showAtLocation(mainLayout, Gravity.CENTER, 0,0);
				isWait = true;
				new sendMessageThread(1).start();
				new waitTextThread().start();
			}
		});
		
		close.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popupWindow.showAtLocation(mainLayout, Gravity.CENTER, 0,0);
				isWait = true;
				new sendMessageThread(2).start();
				new waitTextThread().start();
			}
		});
		
		ring.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				popupWindow.showAtLocation(mainLayout, Gravity.CENTER, 0,0);
				isWait = true;
				new sendMessageThread(3).start();
				new waitTextThread().start();
			}
		});
		
		query.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				
				checkFriendsStatus();
			}
		});
	}
	
	public void checkFriendsStatus() {
    	String phoneMac = NetUtil.getMacAddress(this).replaceAll(":", "-").toLowerCase();
    	String toName = "xx@getFriendsStatusNew.device-cloud.example";
		// Builds "wan_phone%<phoneMac>%nopassword%getfriend%freq".
		String ctr = "wan_phone" + "%" + phoneMac + "%" + "nopassword" + "%" + "getfriend" + "%" + "freq";
		
			// The reply is expected through minaHandler and then receiveMsg, which posts it as
			// arg1 101.
			XMPPUtil.getInstance(this).sendEncodeMessage(toName, ctr, this, null, null, null, "getFriendsStatusNew", minaHandler);
    }
	
	public void quit()
	{
		String phoneMac = NetUtil.getMacAddress(this).replaceAll(":", "-").toLowerCase();
		String toName = mac+"@device-cloud.example";
		// Sent from the popup's cancel button, after isWait has been cleared.
		String ctr = "wan_phone" + "%" + phoneMac + "%" + "password" + "%" + "operate#3035#quit" + "%" + "uart";
		
		XMPPUtil.getInstance(this).sendEncodeMessage(toName, ctr, this, new Handler(), phoneMac, null, "", null);
	}
	
	//tag==1:dsens#on；tag==2:dsens#off；tag==3:dring
	public void startOperate(int tag)
	{
		// Any tag other than 2 or 3 falls back to dsens#on.
		String fre="dsens#on";
		if (tag==2) {
			fre="dsens#off";
		}
		else if(tag == 3) {
			fre = "dring";
		}
		
		String phoneMac = NetUtil.getMacAddress(this).replaceAll(":", "-").toLowerCase();
		String toName = mac+"@device-cloud.example";
		// For tag 2 this gives "wan_phone%<phoneMac>%password%operate#3035#learn#dsens#off%uart".
		String ctr = "wan_phone" + "%" + phoneMac + "%" + "password" + "%" + "operate#3035#learn#"+fre + "%" + "uart";
		
		XMPPUtil.getInstance(this).sendEncodeMessage(toName, ctr, this, handler, phoneMac, null, "", null);
		
		try {
			lock.lock();
			// await returns false if no signal arrives within 3 seconds. startOperate then resends
			// by calling itself while isWait holds; a signal moves on to check with the same tag.
			boolean answered = operateCondition.await(3, TimeUnit.SECONDS);
			lock.unlock();
			if (!answered) {
				if(isWait)
				startOperate(tag);
			}else {
				//收到返回
				check(tag);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	public void check(int tag)
	{
		String fre="dsens#on";
		if (tag==2) {
			fre="dsens#off";
		}else if(tag==3){
			fre = "dring";
		}
		
		String phoneMac = NetUtil.getMacAddress(this).replaceAll(":", "-").toLowerCase();
		String toName = mac+"@device-cloud.example";
		String ctr = "wan_phone" + "%" + phoneMac + "%" + "password" + "%" + "check#3035#learn#"+fre + "%" + "uart";
		
		XMPPUtil.getInstance(this).sendEncodeMessage(toName, ctr, this, handler, phoneMac, null, "", null);
		
		try {
			lock.lock();
			// Same pattern as startOperate. A timeout resends the check while isWait holds, and a
			// signal ends the chain, because doReceive has already closed the popup.
			boolean answered = checkCondition.await(3, TimeUnit.SECONDS);
			lock.unlock();
			if (!answered) {
				if(isWait)
				check(tag);
			}
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Runs the blocking send-and-wait chain off the UI thread, because the condition waits block.
	 */
	class sendMessageThread extends Thread {

		private int flag = 1;

		public sendMessageThread(int _flag) {
			flag = _flag;
		}
		
		public void run() {

			startOperate(flag);
		}
		
		
	}
	
	
	class waitTextThread extends Thread{
		private int i=1;
		@Override
		public void run() {
			// For i = 2 the text is the waiting text, two dots and four spaces, so the dots and
			// spaces always add up to six. The text updates every 300 ms, and i wraps from 6 back
			// to 1.
			while (isWait) {
				String text="等待中";
				for(int j=0;j<i;j++)
				{
					text+=".";
				}
				for(int j=0;j<6-i;j++)
				{
					text+=" ";
				}
				
				Message msg = new Message();
				Bundle bundle=new Bundle();
				bundle.putString("text", text);
				msg.setData(bundle);
				msg.arg1=1;
				handler.sendMessage(msg);
				
				
				try {
					Thread.sleep(300);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				i++;
				if (i > 6) {
					i=1;
				}
			}
		}
	}

	@Override
	public void initHongMiHeader() {
		
	}

	@Override
	public void doReceive(Intent intent) {
		String body = intent.getStringExtra("msgBody");
		doReceive(body);
		if (body.contains("ring")) {
			// obtainMessage(0, 102, 0) sets what=0, arg1=102 and arg2=0, which routes the message
			// to the ring toast.
			handler.obtainMessage(0, 102, 0).sendToTarget();
		}
	}

	@Override
	public void XmppConnectionEvent(XmppConnectionEvent event) {
		doReceive(event.msg);
	}

	@Override
	public void doReceive(String body) {
		String[] sArr = body.split("%");
				if (sArr.length < 4) {
					return;
				}
				// Any reply whose fourth field begins with the operate prefix counts as an
				// acknowledgement, whatever follows it.
				if (sArr[3].startsWith("operate#3035#learn#")) {
					
					//收到设置成功
					lock.lock();
					operateCondition.signalAll();
					lock.unlock();
				}
				if (sArr[3].startsWith("check#3035#learn#")) {
					//收到确认结果
					if (sArr[3].contains("ok") || sArr[3].contains("fail")) {
						
						lock.lock();
						checkCondition.signalAll();
						lock.unlock();
						
						popupWindow.dismiss();
						isWait = false;
						if (sArr[3].contains("fail")) {
							Toast.makeText(TestActivity.this, "学习发生错误", Toast.LENGTH_SHORT).show();
						}
					}
				}
				return;
	}

	@Override
	public void doWhenTimeOut(IoSession msgFrom) {
		
	}

	@Override
	public void receiveMsg(Object msg) {
		
		// Posts the raw Mina message to handler as arg1 101, so the TextView and toast updates run
		// on the handler's thread.
		Message msg1 = new Message();
		msg1.arg1 = 101;
		msg1.obj = msg;
		handler.sendMessage(msg1);
	}
}
