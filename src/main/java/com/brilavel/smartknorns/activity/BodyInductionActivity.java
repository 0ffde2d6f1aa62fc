/*
 * Shows one device's live sensor chart, a paged list of readings and its push-notification
 * settings, with the device named by the "mac" and "pwd" extras. Requests are '%'-separated
 * command strings, handed to the MinaHandler either directly through MinaUtil.sendMsg or through
 * Smart2Thread workers. Every reply comes back through receiveMsg, which picks a branch by the
 * reply's text and stores push state, push times and two readiness flags in fields. List and timer
 * updates go on to handleMessage through the Handler, and only there does the list behind the
 * adapter grow or shrink. onResume clears the flags and sends the status, timer and chart queries
 * again on every return to the screen.
 */
package com.brilavel.smartknorns.activity;

import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.HorizontalScrollView;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilavel.smartknorns.adapter.BodyListViewAdapter;
import com.brilavel.smartknorns.base.SuperBaseActivity;
import com.brilavel.smartknorns.commonutil.EncryptUtil;
import com.brilavel.smartknorns.commonutil.LogUtil;
import com.brilavel.smartknorns.commonutil.ShowDialogUtil;
import com.brilavel.smartknorns.commonutil.Smart2Thread;
import com.brilavel.smartknorns.commonutil.TimerUtil;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.commonutil.mina.MinaUtil;
import com.brilavel.smartknorns.component.AutoListView;
import com.brilavel.smartknorns.component.SuperBarChatView;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.component.SwitchButton;
import com.brilavel.smartknorns.database.dao.ShortcutDao;
import com.brilavel.smartknorns.database.model.ShortCutModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.mina.core.session.IoSession;

