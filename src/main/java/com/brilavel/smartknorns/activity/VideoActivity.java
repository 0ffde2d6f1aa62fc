/*
 * Runs a peer-to-peer video session with a device, using encoded XMPP messages to that device for
 * signalling and a P2PVideo transport for frames. onCreate initialises the transport and calls
 * createSdp, whose thread posts the phone's local description to handleMessage as what 1, which
 * sends it to the device in an open command. XmppConnectionEvent handles the replies: an open#
 * reply is stored and answered with a connect command, and a connect acknowledgement starts
 * doVideoConnect, whose loop posts one decoded frame per second as what 3. Network work runs on
 * new threads, and views change only in handleMessage on the main thread.
 */
package com.brilavel.smartknorns.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.os.Handler.Callback;
import android.os.Message;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.TextView;

import com.norvoro.util.P2PVideo;
import com.brilavel.smartknorns.base.RootActivity;
import com.brilavel.smartknorns.commonutil.LogUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.XMPPUtil;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;

import java.text.SimpleDateFormat;
import java.util.Date;

public class VideoActivity extends RootActivity implements Callback,OnClickListener{

	private Handler handler;
	private P2PVideo p2pVideo;

	/**
	 * phoneSdp holds the local description from createTrans; jRemoteSdpStr holds the device's raw
	 * open# reply until doVideoConnect strips its framing.
	 */
	private String phoneSdp, jRemoteSdpStr = null;
	/**
	 * Replaced in onCreate by the devicepwd intent extra; it is embedded in every outgoing command
	 * and masked in logs.
	 */
	private String password = "YOUR_DEVICE_PASSWORD";
	private String mac;
	/**
	 * Volatile because the reading thread polls it while onDestroy clears it on the main thread.
	 */
	private volatile boolean isStartReading = false;
	private TextView timelab;
	private Button connectbtn,middle,play,play1;
	private ImageView videoview;
	private Button fast,slow;
	private TextView txt;


