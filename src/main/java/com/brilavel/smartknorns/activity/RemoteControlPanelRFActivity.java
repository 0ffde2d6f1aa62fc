/*
 * Android screen for one RF-bridged device, found by the "mac" intent extra. Its tiles either open
 * other control screens, create curtain or garage remote-control records with home shortcuts, or
 * run a door-sensor learning session over XMPP. A session starts from a tile or the "mc" flag and
 * shows a full-screen waiting popup. Two background threads then run: one animates the waiting
 * text, and one sends learn and check commands, blocking on lock conditions that doReceive signals
 * when matching replies arrive. Clearing isWait ties it together: it ends the text loop and stops
 * resends, and a successful check replaces older records for the same sensor.
 */
package com.brilavel.smartknorns.activity;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.animation.Animation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.brilavel.smartknorns.base.RootActivity;
import com.brilavel.smartknorns.commonutil.EncryptUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.WifiAdminUtil;
import com.brilavel.smartknorns.commonutil.XMPPUtil;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.commonutil.mina.MinaUtil;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.dao.RemoteControlDao;
import com.brilavel.smartknorns.database.dao.ShortcutDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.RemoteControlModel;
import com.brilavel.smartknorns.database.model.ShortCutModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;
import com.umeng.analytics.MobclickAgent;

import java.util.Date;
import java.util.List;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.locks.Condition;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantLock;

import net.tsz.afinal.FinalDb;

import org.apache.mina.core.session.IoSession;

/**
 * The Mina listener callbacks have empty bodies; replies for this screen reach doReceive through
 * the handler, the intent overload or the XMPP event method instead.
 */