public class BodyInductionActivity extends SuperBaseActivity implements View.OnClickListener,
AutoListView.OnRefreshListener, AutoListView.OnLoadListener, MinaListener, MinaResponseTimeOutListener, Handler.Callback{
	private TextView hongmi_header_title;
	
	private LinearLayout bodychat_layout;//图表
	private SuperBarChatView body_bar;
	private SwitchButton body_push_en;
	private TextView body_timer;//报警推送时间
	/**
	 * Set true only when a push_ack reply arrives and cleared in onResume; until then the push
	 * switch ignores taps and shows a toast instead.
	 */
	private boolean isOK=false;//标识"推送使能"链接是否成功
	/**
	 * Set true only by a check_push_timer_resp reply and cleared in onResume; it gates opening the
	 * push-time editor.
	 */
	private boolean isGetPushTimeOK=false;//标识“获取推送时间参数"链接是否成功
	private RelativeLayout body_timer_layout;//跳入"推送时间"
	/**
	 * Fourth '%' field of the last push_ack reply; a toggle always asks for the opposite of this
	 * value, not of the switch's own state.
	 */
	private String pushState;//推送状态
	
	
	private String mac;
	private String pwd;
	private String openTime;//推送开始时间
	private String closeTime;//推送结束时间
	private String repeat;//一周内那天推送
	
	/**
	 * Dismissed on a request timeout, or in receiveMsg only once both readiness flags are true.
	 */
	private SuperProgressDialog myDialog;
	/**
	 * Dismissed after an rt_ack reply has been drawn, or has failed to draw.
	 */
	private SuperProgressDialog myBarDialog;
	private ShortCutModel shortModel;
	
	private HorizontalScrollView mainview;
	private AutoListView lstv;
	private BodyListViewAdapter adapter;
	private Handler handler;
	/**
	 * Owned by the adapter as well, so every change here must be followed by
	 * adapter.notifyDataSetChanged().
	 */
	private List<String> list = new ArrayList<String>();
	private MinaHandler minaHandler;

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		// The launching intent must carry "mac" and "pwd"; every command string built in this
		// class embeds both.
		Bundle bd=new Bundle();
		bd = this.getIntent().getExtras();
		mac=bd.getString("mac");
		pwd=bd.getString("pwd");
		super.onCreate(savedInstanceState);
		setContentView(R.layout.body_response);
		initCommonHeader();
		commonheadertitle.setText(getResources().getString(R.string.scene_control_body));
		commonheaderrightbtn.setBackgroundResource(R.drawable.update_title);
		commonheaderrightbtn.setOnClickListener(this);
		commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
		commonheaderleftbtn.setOnClickListener(this);
		// This activity is both the reply listener and the timeout listener, so replies reach
		// receiveMsg and timeouts reach doWhenTimeOut.
		minaHandler = new MinaHandler(this, this);
		// Created in onCreate, so handleMessage runs on the main thread and may touch views and
		// the adapter's list.
		handler = new Handler(this);
		body_timer=(TextView)findViewById(R.id.body_timer);
		body_push_en=(SwitchButton)findViewById(R.id.body_push_en);
		body_timer_layout=(RelativeLayout)findViewById(R.id.body_timer_layout);
		body_timer_layout.setOnClickListener(this);
		bodychat_layout=(LinearLayout)findViewById(R.id.bodychat_layout);
		body_bar=(SuperBarChatView)findViewById(R.id.body_bar);
		mainview = (HorizontalScrollView) findViewById(R.id.mainview);
		lstv=(AutoListView)findViewById(R.id.lstv);
		adapter=new BodyListViewAdapter(this, list);
		lstv.setAdapter(adapter);
		lstv.setOnRefreshListener(this);
		lstv.setOnLoadListener(this);
		// Asks for the first page of readings, from offset 0.
		initData();
		body_push_en.setOnChangedListener(new SwitchButton.OnChangedListener() {
			@Override
			public void OnChanged(SwitchButton wiperSwitch, boolean checkState) {
				// Until the current push state is known, a toggle would have nothing to invert.
				if(!isOK){
					Toast.makeText(BodyInductionActivity.this, getResources().getString(R.string.ddinfo_get), Toast.LENGTH_LONG).show();
					return;
				}
				// Waits up to 40500 ms; the dialog is dismissed in receiveMsg once both readiness
				// flags are set.
				myDialog=ShowDialogUtil.showSuperProgressDiaglog(BodyInductionActivity.this, getResources().getString(R.string.title_alert),
						"loading", 40500, new SuperProgressDialog.OnTimeOutListener() {
							
							@Override
							public void onTimeOut(SuperProgressDialog dialog) {
								Toast.makeText(BodyInductionActivity.this, getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();
							}
						});
				// Any pushState other than "open", including null, sends "open".
				String onoff=null;
				if("open".equals(pushState)){
					onoff="close";
				}else{
					onoff="open";
				}
				//开启/关闭推送通知
				String updateState = "wan_phone%"+ mac + "%" +pwd+ "%"+onoff+"%push_request";
				String stateUserJID=mac+"@updateBaiduPushStatus.pushserver.example";
				Smart2Thread stateThread = new Smart2Thread(updateState, stateUserJID, BodyInductionActivity.this,"", null, null, "updateBaiduPushStatus",minaHandler);
				stateThread.start();
			}
		});
	}
	/**
	 * With mac "AA" and pwd "p", arg1 is "wan_phone%AA%p%get_rt_data#0%rt_new_requst". The "#0" is
	 * the row offset, and the reply comes back as rt_new_ack.
	 */
	private void initData() {
		String arg1 = "wan_phone%"+mac+"%"+pwd+"%"+ "get_rt_data#0"+"%rt_new_requst";
		
		try {
			MinaUtil.sendMsg(minaHandler, "queryRtNew:"+EncryptUtil.minaEncode(arg1));
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	@Override
	public void doReceive(Intent intent) {
	}

	@Override
	public void XmppConnectionEvent(XmppConnectionEvent xmppEvent) {
	}	
	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		// Hides the chart before finishing; the key event still goes on to the superclass.
		if (keyCode == KeyEvent.KEYCODE_BACK) {
			body_bar.setVisibility(View.GONE);
			bodychat_layout.setVisibility(View.GONE);
			this.finish();
		}
		return super.onKeyDown(keyCode, event);
	}	

	@Override
	protected void onStop() {
		super.onStop();
	}	

	@Override
	public void doWhenTimeOut(IoSession session) {
		if(myDialog!=null)
			myDialog.dismiss();
		Toast.makeText(this, getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();
	}
	@Override
	public void receiveMsg(Object message) {
		
		// The string form of message; a null message becomes "null" and matches no branch.
		String bsgMsg = message+"";
		LogUtil.logMsg(this, "======backMsg====="+bsgMsg);
		// Checked before the suffix tests; none of the other reply suffixes contains "rt_ack".
		if(("" + message).contains("rt_ack")) {//实时图表功能
			// 绘制失败时最多重试5次
			boolean result = false;
			int i = 0;
			// Each failed draw is followed by a 1 s sleep on the delivering thread, so five
			// failures cost about 5 s before the dialog is dismissed.
			while(i < 5) {
				i++;
				result = body_bar.mDraw(""+message, "body");
				if(result) break;
				try {
					Thread.sleep(1000);
				} catch(Exception e) {
					e.printStackTrace();
				}
			}
			if(myBarDialog != null) {
				myBarDialog.dismiss();
			}
		}else if(bsgMsg.endsWith("push_ack")){//"通知使能"功能反馈消息
			// For "a%b%c%open%push_ack", field 3 is "open" and the switch turns on.
			pushState=bsgMsg.split("%")[3].toString();
			body_push_en.setChecked(pushState.equals("open")?true:false);
			isOK=true;
		}else if(bsgMsg.endsWith("check_push_timer_resp")){//"获取推送时间参数"功能反馈消息
			//推送时间参数：开始时间、结束时间、重复
			String[] arr=bsgMsg.split("%")[3].toString().split("#");
			openTime=arr[1];
			closeTime=arr[2];
			repeat=arr[3];
			isGetPushTimeOK=true;
			Message msg = Message.obtain();
			// what 23 makes handleMessage redraw the timer text; obj stays null, so the list is
			// not touched.
			msg.what = 23;
			handler.sendMessage(msg);
		}else if(bsgMsg.endsWith("rt_new_ack")){
			// The suffix is tested on the raw message, but fields are read only after decoding.
			String result=EncryptUtil.decode(message.toString());
			String content=result.split("%")[3];
			
			List<String> alist = new ArrayList<String>();
			List<String> templist = Arrays.asList(content.split("#"));
			// Blank segments are dropped, so "a##b#" yields [a, b].
			for(String s : templist) {
				if(!s.trim().equals(""))
					alist.add(s);
			}
			
			Message msg = new Message();
			// what 1 appends to the list; this is also how rows arrive after a refresh, which has
			// already emptied the list.
			msg.what = 1;//0 刷新  1加载
			msg.obj = alist;
			handler.sendMessage(msg);
		}	
		// Runs after every reply, but the dialog closes only once both the push-state and
		// push-time replies are in.
		if(myDialog!=null && isOK && isGetPushTimeOK)
			myDialog.dismiss();
	}
	@Override
	protected void onResume() {
		super.onResume();
		
		// Locks the switch and the timer row again until fresh replies arrive for this visit.
		isGetPushTimeOK=false;
		isOK=false;
		
		shortModel=ShortcutDao.getShortcutModelByMacAndPluginType(this, mac,"rt_module");
		if(shortModel!=null){
			commonheadertitle.setText(shortModel.getTitle());
		}
		
		//显示等待对话框
		myDialog=ShowDialogUtil.showSuperProgressDiaglog(this,getResources().getString(R.string.title_alert),"loading...", 8000, new SuperProgressDialog.OnTimeOutListener() {
			@Override
			public void onTimeOut(SuperProgressDialog dialog) {
				Toast.makeText(BodyInductionActivity.this, getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();
			}
		});
		// Push-state query; its push_ack reply sets pushState and isOK.
		String stateCmd = "wan_phone%"+ mac + "%" +pwd+ "%check%push_request";
		String stateUserJID=mac+"@getBaiduPushStatus.pushserver.example";
		Smart2Thread stateThread = new Smart2Thread(stateCmd, stateUserJID, BodyInductionActivity.this,"", null, null, "getBaiduPushStatus",minaHandler);
		stateThread.start();
		
		// Push-time query; it uses the "wan_server" prefix, and its reply sets the three time
		// fields and isGetPushTimeOK.
		String pushTimerCMD = "wan_server%"+ mac + "%" +pwd+ "%"+"body#check"+"%check_push_timer_req";
		String pushTimerJID=mac+"@getPushTimer.pushserver.example";
		Smart2Thread pushTimerThread = new Smart2Thread(pushTimerCMD, pushTimerJID, BodyInductionActivity.this,"", null, null, "getPushTimer",minaHandler);
		pushTimerThread.start();
		
		myBarDialog = ShowDialogUtil.showSuperProgressDiaglog(this,getResources().getString(R.string.title_alert),"loading...", 8000, new SuperProgressDialog.OnTimeOutListener() {
			
			@Override
			public void onTimeOut(SuperProgressDialog dialog) {
				Toast.makeText(BodyInductionActivity.this, getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();
			}
		});
		// Chart query; its rt_ack reply is drawn into body_bar and then closes myBarDialog.
		String cmd = "wan_phone%"+ mac + "%" +pwd+ "%"+"get_rt_data%rt_requst";
		String userJID=mac+"@queryRt.pushserver.example";
		Smart2Thread s2t = new Smart2Thread(cmd, userJID, BodyInductionActivity.this,"", null, null, "queryRt",minaHandler);
		s2t.start();
		
		// Posted so the scroll runs after layout; HorizontalScrollView clamps 5000 to its maximum,
		// which leaves the view at its right end.
		mainview.post(new Runnable() {
		    
		    @Override
		    public void run() {
		        // 这里使用快速跳转
		        mainview.scrollTo(5000,0);
		    }
		});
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
	@Override
	public boolean handleMessage(Message msg) {
		// obj is null for what 23, so only list messages reach the size and notify step below.
		List<String> result = (List<String>)msg.obj;
		switch (msg.what) {
	        // Refresh replaces the list contents; load in case 1 appends them and skips empty
	        // pages.
	        case 0://刷新
	        	lstv.onRefreshComplete();
	        	list.clear();
	        	list.addAll(result);
	        	break;
            case 1:
            	lstv.onLoadComplete();//加载
            	if(result.size()>0) {
            		list.addAll(result);
            	}
            	break;
            case 23:
            	// A null openTime or "all" shows the whole-day text; otherwise both times are
            	// formatted through TimerUtil.
            	if(openTime!=null && !openTime.equals("all")){
					body_timer.setText(TimerUtil.getTime(openTime)+"-"+TimerUtil.getTime(closeTime)+"");
				}else
					body_timer.setText("全天");
				break;
            default:
                break;
		}
		// Passes the page size to lstv and redraws the rows from the updated list.
		if(result != null) {
			lstv.setResultSize(result.size());
			adapter.notifyDataSetChanged();
		}
		return false;
	}
	@Override
	public void initHongMiHeader() {

		// The shortcut's stored title overrides the default title when present.
		shortModel = ShortcutDao.getShortcutModelByMacAndPluginType(this,mac,"rt_module");
		String title = getResources().getString(R.string.scene_control_body);
		if (shortModel != null) {
			if (shortModel.getTitle() != null) {
				title = shortModel.getTitle();
			}
		}
		hongmi_header_title = (TextView) findViewById(R.id.hongmi_header_title);
		hongmi_header_title.setText(title);
		hongmi_header_title.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		ImageButton hongmi_header_back = (ImageButton) findViewById(R.id.hongmi_header_back);
		// Any touch event, including the first down, finishes the screen and consumes the touch.
		hongmi_header_back.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				finish();
				return true;
			}
		});
		ImageButton hongmi_header_rightbtn = (ImageButton) findViewById(R.id.hongmi_header_rightbtn);
		hongmi_header_rightbtn.setImageResource(R.drawable.update_title);
		hongmi_header_rightbtn.setVisibility(View.VISIBLE);
		// Same rename action as the common header's right button in onClick.
		hongmi_header_rightbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View arg0) {
				Bundle bundle = new Bundle();
				bundle.putString("title", mac);
				bundle.putString("type", "rt_plugs");
				if(shortModel!=null){
					if(shortModel.getTitle()!=null){
						bundle.putString("name", shortModel.getTitle());
					}
				}
				Intent intent = new Intent();
				intent.setClass(BodyInductionActivity.this,UpdateTitleActivity.class);
				intent.putExtras(bundle);
				startActivity(intent);
			}
		});
	}
	@Override
	public void onClick(View v) {
		int id = v.getId();
		switch (id) {
		// Opens the rename screen with the mac as "title", type "rt_plugs" and the current name if
		// one is stored.
		case R.id.commonheaderrightbtn://修改标题
			Bundle bundle = new Bundle();
			bundle.putString("title", mac);
			bundle.putString("type", "rt_plugs");
			if(shortModel!=null){
			if(shortModel.getTitle()!=null){
			bundle.putString("name", shortModel.getTitle());
			}
			}
			Intent intent = new Intent();
			intent.setClass(BodyInductionActivity.this,
					UpdateTitleActivity.class);
			intent.putExtras(bundle);
			startActivity(intent);
			break;
		case R.id.body_timer_layout://编辑推送时间
			// The editor needs repeat and the displayed times, which only the timer reply
			// provides.
			if(!isGetPushTimeOK){
				Toast.makeText(BodyInductionActivity.this, getResources().getString(R.string.ddinfo_get), Toast.LENGTH_LONG).show();
				return;
			}
			intent=new Intent();
			Bundle bd=new Bundle();
			bd.putString("mac", mac);
			bd.putString("pwd", pwd);
			bd.putString("type", "body");
			// Passes the text now shown, such as the whole-day label, rather than the raw open and
			// close times.
			bd.putString("bodyTimer", body_timer.getText()+"");
			bd.putString("repeat", repeat);
			intent.setClass(BodyInductionActivity.this,SceneLinkageSetActivity.class);
			intent.putExtras(bd);
			startActivity(intent);
			break;
		case R.id.commonheaderleftbtn:
			body_bar.setVisibility(View.GONE);
			bodychat_layout.setVisibility(View.GONE);
			this.finish();
			this.finish();
			break;
		}
	}
	 private void loadData(final int what) {
         //这里模拟加载任务
         new Thread(new Runnable() {
             @Override
             public void run() {
                 try {
                 Thread.sleep(700);
                 } catch (InterruptedException e) {
                 e.printStackTrace();
                 }
                 //what的值 0 刷新  1加载
                 Message msg = handler.obtainMessage();
                 msg.what = what;
                 handler.sendMessage(msg);
             }
         }).start();
 	}
 	@Override
 	public void onRefresh() {
         // Clears the list and ends the refresh state at once, then requests page 0; those rows
         // arrive later through rt_new_ack.
         list.clear();
         adapter.notifyDataSetChanged();
         lstv.onRefreshComplete();
         initData();
 	}
 	@Override
 	public void onLoad() {
 		// The offset is the current row count, so with 20 rows loaded the request carries
 		// "get_rt_data#20".
 		String arg1 = "wan_phone%"+mac+"%"+pwd+"%"+ "get_rt_data#"+list.size()+"%rt_new_requst";
 		
 		try {
 			MinaUtil.sendMsg(minaHandler, "queryRtNew:"+EncryptUtil.minaEncode(arg1));
 		} catch (Exception e) {
 			// Ends the loading state when the send fails, since no reply will come to end it.
 			e.printStackTrace();
 			lstv.onLoadComplete();
 		}
 	}

}