	/**
	 * One-shot guards in XmppConnectionEvent, so a repeated open# reply or connect acknowledgement
	 * does not resend signalling or start a second reading thread.
	 */
	private boolean isOpen = false, isConnect = false, isDestory = false;
	/**
	 * Rate buttons call changeRate with 3, 2 and 1; play makes a fresh description, play1 resends
	 * the current phoneSdp, and connectbtn's handler is empty.
	 */
	private void initView(){
		timelab = (TextView) findViewById(R.id.timelab);
		fast = (Button)findViewById(R.id.fast);
		fast.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				changeRate(3);
			}
		});
		// Looked up through the support library's R rather than the app's R, so the layout must
		// use that id.
		middle = (Button)findViewById(android.support.v7.appcompat.R.id.middle);
		middle.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				changeRate(2);
			}
		});
		slow = (Button)findViewById(R.id.slow);
		slow.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				changeRate(1);
			}
		});
		connectbtn = (Button) this.findViewById(R.id.connectbtn);
		connectbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View v) {
			}
		});
		videoview = (ImageView)findViewById(R.id.videoview);
		play = (Button)findViewById(R.id.play);
		play.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				createSdp();
			}
		});
		txt = (TextView)findViewById(R.id.txt);
		play1 = (Button)findViewById(R.id.play1);
		play1.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				getDeviceSdp(phoneSdp);
			}
		});
	}
	/**
	 * Requires jRemoteSdpStr to hold an open# reply, and mac and password to match the framing the
	 * device used.
	 */
	private void doVideoConnect() {
		isStartReading = true;
		new Thread(){
			public void run() {
				super.run();
				boolean b = false;
				try {
					// A bare open# acknowledgement carries no description, so no connection is
					// attempted.
					if (jRemoteSdpStr.endsWith("%open#%vack") ){
						return;
					}
					// Strips the device framing: with mac m and password p,
					// wan_device%m%p%open#SDP%vack becomes SDP, which is passed to connect.
					jRemoteSdpStr = jRemoteSdpStr.replace("wan_device%" + mac + "%" + password + "%open#", "").replace("%vack","");
					b = p2pVideo.connect(jRemoteSdpStr);
					System.out.println("connect result:" + b);

					// Runs about once a second until connect fails or onDestroy clears
					// isStartReading; an exception in one pass is printed and the loop goes on.
					while (b && isStartReading) {
						try {
							Thread.sleep(1000);
							// A new 100 KiB buffer each pass; getPicture fills it and the whole
							// buffer goes to the decoder, which returns null when it cannot decode
							// an image.
							byte[] bs = new byte[100*1024];
							int len = bs.length;
							p2pVideo.getPicture(bs, len);
							Bitmap bitmap = BitmapFactory.decodeByteArray(bs, 0, bs.length);
							if (bitmap == null) {
								System.out.println("bitmap is null");
							} else {
								System.out.println("bitmap is not null");
							}
							// Null bitmaps are posted too; handleMessage ignores them, so the last
							// good frame stays on screen.
							Message imgmsg = new Message();
							imgmsg.what = 3;
							imgmsg.obj = bitmap;
							handler.sendMessage(imgmsg);
						} catch (Exception ex) {
							ex.printStackTrace();
						}
					}
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			};
		}.start();
	}
	private void changeRate(final int speed){
		//1慢速 2中速 3 快速
		final String phoneMac = NetUtil.getMacAddress(this).replace(":", "-");
		new Thread() {
			public void run() {
				try {
					String userJID = mac + "@device-chat.example";
					String cmd = "wan_phone%" + phoneMac + "%" + password + "%send#"+speed+"%video";
					// The mask only matches when the password sits between two % signs, as it does
					// in cmd.
					LogUtil.logMsg(VideoActivity.this, "connect:" + cmd.replace("%" + password + "%", "%***%"));
					XMPPUtil.getInstance(VideoActivity.this).sendEncodeMessage(userJID,cmd, VideoActivity.this, handler, null,null,null,null);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			};
		}.start();
	}
	/**
	 * Called from onDestroy, so this thread still sends the close command after the activity
	 * starts tearing down.
	 */
	private void closeVideo() {
		final String phoneMac = NetUtil.getMacAddress(this).replace(":", "-");
		new Thread() {
			public void run() {
				try {
					String userJID = mac + "@device-chat.example";
					String cmd = "wan_phone%" + phoneMac + "%" + password + "%close%video";
					LogUtil.logMsg(VideoActivity.this, "connect:" + cmd.replace("%" + password + "%", "%***%"));
					XMPPUtil.getInstance(VideoActivity.this).sendEncodeMessage(userJID,cmd, VideoActivity.this, handler, null,null,null,null);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			};
		}.start();
	}
	private void createSdp() {
		new Thread() {
			public void run() {
				super.run();
				try {
					// This local shadows the field; the field is set only when handleMessage
					// receives the message.
					String phoneSdp = p2pVideo.createTrans();
					Message msg = new Message();
					msg.what = 1;
					msg.obj = phoneSdp;
					handler.sendMessage(msg);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			};
		}.start();
	}

	/**
	 * Sends open# with the phone description; the device's open# answer is handled in
	 * XmppConnectionEvent.
	 */
	private void getDeviceSdp(final String phoneSdp) {
		final String phoneMac = NetUtil.getMacAddress(this).replace(":", "-");
		new Thread() {
			public void run() {
				try {
					while(!NetUtil.isNetConnect()){};
					String userJID = mac + "@device-chat.example";
					String cmd = "wan_phone%" + phoneMac + "%" + password + "%open#" + phoneSdp + "%video";
					LogUtil.logMsg(VideoActivity.this, "getDeviceSdp:" + cmd.replace("%" + password + "%", "%***%"));
					XMPPUtil.getInstance(VideoActivity.this).sendEncodeMessage(userJID,cmd, VideoActivity.this, handler, null,null,null,null);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			};
		}.start();
	}
	/**
	 * Second signalling step, sent once after the device's open# reply; its connect%vack answer
	 * starts doVideoConnect.
	 */
	private void doDeviceConnect() {
		final String phoneMac = NetUtil.getMacAddress(this).replace(":", "-");
		new Thread() {
			public void run() {
				try {
					String userJID = mac + "@device-chat.example";
					String cmd = "wan_phone%" + phoneMac + "%" + password + "%connect%video";
					LogUtil.logMsg(VideoActivity.this, "connect:" + cmd.replace("%" + password + "%", "%***%"));
					XMPPUtil.getInstance(VideoActivity.this).sendEncodeMessage(userJID,cmd, VideoActivity.this, handler, null,null,null,null);
				} catch (Exception ex) {
					ex.printStackTrace();
				}
			};
		}.start();
	}

	@Override
	public void initCommonHeader(String topTitle) {
		super.initCommonHeader(topTitle);
		commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
		commonheaderleftbtn.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});
		commonheaderrightbtn.setBackgroundColor(getResources().getColor(R.color.none_color));
		commonheaderrightbtn.setVisibility(View.INVISIBLE);
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// Keeps the screen on while frames are shown.
		getWindow().setFlags(WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON,WindowManager.LayoutParams.FLAG_KEEP_SCREEN_ON);
		setContentView(R.layout.video_pannel);
		initCommonHeader("视频");
		handler = new Handler(this);
		p2pVideo = new P2PVideo();
		mac = getIntent().getStringExtra("devicemac");
		// mac and password address the device JID and fill each command, so they are read before
		// any signalling thread starts.
		password = getIntent().getStringExtra("devicepwd");
		initView();
		p2pVideo.init();
		// Runs after init because createSdp uses the initialised transport.
		createSdp();
	}

	
	@Override
	public boolean handleMessage(Message msg) {
		String dStr;
		// Arrival time, shown beside each displayed frame.
		SimpleDateFormat sdf = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
		dStr = sdf.format(new Date());
		switch (msg.what) {
		case 1:
			phoneSdp = (String) msg.obj;
			LogUtil.logMsg(this, "startgetSdp:~~~~~~~");
			txt.setText(phoneSdp+"");
			getDeviceSdp(phoneSdp);
			break;
		case 3:
			Bitmap img = (Bitmap)msg.obj;
			if(img!=null){
				videoview.setImageBitmap(img);
				timelab.setText(dStr);
			}
			break;
		// Handled the same way as what 3.
		case 2:
			Bitmap bm = (Bitmap)msg.obj;
			if(bm!=null){
				videoview.setImageBitmap(bm);
				timelab.setText(dStr);
			}
			break;
		}
		// Returning false lets the Handler's own handleMessage run as well.
		return false;
	}
	@Override
	public void onClick(View v) {
		
	}
	@Override
	public void doReceive(Intent intent) {
		
	}
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		if (item.getItemId() == android.R.id.home) {
			finish();
		}
		return true;
	}



	private TextView hongmi_header_title;
	@Override
	public void initHongMiHeader(){

		hongmi_header_title = (TextView) findViewById(R.id.hongmi_header_title);
		hongmi_header_title.setText("视频");
		hongmi_header_title.setOnClickListener(new OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		ImageButton hongmi_header_back = (ImageButton) findViewById(R.id.hongmi_header_back);
		// A touch listener, so the first down event already finishes the activity.
		hongmi_header_back.setOnTouchListener(new OnTouchListener() {

			@Override
			public boolean onTouch(View v, MotionEvent event) {
				finish();
				return true;
			}
		});
	}

	@Override
	protected void onDestroy() {
		// Clears the loop flag so the reading thread ends after its current pass, then asks the
		// device to close and destroys the transport.
		isStartReading = false;
		closeVideo();
		p2pVideo.destroyTrans();
		super.onDestroy();
	}


	@Override
	public void XmppConnectionEvent(XmppConnectionEvent event) {
		String bsgMsg = event.msg;
		LogUtil.logMsg(this, "bsgMsg:" + bsgMsg.replace("%" + password + "%", "%***%"));
		// Checked first, so a message ending connect%vack counts as the acknowledgement even if it
		// also contains open#.
		if (bsgMsg.endsWith("connect%vack")) {
			if (!isConnect) {
				isConnect = true;
				doVideoConnect();
			}
		} else if (bsgMsg.endsWith("retry%vack")) {
			if (!isDestory) {
				isDestory = true;
			}
		} else if (bsgMsg.contains("open#")) {
			if (!isOpen) {
				isOpen = true;
				jRemoteSdpStr = bsgMsg;
				doDeviceConnect();
			}

		}
	}
}
