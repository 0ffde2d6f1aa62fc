/*
 * Shows one device's current and available firmware and drives a remote upgrade over the messaging
 * channel. onCreate reads the versions, type, notes and MAC from the intent extras, then loads the
 * device record for its password and version. A click checks permission and version order, opens a
 * timed progress dialog, and sends a wan_phone firmware command through Smart2Thread with a
 * download URL chosen by firmware type. Replies arriving through receiveMsg, doReceive or
 * XmppConnectionEvent go to doBack. doBack either forwards a reply to handleMessage as code 444 or
 * starts a two-second timer that posts 333 to send check commands. handleMessage shows the
 * percentage, gives up after too many zero readings, and after ok waits 8 or 50 seconds before
 * posting 555 to finish.
 */
package com.brilavel.smartknorns.activity;

import android.content.Intent;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.brilavel.smartknorns.base.RootActivity;
import com.brilavel.smartknorns.commonutil.HMTitleUtil;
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

import java.util.Timer;
import java.util.TimerTask;

import org.apache.mina.core.session.IoSession;

public class UpdateFirewareDetailActivity extends RootActivity implements Handler.Callback,MinaListener,
	MinaResponseTimeOutListener, View.OnClickListener{
	private TextView fire_new_version;
	private TextView fire_now_version;
	private TextView fire_sm;
	private TextView device_mac;
	private ImageButton fireware_update_btn;
	private TextView fireware_title;
	private String firewareold;
	private String firewarenew;
	private String firewaretype;
	private MinaHandler minaHandler;
	private SuperProgressDialog dialgo;
	private String pwd;
	/**
	 * One-shot timer for the wait while the device restarts after an upgrade.
	 */
	private Timer timer;
    private String mac;
	/**
	 * True between onStart and onStop; while it is false, doBack ignores replies and the restart
	 * timer posts nothing.
	 */
	private boolean isOpen;
	private Handler handler;
	/**
	 * Counts progress replies that read 0; once it exceeds four, the wait ends with a timeout
	 * toast.
	 */
	private int index_0;
	/**
	 * Sends check commands every two seconds; it is replaced on each click and cancelled on dialog
	 * timeout, stall, completion or destroy.
	 */
	private Timer checkStatusTimer;
	/**
	 * Stops the poll from being scheduled twice; stopCheckStatus also sets it so that later
	 * replies cannot restart polling.
	 */
	private boolean checkStatusStarted;
	/**
	 * Set for version-2 devices whose current firmware string sorts at or after SW_VER6.0; every
	 * reply from such devices is treated as a progress report.
	 */
	private boolean isShowPoint;
	private DeviceModel dm;
	@Override
    public void onResume(){
        super.onResume();
        try {
        	 MobclickAgent.onResume(this);
        } catch (Exception e) {
           e.printStackTrace();
        } 
    }
    
    public void onPause(){
        super.onPause();
        MobclickAgent.onPause(this);
   }
    
    protected void onStart(){
		isOpen = true;
		super.onStart();
	}
	
	protected void onStop(){
		isOpen = false;
		super.onStop();
	}
	
	@Override
	protected void onDestroy(){
		// Cancels both timers so no pending TimerTask posts to the handler after the screen is
		// gone.
		stopCheckStatus();
		if(timer != null){
			timer.cancel();
		}
		super.onDestroy();
	}
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.fireware_detail);		
		initCommonHeader();
		commonheadertitle.setText(getResources().getString(R.string.updatefireware_tite));
		commonheaderrightbtn.setVisibility(View.INVISIBLE);
		commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
		commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {			
			@Override
			public void onClick(View v) {
				UpdateFirewareDetailActivity.this.finish();				
			}
		});
		minaHandler = new MinaHandler(this, this);
		handler = new Handler(this);
		Bundle b = new Bundle();
		// The extras must be present, since they are read without a null check; the new Bundle is
		// replaced at once.
		b = getIntent().getExtras();
		firewareold = b.getString("firewareold");
		firewarenew = b.getString("firewarenew");
		firewaretype = b.getString("firewaretype");
		String sm = b.getString("sm");
		String firewaretitle = b.getString("firewaretitle");
		mac = b.getString("mac");
		// The device must be in the local database; its password goes into every command.
		dm = DeviceDao.getDeviceByMac(this, mac);
		// This is a string comparison, not a numeric one: SW_VER5.9 sorts before SW_VER6.0 and
		// fails the test.
		if(dm.getVersion()==2&&firewareold.compareTo("SW_VER6.0")>=0){
			isShowPoint = true;
		}
		pwd = dm.getPassword();
		fireware_title = (TextView)findViewById(R.id.fireware_title);
		fire_new_version = (TextView)findViewById(R.id.fire_new_version);
		fire_now_version = (TextView)findViewById(R.id.fire_now_version);
		device_mac = (TextView)findViewById(R.id.device_mac);
		device_mac.setText("设备mac："+mac);
		fire_sm = (TextView)findViewById(R.id.fire_sm);
		fireware_update_btn = (ImageButton)findViewById(R.id.fireware_update_btn);
		fireware_update_btn.setOnClickListener(this);		
		Resources res = getResources();	
		// Chooses the icon by firmware type; any type other than k2 and k2pro gets the third icon.
		if("k2".equals(firewaretype)){
			Drawable br_icon = res.getDrawable(R.drawable.addscene_type3);
			br_icon .setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
			fireware_title.setCompoundDrawables(null, br_icon, null, null);
		}else if("k2pro".equals(firewaretype)){
			Drawable br_icon = res.getDrawable(R.drawable.addscene_type17);
			br_icon .setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
			fireware_title.setCompoundDrawables(null, br_icon, null, null);
		}else{
			Drawable br_icon = res.getDrawable(R.drawable.addscene_type14);
			br_icon .setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
			fireware_title.setCompoundDrawables(null, br_icon, null, null);
		}
		fireware_title.setText(firewaretitle);
		fire_new_version.setText(firewarenew);
		// Shows only the text before the first hyphen as the current version.
		fire_now_version.setText(firewareold.split("-")[0]);
		// The value nothing means there are no release notes, and it is shown as empty text.
		if("nothing".equals(sm)){
			sm = "";
		}
		fire_sm.setText(sm);
	}
	
	@Override
	public void onClick(View arg0) {
		// Devices whose auth flag is n are refused before anything is sent.
		if("n".equals(dm.getIsAuth())){
			Toast.makeText(this, "您无权限升级该插座",Toast.LENGTH_LONG).show();
		}else if(firewarenew.compareTo(firewareold) <= 0&&!"none".equals(firewareold)){
			Toast.makeText(this, "未发现新版本",Toast.LENGTH_LONG).show();
		}else{
			// For k2, the text from the seventh character decides the dialog message; SW_VER5.6
			// gives 5.6, which is not above 5.6, so the update message is used.
			if("k2".equals(firewaretype)&&firewareold.length()>6&&firewareold.substring(6).compareTo("5.6")<=0){
				dialgo = ShowDialogUtil.showSuperProgressDiaglog(this, 
						getResources().getString(R.string.title_alert),
						getResources().getString(R.string.update),65000, new SuperProgressDialog.OnTimeOutListener(){					
					@Override
					public void onTimeOut(SuperProgressDialog dialog) {
						stopCheckStatus();
					}				
				});
			}else if("k2".equals(firewaretype)){
				dialgo = ShowDialogUtil.showSuperProgressDiaglog(this, 
						getResources().getString(R.string.title_alert),
						getResources().getString(R.string.update_new),65000, new SuperProgressDialog.OnTimeOutListener(){					
					@Override
					public void onTimeOut(SuperProgressDialog dialog) {
						stopCheckStatus();
					}				
				});
			}else{				
				// Other types get 85 seconds instead of 65 and an extra timeout toast; every
				// dialog timeout stops the status poll.
				dialgo = ShowDialogUtil.showSuperProgressDiaglog(this, 
						getResources().getString(R.string.title_alert),
						getResources().getString(R.string.waiting),85000, new SuperProgressDialog.OnTimeOutListener(){					
					@Override
					public void onTimeOut(SuperProgressDialog dialog) {
						stopCheckStatus();
						Toast.makeText(UpdateFirewareDetailActivity.this,getResources().getString(R.string.timeout),Toast.LENGTH_LONG).show();
					}				
				});
			}
			// Cancels the poll left by an earlier click; a new Timer is needed because a cancelled
			// one cannot be reused.
			if(checkStatusTimer != null){
				checkStatusTimer.cancel();
			}
			checkStatusTimer = new Timer();
			checkStatusStarted = false;
			String cmd="";

			// The phone MAC is sent in lowercase with hyphens, so 0A:1B becomes 0a-1b.
			String phoneMac = NetUtil.getMacAddress(this).replaceAll(":","-").toLowerCase();
			String url = "";
			if("k2".equals(firewaretype)){
				url = "http://vendor.example/k2/k2.bin";
			}else if("mini_w".equals(firewaretype)){
				url = "http://www.vendor.example/k2/user2.bin";
			}else if("mini_b".equals(firewaretype)){
				url = "http://www.vendor.example/k2/minikpro/user2.bin";
			}else if("k2pro".equals(firewaretype)){
				url = "http://www.vendor.example/k2/pro.bin";
			}
			// Fields are separated by %; an unknown type leaves the URL empty.
			cmd = "wan_phone%"+phoneMac+"%"+pwd+"%"+url+"%"+"firmware";
												
			String userJID = mac+"@xmpp.example";
			Smart2Thread sm = new Smart2Thread(cmd, userJID, this, "", null, null, "",
					minaHandler);
			sm.start();
		
		}
		
	}
	
	@Override
	public void doWhenTimeOut(IoSession session) {
		if(dialgo != null){
			dialgo.dismiss();
		}
		Toast.makeText(this,getResources().getString(R.string.timeout),Toast.LENGTH_LONG).show();
	}

	@Override
	public void receiveMsg(Object message) {
		// String concatenation turns any message object into text, so null becomes the string
		// null.
		String backStr = message + "";
		doBack(backStr);
	}
	@Override
    public void initHongMiHeader() {
      HMTitleUtil.setTitle(getResources().getString(R.string.updatefireware_tite), null, null, this);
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
	
	/**
	 * Replies are handled only while the screen is visible, and only for mini_w, mini_b or
	 * isShowPoint devices.
	 */
	private void doBack(String backStr){
		if(isOpen && ("mini_w".equals(firewaretype)
				||"mini_b".equals(firewaretype)||isShowPoint)){
			// isShowPoint devices pass every reply on as progress; other types pass only replies
			// containing %check#, and their first other reply starts the poll.
			if(isShowPoint){
				Message message = new Message();
				message.what = 444;
				message.obj = backStr;
				handler.sendMessage(message);
			}else if(backStr.contains("%check#")&&!"k2".equals(firewaretype)){
				Message message = new Message();
				message.what = 444;
				message.obj = backStr;
				handler.sendMessage(message);
			}else if(checkStatusTimer != null && !checkStatusStarted){
				checkStatusStarted = true;
				TimerTask checkStatusTask = new TimerTask() {
					@Override
					public void run() {
						Message message = new Message();
						message.what = 333;
						handler.sendMessage(message);
					}
				};
				// The first check comes after two seconds and then every two seconds on the timer
				// thread; the handler moves the send onto the main thread.
				checkStatusTimer.schedule(checkStatusTask, 2000,2000);
			}
		}
	}
	
	private void stopCheckStatus(){
		// Setting the flag as well as cancelling stops doBack from scheduling on the cancelled
		// timer, which would throw IllegalStateException.
		checkStatusStarted = true;
		if(checkStatusTimer != null){
			checkStatusTimer.cancel();
		}
	}
	
	/**
	 * Takes the fourth %-separated field and returns the text after its first #; a%b%c%check#42
	 * gives 42, and a missing part gives null.
	 */
	private String getProgress(String backStr){
		String[] parts = backStr.split("%");
		if(parts.length > 3){
			String[] nums = parts[3].split("#");
			if(nums.length > 1){
				return nums[1];
			}
		}
		return null;
	}

	@Override
	public boolean handleMessage(Message msg) {
		switch(msg.what){
		case 333:
			// A poll tick sends a check command, addressed the same way as the upgrade command.
			String phoneMac = NetUtil.getMacAddress(this).replaceAll(":","-").toLowerCase();
			String cmd = "wan_phone%"+phoneMac+"%"+pwd+"%check%firmware";
			String userJID = mac+"@xmpp.example";
			
			Smart2Thread sm = new Smart2Thread(cmd, userJID, this, "", null, null, "",
					minaHandler);
			sm.start();
		
			break;
		case 444:
			String backStr = msg.obj + "";
			String num = getProgress(backStr);
			if(num == null){
				break;
			}
			// Zero readings add up across replies and are not reset by non-zero progress, so the
			// fifth one ends the wait.
			if(num.equals("0")){
				index_0++;
			}
			if(index_0>4){
				if(dialgo != null){
					dialgo.dismiss();
				}
				checkStatusTimer.cancel();				
				index_0 = 0;
				Toast.makeText(UpdateFirewareDetailActivity.this,"请求超时",Toast.LENGTH_LONG).show();
			}else{
				if(dialgo != null){
					// Every value, ok included, is first shown as a percentage before the ok
					// branch replaces the text.
					dialgo.setMessage("已完成"+num+"%");
				}
				if(num.equals("ok")&& dialgo != null){
					// After ok, version-2 devices get 50 seconds to restart and others get 8
					// seconds before code 555 closes the dialog.
					if(dm.getVersion()==2){
						dialgo.setMessage("设备重启中...");
						checkStatusTimer.cancel();
						timer = new Timer();
						TimerTask checkStatusTask = new TimerTask() {
							@Override
							public void run() {
								if(isOpen){
									Message message = new Message();
									message.what = 555;
									handler.sendMessage(message);
								}
							}
						};
						timer.schedule(checkStatusTask, 50000);
				}else{
					dialgo.setMessage("设备重启中...");
					checkStatusTimer.cancel();
					timer = new Timer();
					TimerTask checkStatusTask = new TimerTask() {
						@Override
						public void run() {
							if(isOpen){
								Message message = new Message();
								message.what = 555;
								handler.sendMessage(message);
							}
						}
					};
					timer.schedule(checkStatusTask, 8000);
				}
				}
			}
			break;	
		case 555:
			// Only the restart timer posts 555, so timer has been set when this runs.
			timer.cancel();
			if(dialgo != null){
				dialgo.dismiss();
			}
			Toast.makeText(UpdateFirewareDetailActivity.this,"升级完成",Toast.LENGTH_LONG).show();
			break;
		}
		return false;
	}
}