public class RemoteControlPanelRFActivity extends RootActivity  implements MinaListener,
MinaResponseTimeOutListener {
	
    /**
     * FinalDb store used directly to save and list control and shortcut rows; it is created in
     * onCreate, and every click handler below relies on it being set.
     */
    private FinalDb db;
    View mainLayout;
    private ImageView leftImageView;
    TextView waitTextView;
    /**
     * True while a learning session runs. Both worker threads and both retry paths read it, so
     * setting it false stops the dots loop and any resend after the current 3-second wait.
     */
    private boolean isWait = false;
    String mac = "";
    /**
     * Created in onCreate, so its messages run on the main thread. Workers post text frames (arg1
     * 1) and replies (arg1 111) through it, plus close (what 10) and start (what 110) requests.
     */
    private Handler handler;
    
    private View popupWindowView;
    private PopupWindow popupWindow;
    ImageButton cancelButton;
    private Condition condition;
    /**
     * operateCondition and checkCondition pair each sent command with its reply: the sending
     * thread awaits and doReceive signals. Await and signal both need the lock held, which is why
     * every use sits between lock and unlock.
     */
    private Condition operateCondition;
    private Condition checkCondition;
    private Lock lock;
    /**
     * Session code from getCode, set when learning starts; it travels in the learn and check
     * commands and later becomes the dname of the saved door-sensor record.
     */
    public int code;
    View waitPressView;
    
    View meici;
    View miControl;
    View curtainControl;
    View radioControl;
    View garageControl;
    View tvControl;
    View appleTvControl;
    View tmallControl;
    View universalControl;
    
    private DeviceModel deviceModel;
    
    /**
     * Reports the resume to MobclickAgent analytics; an exception there is printed and ignored so
     * the screen still resumes.
     */
    public void onResume() {
		super.onResume();
		try {
			MobclickAgent.onResume(this);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
    public void onPause() {
		super.onPause();
		MobclickAgent.onPause(this);
	}
    

	/**
	 * The back button finishes the screen; the right button is made INVISIBLE, so it is hidden but
	 * still takes its layout space.
	 */
	public void initCommonHeader(java.lang.String title) {
		super.initCommonHeader(title);
		commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
		commonheaderleftbtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
				finish();
			}
		});
		commonheaderrightbtn.setVisibility(View.INVISIBLE);
	}
    
    
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The layout depends on the current Wi-Fi SSID: a null, empty or unmatched name gets
        // remotecontrol_panel_rf, while names starting with 0K_SP3_ or mini_ get the direct
        // variant.
        WifiAdminUtil wd = new WifiAdminUtil(this);
        String ssid = wd.getSSID();
        if(ssid==null||"".equals(ssid)){
        		setContentView(R.layout.remotecontrol_panel_rf);
        }else if(ssid.startsWith("0K_SP3_")||ssid.startsWith("mini_")){
        		setContentView(R.layout.remotecontrol_panel_rf_direct);
        }else{
        		setContentView(R.layout.remotecontrol_panel_rf);
        }
        initCommonHeader("遥控面板");
        db = FinalDb.create(this);
        // mac comes from the launching intent and keys the device lookup; deviceModel is later
        // read for its password and name in every command and saved shortcut.
        mac = getIntent().getStringExtra("mac");
    	deviceModel = DeviceDao.getDeviceByMac(this, mac);
    	
    	 // The lock and conditions are built before the handler exists, because the handler can
    	 // start a session that uses them.
    	 lock = new ReentrantLock();
         condition = lock.newCondition();
         operateCondition = lock.newCondition();
         checkCondition = lock.newCondition();
        
        mainLayout = findViewById(R.id.mainLayout);
        
         
         LayoutInflater layoutInflater = (LayoutInflater) (RemoteControlPanelRFActivity.this
	               .getSystemService(LAYOUT_INFLATER_SERVICE));

		// 使用自定义的视图布局对象创建PopupWindow对象，目的是显示提示框

		popupWindowView = layoutInflater.inflate(R.layout.wait_mc_popwindow, null);
		// Alpha 230 of 255 leaves the popup background slightly see-through over the panel.
		Drawable background = popupWindowView.getBackground();
		background.setAlpha(230);
		popupWindowView.setBackgroundDrawable(background);
		waitTextView = (TextView)popupWindowView.findViewById(R.id.waitText);
		leftImageView = (ImageView)popupWindowView.findViewById(R.id.leftImage);
		cancelButton = (ImageButton)popupWindowView.findViewById(R.id.cancelImage);
		
		// Full-screen and focusable, so the popup takes the touches while learning runs.
		popupWindow = new PopupWindow(popupWindowView, android.view.ViewGroup.LayoutParams.MATCH_PARENT,
				android.view.ViewGroup.LayoutParams.MATCH_PARENT, true); // 创建PopupWindow对象
		popupWindow.setAnimationStyle(R.style.popupAnimation);
		
		
		
		// Cancel ends the session locally, since isWait false stops the dots and any resend, then
		// tells the device to leave learning through quit.
		cancelButton.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View view) {
					popupWindow.dismiss();
					isWait = false;
					quit();
			}
		});
		// Checks arg1 and what in separate if statements, not else-if, so one message can trigger
		// more than one branch. The 110 branch repeats the image5 click steps so a session can
		// start without a tap.
		handler = new Handler(){
        	@Override
            public void handleMessage(Message msg) {
        		if(msg.arg1==1){
	               Bundle bundle =   msg.getData();
	               if(bundle!=null){
	            	   String text = bundle.getString("text");
	            	   waitTextView.setText(text);
	               }
        		}
           		// Raw reply body, parsed on this main thread by doReceive.
           		if (msg.arg1 == 111) {
                    String backString = msg.obj.toString();
                    doReceive(backString);

                }
           		if(msg.what == 10){
           			popupWindow.dismiss();
           		}
           		if(msg.what==110){
           			 try{
           				popupWindow.showAtLocation(mainLayout, Gravity.CENTER, 0, 0);
           				// Slides the arrow 20 dp right and back, 1 s each way, with 20 repeats
           				// after the first run.
           				TranslateAnimation animation = new TranslateAnimation(0f,
						         dip2px(RemoteControlPanelRFActivity.this, 20f), 0f, 0f);
						         animation.setDuration(1000);// 设置动画持续时间
						         animation.setFillAfter(true);
						         animation.setRepeatCount(20);
						         animation.setRepeatMode(Animation.REVERSE);
						         leftImageView.setAnimation(animation);
						         animation.startNow();
						         
						         // A new code per session; isWait is set before the threads start,
						         // otherwise the dots loop would exit at once and timeouts would
						         // not resend.
						         code = getCode();
				           	    isWait = true;
				           	    new sendMessageThread().start();
				           	    new waitTextThread().start();
           			 }catch(Exception e){
           				 e.printStackTrace();
           			 }
           		}
        	}
        };
		try{
			String flag = getIntent().getStringExtra("flag");
			// The mc flag starts learning automatically; posting it 200 ms later lets onCreate
			// finish before the popup is shown on mainLayout.
			if(flag!=null&&flag.equals("mc")){
				handler.sendEmptyMessageDelayed(110, 200);
			}
		}catch(Exception e){
			e.printStackTrace();
		}
    	
    	ImageView magicControl = (ImageView)findViewById(R.id.image6);
    	magicControl.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View v) {
				Intent intent = new Intent(RemoteControlPanelRFActivity.this,MagicControlActivity.class );
				intent.putExtra("mac",mac);
				// An empty controlId is passed here, unlike the curtain and garage screens, which
				// get a saved record id.
				intent.putExtra("controlId","");
				startActivity(intent);
			}
		});
    	meici = findViewById(R.id.image5);
    	meici.setOnClickListener(new OnClickListener() {
			
			@SuppressLint("NewApi") @Override
			public void onClick(View view) {
				// Same session start as the 110 handler branch: popup, arrow animation, new code,
				// then both worker threads.
				popupWindow.showAtLocation(mainLayout, Gravity.CENTER, 0, 0);
				TranslateAnimation animation = new TranslateAnimation(0f,
				         dip2px(RemoteControlPanelRFActivity.this, 20f), 0f, 0f);
				         animation.setDuration(1000);// 设置动画持续时间
				         animation.setFillAfter(true);
				         animation.setRepeatCount(20);
				         animation.setRepeatMode(Animation.REVERSE);
				         leftImageView.setAnimation(animation);
				         animation.startNow();
				         
				         code = getCode();
				         isWait = true;
				         new sendMessageThread().start();
				         new waitTextThread().start();
			}
		});
    	curtainControl = findViewById(R.id.image2);
    	curtainControl.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Seconds since the epoch give the dname its suffix, e.g. 1000 s yields
				// curtain_1000; two taps in the same second produce the same dname.
				int i = (int) ((new Date().getTime())/1000);
				RemoteControlModel controlModel = new RemoteControlModel();
				controlModel.setDname("curtain_" + i);
				controlModel.setName(getResources().getString(R.string.curtain_control));
				controlModel.setPhoto(R.drawable.addscene_type11);
				controlModel.setMac(mac);
				controlModel.setPort(3035);
				controlModel.setType(3);//窗帘
				controlModel.setStatus("open");
				db.save(controlModel);
				
				// The row just saved is taken as the last element findAll returns; its id links
				// the shortcut and is passed to the next screen.
				List<RemoteControlModel> controlModels = db.findAll(RemoteControlModel.class);
				RemoteControlModel controlModel1 = controlModels.get(controlModels.size()-1);
				
				ShortCutModel shortCutModel = new ShortCutModel();
				shortCutModel.setIcon(R.drawable.home_curtain);
				shortCutModel.setIsOn("on");
				shortCutModel.setIsOnline(1);
				// orderNo is the current shortcut count, so with 4 shortcuts already saved the new
				// one gets 4.
				int orderNo = ShortcutDao.getShortcutCount(RemoteControlPanelRFActivity.this);
				shortCutModel.setOrderNo(orderNo);
				shortCutModel.setRelatedid(controlModel1.getId());
				shortCutModel.setShortcutType("curtainRemoteControl");
				shortCutModel.setTitle(getResources().getString(R.string.curtain_control));
				shortCutModel.setDeviceTitle(deviceModel.getName());
				shortCutModel.setPluginType("other");
				
				db.save(shortCutModel);
				Intent intent = new Intent(RemoteControlPanelRFActivity.this,CurtainControlActivity.class);
				intent.putExtra("controlId",controlModel1.getId()+"");
				startActivity(intent);
				
				
			}
		});
    	garageControl = findViewById(R.id.image3);
    	garageControl.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				// Same steps as the curtain tile, but with type 9, garage strings and icons, and
				// GarageControlActivity as the target.
				int i = (int) ((new Date().getTime())/1000);
				RemoteControlModel controlModel = new RemoteControlModel();
				controlModel.setDname("garage_" + i);
				controlModel.setName(getResources().getString(R.string.garage_control));
				controlModel.setPhoto(R.drawable.addscene_type12);
				controlModel.setMac(mac);
				controlModel.setPort(3035);
				controlModel.setType(9);//车库
				controlModel.setStatus("open");
				db.save(controlModel);
				
				List<RemoteControlModel> controlModels = db.findAll(RemoteControlModel.class);
				RemoteControlModel controlModel1 = controlModels.get(controlModels.size()-1);
				
				ShortCutModel shortCutModel = new ShortCutModel();
				shortCutModel.setIcon(R.drawable.home_garage);
				shortCutModel.setIsOn("on");
				shortCutModel.setIsOnline(1);
				int orderNo = ShortcutDao.getShortcutCount(RemoteControlPanelRFActivity.this);
				shortCutModel.setOrderNo(orderNo);
				shortCutModel.setRelatedid(controlModel1.getId());
				shortCutModel.setShortcutType("garageRemoteControl");
				shortCutModel.setTitle(getResources().getString(R.string.garage_control));
				shortCutModel.setDeviceTitle(deviceModel.getName());
				shortCutModel.setPluginType("other");
				
				db.save(shortCutModel);
				Intent intent = new Intent(RemoteControlPanelRFActivity.this,GarageControlActivity.class);
				intent.putExtra("controlId",controlModel1.getId()+"");
				startActivity(intent);
			}
		});
    	universalControl = findViewById(R.id.image4);
    	universalControl.setOnClickListener(new OnClickListener() {
			
			@Override
			public void onClick(View view) {
				Intent intent = new Intent(RemoteControlPanelRFActivity.this,MasterControlActivity.class );
				intent.putExtra("mac",mac);
				// Port 3035 matches the port in every RF command this screen sends.
				intent.putExtra("port",3035);
				startActivity(intent);
			}
		});
    }
    /**
     * Rounds to the nearest pixel by adding 0.5 before truncating: 20 dp at density 1.75 gives
     * 35.5, which becomes 35.
     */
    public static int dip2px(Context context, float dpValue) {
 	   final float scale = context.getResources().getDisplayMetrics().density;
 	   return (int) (dpValue * scale + 0.5f);
 	  }
	@Override
	public void receiveMsg(Object message) {
		
	}
	@Override
	public void doWhenTimeOut(IoSession session) {
		
	}
	
	/**
	 * Builds frames of 1 to 6 dots padded with spaces to six characters, e.g. i of 2 gives two
	 * dots and four spaces, so the text keeps its width. It posts one frame every 300 ms until
	 * isWait is false, wrapping i back to 1 after 6.
	 */
	class waitTextThread extends Thread{
		private int i = 1;
		@Override
		public void run() {
			 while(isWait){ 
	        		String s = "等待中";
	        		for(int j = 0;j<i;j++){
	        			s=s+".";
	        		}
	        		for(int j = 0;j<6-i;j++){
	        			s=s+" ";
	        		}
	        		Message message = new Message();
	        		Bundle bundle = new Bundle();
	        		bundle.putString("text", s);
	        		message.setData(bundle);
	        		message.arg1 = 1;
	        		handler.sendMessage(message);
	        		try {
						Thread.sleep(300);
					} catch (InterruptedException e) {
						e.printStackTrace();
					}
	        		i++;
	        		if(i>6){
	        			i = 1;
	        		}
			}
		}
	};
	/**
	 * Runs startLearn off the main thread, since each attempt blocks for up to 3 s.
	 */
	class sendMessageThread extends Thread{
		
		@Override
		public void run() {
		        	startLearn(mac);
		        }
		
	};
    
    /**
     * Seconds since the epoch, cast to int.
     */
    public int getCode(){
   	    return (int) ((new Date().getTime())/1000);
   	}
    
    /**
     * Sends operate#3035#learn#dsens#code over XMPP, with the phone MAC in lowercase dash form
     * (AA:BB becomes aa-bb) and the device password in the second and third % fields. It then
     * waits up to 3 s for doReceive to signal operateCondition. On a timeout it resends while
     * isWait holds; on a signal it moves on to checkLearn on the same thread.
     */
    public void startLearn(String mac){
   		 	String phoneMac = NetUtil.getMacAddress(RemoteControlPanelRFActivity.this).replaceAll(":", "-").toLowerCase();
				String toAddress = mac + "@xmpp-host.example";
       	    	String message = "wan_phone%" + phoneMac + "%" + deviceModel.getPassword()+ "%operate#3035#learn#dsens#"+code+"%uart";
       	    XMPPUtil.getInstance(this).sendEncodeMessage(toAddress, message, this, handler, phoneMac, deviceModel, "", null);
       	    try {
   				lock.lock();
   				// await returns false on timeout. A signal sent while no thread is waiting is not
   				// kept, so a reply that arrives before the await begins also ends in a timeout and
   				// a resend.
   				boolean b = operateCondition.await(3, TimeUnit.SECONDS);
   				lock.unlock();
   				
   					if(b==false){
   						// no reply in time: retry while still waiting
   						if(isWait){
   							startLearn(mac);
   						}
   					}else{
   						 checkLearn(mac);
   					}
   				
   			} catch (Exception e) {
   				e.printStackTrace();
   			}
    }
    
    /**
     * Polls the learning result with check#3035#learn#dsens#code, resending every 3 s while isWait
     * holds. Only a check reply carrying ok or fail signals checkCondition, which ends this
     * thread; doReceive handles the outcome itself.
     */
    public void checkLearn(String mac){
    	 String phoneMac =NetUtil.getMacAddress(RemoteControlPanelRFActivity.this).replaceAll(":", "-").toLowerCase();
			String toAddress = mac + "@xmpp-host.example";
	    	    String message = "wan_phone%" + phoneMac + "%" + deviceModel.getPassword()+ "%check#3035#learn#dsens#"+code+"%uart";
	    	    XMPPUtil.getInstance(this).sendEncodeMessage(toAddress, message, this, handler, phoneMac, deviceModel, "", null);
	    	    try {
					lock.lock();
					boolean b = checkCondition.await(3, TimeUnit.SECONDS);
					lock.unlock();
					
					if(b==false){
						if(isWait){
							checkLearn(mac);
						}
					}
					
				} catch (Exception e) {
					e.printStackTrace();
				}
    }
    protected void onDestroy() {
        super.onDestroy();
        // Clearing isWait lets the worker threads stop after their current sleep or wait instead
        // of resending.
        isWait = false;
   }
    /**
     * The home and title items both finish the screen, yet the item is still passed to the
     * superclass.
     */
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        }
        if (item.getItemId() == android.R.id.title) {
            finish();
        }
        return super.onOptionsItemSelected(item);
    }
    /**
     * Reply entry points: the msgBody intent extra and the XMPP event both feed the same string
     * parser.
     */
    public void doReceive(Intent intent) {
        String body = intent.getStringExtra("msgBody");
        doReceive(body);
    }
    public void XmppConnectionEvent(XmppConnectionEvent event) {
        String body = event.msg;
        doReceive(body);
        
    }
    /**
     * Expects %-separated replies laid out like the sent commands, with the command in field 3;
     * bodies with fewer than four fields are ignored. An operate learn reply wakes startLearn. A
     * check learn reply with ok or fail wakes checkLearn, ends the session and closes the popup,
     * then either shows an error or records the learned sensor.
     */
    public void doReceive(String body) {
    	String[] sArr = body.split("%");
    	System.out.println("receive body!~~~~"+body);
    	if (sArr.length >= 4) {
    		if(sArr[3].startsWith("operate#3035#learn#")){
	 			lock.lock();
	 			operateCondition.signalAll();
	 			lock.unlock();
    		}
	 		// A check reply without ok or fail counts as still pending, so nothing is signaled and
	 		// checkLearn polls again after its timeout.
	 		if(sArr[3].startsWith("check#3035#learn#")&&(sArr[3].contains("ok")||sArr[3].contains("fail"))){
	 			lock.lock();
	 			checkCondition.signalAll();
	 			lock.unlock();
	 			
	 			isWait = false;
	           	handler.sendEmptyMessage(10);
	            
	            // fail is tested first, so a reply that contains both words counts as a failure.
	            if (sArr[3].contains("fail")) {
	                Toast.makeText(this, "学习发生错误", Toast.LENGTH_SHORT).show();
	            }  else if(body.contains("dsens")){
	            		String[] ssArr = sArr[3].split("#");
	            		// The sensor id is the next-to-last # token; e.g.
	            		// check#3035#learn#dsens#A1#ok yields A1.
	            		String menciId = ssArr[ssArr.length-2];
	            		// Type 11 records already bound to this sensor id are replaced, but only
	            		// the first match is handled. Its device's push status is set to close,
	            		// then its shortcut and record are deleted. Each step has its own try, so
	            		// a failed push does not stop the delete.
	            		List<RemoteControlModel> rList = RemoteControlDao.getControlByHistoryAndType(this,menciId,11);
	            		if(rList!=null&&rList.size()>0){
	            			
                				try{
                					DeviceModel dm = DeviceDao.getDeviceByMac(this, rList.get(0).getMac());
                					String updateState = "wan_phone%" + dm.getMac() + "%" + dm.getPassword() + "%" +"close"+ "%mc%push_request"; 
	           				 		MinaUtil.sendMsgWithNoResponse(new MinaHandler(this, this), "updateBaiduPushStatus:" + EncryptUtil.minaEncode(updateState));
                				}catch(Exception e){
                					e.printStackTrace();
                				}
                				try{
                					ShortCutModel mcShortCutModel = ShortcutDao.getShortCutModelByControlId(this, rList.get(0).getId());
		                			db.deleteById(ShortCutModel.class,mcShortCutModel.getId());
		                			
	           				 		RemoteControlDao.deleteById(RemoteControlPanelRFActivity.this, rList.get(0).getId());
                				 }catch(Exception e){
                					 	e.printStackTrace();
                				 }
		                }
            				// The new record stores code as its dname and the sensor id in
            				// history, which is the field the lookup above matches on.
            				RemoteControlModel controlModel = new RemoteControlModel();
            				controlModel.setDname(code+"");
            				controlModel.setHistory(menciId);
            				controlModel.setName("门磁");
            				controlModel.setPhoto(R.drawable.addscene_type15);
            				controlModel.setMac(mac);
            				controlModel.setPort(3035);
            				controlModel.setType(11);//门磁
            				controlModel.setStatus("open");
            				db.save(controlModel);
            				
            				// As with the curtain tile, the last row from findAll supplies the id
            				// that links the door-sensor shortcut.
            				List<RemoteControlModel> controlModels = db.findAll(RemoteControlModel.class);
            				RemoteControlModel controlModel1 = controlModels.get(controlModels.size()-1);
            				
            				ShortCutModel shortCutModel = new ShortCutModel();
            				shortCutModel.setIcon(R.drawable.home_menci);
            				shortCutModel.setIsOn("on");
            				shortCutModel.setIsOnline(1);
            				int orderNo = ShortcutDao.getShortcutCount(RemoteControlPanelRFActivity.this);
            				shortCutModel.setOrderNo(orderNo);
            				shortCutModel.setRelatedid(controlModel1.getId());
            				shortCutModel.setShortcutType("mcRemoteControl");
            				shortCutModel.setTitle("门磁");
            				shortCutModel.setDeviceTitle(deviceModel.getName());
            				shortCutModel.setPluginType("other");
            				
            				db.save(shortCutModel);
	            }
	 			
	 		}
    	}
    }
    @Override
	public void initHongMiHeader() {
		// A tap on the title or any touch on the back button finishes the screen. The touch
		// listener returns true, so the button's own click handling never sees the event.
		TextView hongmi_header_title = (TextView)findViewById(R.id.hongmi_header_title);
		hongmi_header_title.setText(getResources().getString(R.string.remotecontrol_info_panel));
		hongmi_header_title.setOnClickListener(new OnClickListener() {
			
		
			@Override
			public void onClick(View view) {
				finish();
				
			}
		});
		ImageButton  hongmi_header_back= (ImageButton)findViewById(R.id.hongmi_header_back);
		hongmi_header_back.setOnTouchListener(new OnTouchListener() {
			
			@Override
			public boolean onTouch(View view, MotionEvent motionEvent) {
				finish();
				return true;
			}
		});
		ImageButton hongmi_header_rightbtn = (ImageButton)findViewById(R.id.hongmi_header_rightbtn);
		hongmi_header_rightbtn.setVisibility(View.GONE);
	}
    
    /**
     * Sends operate#3035#quit to the device, built like the learn command, but with a new plain
     * Handler instead of this screen's handler.
     */
    public void quit(){
    	String phoneMac =NetUtil.getMacAddress(RemoteControlPanelRFActivity.this).replaceAll(":", "-").toLowerCase();
		String toAddress = mac + "@xmpp-host.example";
    	String message = "wan_phone%" + phoneMac + "%" + deviceModel.getPassword()+"%" + "operate#3035#quit%uart";
    	 XMPPUtil.getInstance(this).sendEncodeMessage(toAddress, message, this, new Handler(), phoneMac, deviceModel, "", null);
    }
    
}
