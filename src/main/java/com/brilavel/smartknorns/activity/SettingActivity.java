/*
 * Settings screen: its rows open other screens, three switches are stored in SharedPreferences,
 * and the screen runs a step-by-step upload or download of the account's configuration. After the
 * user confirms, the first request is sent and a progress dialog is shown. Each server reply
 * reaches doReceive, whose res.method names the step just finished; the branch for that step sends
 * the next request and posts progress text or a toast to the static handler. The upload order is
 * devices, shortcuts, remote control, scenes, linkage; the download follows the same order. The
 * fields myDialog, handler and mHandler are shared across these callbacks.
 */
package com.brilavel.smartknorns.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.os.Vibrator;
import android.support.v4.app.FragmentActivity;
import android.view.View;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.brilavel.smartknorns.base.RootActivity;
import com.brilavel.smartknorns.commonutil.Base64Util;
import com.brilavel.smartknorns.commonutil.DataUtil;
import com.brilavel.smartknorns.commonutil.EncryptUtil;
import com.brilavel.smartknorns.commonutil.ImageUtil;
import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.commonutil.LogUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.ShowDialogUtil;
import com.brilavel.smartknorns.commonutil.UploadOrDownInfoUtil;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.commonutil.mina.MinaSSLReceiveListener;
import com.brilavel.smartknorns.commonutil.mina.MinaSSLUtil;
import com.brilavel.smartknorns.commonutil.mina.MinaUtil;
import com.brilavel.smartknorns.commonutil.synchronization.RemoteControlUtil;
import com.brilavel.smartknorns.commonutil.synchronization.SceneUtil;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.component.SwitchButton;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.SceneModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.Locale;

import net.tsz.afinal.FinalDb;

import org.apache.mina.core.session.IoSession;
import org.json.JSONArray;
import org.json.JSONObject;

public class SettingActivity extends RootActivity implements View.OnClickListener,MinaSSLReceiveListener, Handler.Callback {
	private RelativeLayout set_acc_layout;
	/**
	 * Default-constructed handler used for the friend sync in case 55 and passed to the device
	 * download.
	 */
	private MinaHandler minaHandler = new MinaHandler();
	private RelativeLayout set_download_layout;
	private RelativeLayout set_upload_layout;
	private RelativeLayout set_gj_layout;
	private RelativeLayout worn_layout;
	private RelativeLayout set_theme_layout;
	private RelativeLayout shadowlayer;
	private String hasNewMessage;
	private String hasNewFound;
	private RelativeLayout updateapp;
	private ImageView update_red_point;
	private ImageView set_acc_img;
	private ImageView fireware_red_point;
	private boolean flag = false;
	private int newVerCode = 0;
	private String downurl;
	private SuperProgressDialog myDialog;
	private ImageView acc_image;
	private FragmentActivity ma;
	@Override
	public void initHongMiHeader() {
	}
	/**
	 * Shows the shade layer; clicking the layer hides it again through onClick.
	 */
	public void showShadePopWindow() {
		shadowlayer.setVisibility(View.VISIBLE);
	}
	public void hideShadePopWindow() {
		shadowlayer.setVisibility(View.GONE);
	}
	
	@Override
	public void doReceive(Intent intent) {
		
	}

	@Override
	public void initCommonHeader(String title)
	{
		super.initCommonHeader(title);
		// Replaces the left header button with a return icon that closes this screen, and hides
		// the right button.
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
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.setinfo);
		initCommonHeader("设置");
		// mHandler sends its messages to this activity's handleMessage(Message), which shows
		// timeout and other toasts; the static handler below shows progress text, toasts and
		// background commands.
		mHandler = new Handler(this);
		// Each onCreate replaces this static field, so later posts go to the most recently created
		// instance.
		handler = new Handler() {
			@Override
			public void handleMessage(Message msg) {
				
				// Code 11111 carries a JSONObject with sceneId, needPush and linkageNum. The
				// command is sent only if that scene is found in the local database; otherwise
				// nothing is sent.
				if(msg.what == 11111) {
					try {
						FinalDb fdb = FinalDb.create(SettingActivity.this);
						JSONObject nObject = (JSONObject) msg.obj;
						String sceneId = nObject.getString("sceneId");
						SceneModel scene = fdb.findById(sceneId, SceneModel.class);
						if(scene != null) {
							String phoneMac = NetUtil.getMacAddress(SettingActivity.this);
							String pushState = nObject.getString("needPush");
							// A phone MAC such as "AA:BB:CC" becomes "aa-bb-cc" before it goes
							// into the command.
							phoneMac = phoneMac.replaceAll(":","-").toLowerCase();
							// The fields are joined with "%" in the order wan, linkageNum,
							// needPush, scene name, MAC, linkage_needPush. The whole string is
							// then Base64-encoded and prefixed with "saveIsLinkageNeedPush:".
							String cmd = "wan%"+nObject.getString("linkageNum")+"%"+pushState+"%"+scene.getSceneName()+"%"+phoneMac+"%linkage_needPush";
							cmd ="saveIsLinkageNeedPush:" +Base64Util.encode(cmd);
							LogUtil.logMsg(SettingActivity.this, "uuuuuuuuuuu====cmd"+cmd+"");
							// The reply and the timeout are only logged, so the outcome has no
							// effect on the UI.
							MinaUtil.sendMsg(new MinaHandler(new MinaListener()
							{
								@Override
								public void receiveMsg(Object msg)
								{
									LogUtil.logMsg(SettingActivity.this, "uuuuuuuuuuu====back"+msg);
								}
							}, new MinaResponseTimeOutListener()
							{
								@Override
								public void doWhenTimeOut(IoSession session)
								{
									LogUtil.logMsg(SettingActivity.this, "uuuuuuuuuuu====timeout");
								}
							},false), cmd);
						}
					} catch (Exception e) {
						e.printStackTrace();
					}
				} else {
					Object obj = msg.obj;
					switch(msg.what) {
						case 1:
							// The dialog exists only after the user confirms an upload or
							// download; before that, progress text is dropped.
							if (myDialog != null) {
								myDialog.setMessage(obj.toString());
							}
							break;
						case 2://提示
							Toast.makeText(SettingActivity.this,obj.toString(),Toast.LENGTH_SHORT).show();
							break;
						case 55://同步好友
							String phoneMac = NetUtil.getMacAddress(SettingActivity.this);
							phoneMac = phoneMac.replaceAll(":", "-").toLowerCase(Locale.ENGLISH);
							// Only devices whose MAC does not pass DataUtil.checkMac with result 1
							// are included in the sync list.
							List<DeviceModel> dmlist = DeviceDao.getAllDevice(SettingActivity.this);
							
							String msgs = "";
							for (DeviceModel dm : dmlist) {
								if(DataUtil.checkMac(dm.getMac())!=1){
									msgs += "," + dm.getMac();
								}
							}
							// Removes the leading comma. With MACs A and B the list is "A,B",
							// giving "phone-mac_A,B"; with none it is "phone-mac_".
							if (!msgs.equals("")) {
								msgs = msgs.substring(1);
							}
							msgs = phoneMac + "_" + msgs;
							try {
								// The send expects no reply; if encoding or sending throws, the
								// exception is only printed.
								MinaUtil.sendMsgWithNoResponse(minaHandler,"synchroFriends:" +EncryptUtil.minaEncode(msgs));
							} catch (Exception e) {
								e.printStackTrace();
							}
							break;
					}
				}
			}
		};
		
		acc_image = (ImageView)findViewById(R.id.set_acc_img);
		fireware_red_point = (ImageView) findViewById(R.id.fireware_red_point);
		shadowlayer = (RelativeLayout) findViewById(R.id.shadowlayer);
		shadowlayer.setOnClickListener(this);
		worn_layout = (RelativeLayout) findViewById(R.id.worn_layout);
		worn_layout.setOnClickListener(this);
		updateapp = (RelativeLayout) findViewById(R.id.updateapp);
		// The update row is always hidden, so it never reacts to clicks.
		updateapp.setVisibility(View.GONE);
		// set_upload_layout
		set_upload_layout = (RelativeLayout) findViewById(R.id.set_upload_layout);
		set_upload_layout.setOnClickListener(this);

		// set_download_layout
		set_download_layout = (RelativeLayout) findViewById(R.id.set_download_layout);
		set_download_layout.setOnClickListener(this);
		
		//set_acc_layout
		set_acc_layout = (RelativeLayout) findViewById(R.id.set_acc_layout);
		set_acc_layout.setOnClickListener(this);
		
		// set_gj_layout
		set_gj_layout = (RelativeLayout) findViewById(R.id.set_gj_layout);
		set_gj_layout.setOnClickListener(this);
		
		
		
		// set_theme_layout
		update_red_point = (ImageView) findViewById(R.id.update_red_point);
		set_theme_layout = (RelativeLayout) findViewById(R.id.set_theme_select);
		set_theme_layout.setOnClickListener(this);
		
		final SwitchButton switchButton = (SwitchButton) findViewById(R.id.set_zd_sbt);
		final SwitchButton set_pwd_sbt = (SwitchButton) findViewById(R.id.set_pwd_sbt);
		// This switch reads and writes the preferences file named "x" under key "x", with default
		// false.
		boolean checked = getBaseContext().getSharedPreferences("x", MODE_PRIVATE).getBoolean("x", false);
		if(checked){
			switchButton.setChecked(true);
		}
		switchButton.setOnChangedListener(new SwitchButton.OnChangedListener() {
			@Override
			public void OnChanged(SwitchButton wiperSwitch, boolean checkState) {
				if(checkState){
					// A 50 ms vibration happens only when the switch is turned on; the state is
					// stored either way.
					Vibrator vibrator = (Vibrator)getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
		            vibrator.vibrate(50); 
				}
				SharedPreferences sp = getBaseContext().getSharedPreferences("x", MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("x", checkState);
				// commit writes synchronously, so the value is stored before the listener returns.
				editor.commit();
			}
		});
		final SharedPreferences pwdSp = getSharedPreferences("KSmartLoginInfo", MODE_PRIVATE);
		boolean hasPwd = pwdSp.getBoolean("hasPwd", false);
		set_pwd_sbt.setChecked(hasPwd);
		set_pwd_sbt.setOnChangedListener(new SwitchButton.OnChangedListener() {
			@Override
			public void OnChanged(SwitchButton wiperSwitch, boolean checkState) {
				// When the switch reads as checked, the gesture editor opens and hasPwd is not
				// written here. Only the other branch stores the new state, so turning the switch
				// off stores false.
				if(set_pwd_sbt.getChecked()){
					Intent it = new Intent(SettingActivity.this,GestureEditActivity.class);
					startActivity(it);
				}else{
					pwdSp.edit().putBoolean("hasPwd",checkState).commit();
				}
			}
		});
		
		final SwitchButton set_sound_sbt = (SwitchButton)findViewById(R.id.set_sound_sbt);
		final SharedPreferences userInfo = getSharedPreferences("user_info", MODE_PRIVATE);
		// Sound defaults to on when hasMusic has never been stored.
		boolean hasSound = userInfo.getBoolean("hasMusic", true);
		set_sound_sbt.setChecked(hasSound);
		set_sound_sbt.setOnChangedListener(new SwitchButton.OnChangedListener() {
			@Override
			public void OnChanged(SwitchButton wiperSwitch, boolean checkState) {
				userInfo.edit().putBoolean("hasMusic", checkState).commit();
			}
		});
		
	}


	public void showSwitch(DeviceModel dm) {

	}
	@Override
	public void onResume() {
		String photoPathString = LocalInfoUtil.getValueFromSP(this, "userface", "faceimage");
		// An empty stored path means no profile photo. If decoding or rounding throws, the error
		// is caught and the image view keeps its current background.
		if(!photoPathString.equals("")){
			try {
				Bitmap photo = BitmapFactory.decodeFile(photoPathString);
				photo = ImageUtil.getRoundedCornerBitmap(photo);
				Drawable drawable = new BitmapDrawable(getResources(), photo);
				acc_image.setBackgroundDrawable(drawable);
			} catch (Exception e) {
				e.printStackTrace();
			}
		}
		// The photo is loaded before super.onResume, and the analytics call is wrapped so that its
		// failure cannot abort resuming.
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

	@Override
	public void onClick(View v) {
		Intent intent;
		switch (v.getId()) {
		case R.id.shadowlayer:
			// Hides the clicked shade layer itself; this matches hideShadePopWindow.
			v.setVisibility(View.GONE);
			break;
		case R.id.set_acc_layout:
		case R.id.set_acc_img:
			intent = new Intent(this,ProfileDetailActivity.class);
			startActivity(intent);
			break;
		case R.id.set_theme_select:
			intent = new Intent();
			intent.setClass(this,ThemeSelectActivity.class);
			startActivity(intent);
			break;
			
		case R.id.set_gj_layout:
			intent = new Intent();
			intent.setClass(this,UpdateFirewaresActivity.class);
			startActivity(intent);
			break;
			
		case R.id.worn_layout:
			intent = new Intent();
			intent.setClass(this, WornActivity.class);
			startActivity(intent);
			break;
		case R.id.set_upload_layout:
				new AlertDialog.Builder(this)
				.setTitle("请确认上传配置")
				.setMessage("上传账号配置会将本地配置上传到云端并替换之前配置。")
				.setPositiveButton("好的", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						// The progress dialog times out after 30000 ms and only shows a timeout
						// toast. It is kept in myDialog so later replies can change its text or
						// dismiss it.
						myDialog = ShowDialogUtil.showSuperProgressDiaglog(SettingActivity.this, getResources().getString(R.string.title_alert), "正在上传设备数据...", 30000, new SuperProgressDialog.OnTimeOutListener() {
						    @Override
						    public void onTimeOut(SuperProgressDialog superProgressDialog) {
						        Toast.makeText(SettingActivity.this, "" + getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();
						    }
						});
						// Starts the upload chain; its reply arrives in doReceive with method
						// saveDevice.
						UploadOrDownInfoUtil.uploadDevice(SettingActivity.this, SettingActivity.this);
					}
				}).setNegativeButton("取消", null).show();
			break;
		case R.id.set_download_layout:
				new AlertDialog.Builder(this)
				.setTitle("请确认下载配置")
				.setMessage("下载账号配置会将云端配置下载到本地并替换本地配置。")
				.setPositiveButton("好的", new DialogInterface.OnClickListener() {
					@Override
					public void onClick(DialogInterface dialog, int which) {
						myDialog = ShowDialogUtil.showSuperProgressDiaglog(SettingActivity.this, getResources().getString(R.string.title_alert), "正在下载设备数据...", 30000, new SuperProgressDialog.OnTimeOutListener() {
						    @Override
						    public void onTimeOut(SuperProgressDialog superProgressDialog) {
						        Toast.makeText(SettingActivity.this, "" + getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();
						    }
						});
						// Starts the download chain; its reply arrives in doReceive with method
						// downDevice.
						UploadOrDownInfoUtil.sendDownDeviceMsg(SettingActivity.this, SettingActivity.this);
					}
				}).setNegativeButton("取消", null).show();
			break;
		default:
			break;
		}
	}

	@Override
	public void doReceive(String message) {
		System.out.println("message======="+message);
		// A null or empty reply is treated as a timeout: code 22 goes to mHandler, which shows the
		// timeout toast.
		if(message==null||"".equals(message)){
			Message msg = Message.obtain();
			msg.what = 22;
			mHandler.sendMessage(msg);
		}else{
			String userid = LocalInfoUtil.getValueFromSP(this,"userinfo", "userid");
			String msg = "";
			JSONObject mjsonObject = null;
			String method = "";
			try {
				mjsonObject = new JSONObject(message);
				JSONObject resObject = mjsonObject.getJSONObject("res");
				method = resObject.getString("method");
				// In this chain each reply triggers the next upload. Reply saveDevice leads to
				// shortcuts, saveShortcutDevice to remote control, uploadRemoteControl to scenes,
				// uploadScene to linkage, and uploadLinkage ends the chain.
				if(method.equals("saveDevice")) {
					UploadOrDownInfoUtil.uploadShortcut(this, this);
					msg = "正在上传主界面数据...";
				} else if(method.equals("saveShortcutDevice")) {
					String jsonString = new RemoteControlUtil().upload(this, userid);
					MinaSSLUtil minaSSLUtil = new MinaSSLUtil(this);
					minaSSLUtil.sendSSLMsg(jsonString, this);
					msg = "正在上传遥控数据...";
				} else if(method.equals("uploadRemoteControl")){
					String jsonString = new SceneUtil().upload(this, userid);
					MinaSSLUtil minaSSLUtil = new MinaSSLUtil(this);
					minaSSLUtil.sendSSLMsg(jsonString, this);
					msg = "正在上传场景数据...";
				} else if(method.equals("uploadScene")) {
					UploadOrDownInfoUtil.updateLinkage(this, this);
					msg = "正在上传场景联动数据...";
				} else if(method.equals("uploadLinkage")) {
					// The final upload reply dismisses the dialog and shows a completion toast,
					// then returns before the progress update at the end.
					if(myDialog.isShowing()) {
						myDialog.dismiss();
					}
					msg = "上传完成";
					Message m = new Message();
					m.what = 2;
					m.obj = msg;
					handler.sendMessage(m);
					return;
				}
				
				// Upload replies other than the last one match nothing here and go on to the
				// progress update below. A reply with an unlisted method still posts code 1, with
				// empty text.
				if(method.equals("downDevice")) {
					UploadOrDownInfoUtil.downloadDeivce(this, minaHandler, message);
					UploadOrDownInfoUtil.sendDownShortcutMsg(this, this);
					// Code 55 asks the main handler to send the friend sync built from the current
					// device table.
					handler.sendEmptyMessage(55);
					msg = "正在下载主界面数据...";
				} else if(method.equals("downShortcutDevice")) {
					UploadOrDownInfoUtil.downloadShortcut(this, message);
					String sendMessage = new RemoteControlUtil().sendDownload(userid);
					MinaSSLUtil minaSSLUtil = new MinaSSLUtil(this);
					minaSSLUtil.sendSSLMsg(sendMessage, this);
					msg = "正在下载遥控数据...";
				} else if(method.equals("downloadRemoteControl")){
					// The datalist value is re-parsed as a JSONArray and passed on as its string
					// form.
					JSONArray datalist = new JSONArray(mjsonObject.get("datalist").toString());
					new RemoteControlUtil().download(this, datalist.toString());
					String sendMessage = new SceneUtil().sendDownload(userid);
					MinaSSLUtil minaSSLUtil = new MinaSSLUtil(this);
					minaSSLUtil.sendSSLMsg(sendMessage, this);
					msg = "正在下载场景数据...";
				} else if(method.equals("downloadScene")){
					JSONArray datalist = new JSONArray(mjsonObject.get("datalist").toString());
					new SceneUtil().download(this, datalist.toString());
					UploadOrDownInfoUtil.sendDownLinkageMsg(this, this);
					msg = "正在下载场景联动数据...";
				} else if(method.equals("downLinkage")) {
					UploadOrDownInfoUtil.downLinkage(this, message);
					// The last download step dismisses the dialog and toasts completion, skipping
					// the progress update.
					myDialog.dismiss();
					msg = "下载完成";
					Message m = new Message();
					m.what = 2;
					m.obj = msg;
					handler.sendMessage(m);
					return;
				}
				// Code 1 replaces the progress dialog's text with the step that has just started.
				Message m = new Message();
				m.what = 1;
				m.obj = msg;
				handler.sendMessage(m);
			} catch (Exception e) {
				e.printStackTrace();
				// Any parsing or step failure closes the dialog and toasts a failure. It returns
				// early, so flag stays unchanged.
				if (myDialog != null && myDialog.isShowing()) {
					myDialog.dismiss();
				}
				Message m = new Message();
				m.what = 2;
				m.obj = "操作失败";
				handler.sendMessage(m);
				return;
			}
			// Set for a non-empty reply once its handling above has not thrown.
			flag = true;
		}
	}
	@Override
	public boolean handleMessage(Message msg) {
		// Code 2 shows no toast here, code 22 shows the timeout text, and any other code shows its
		// object as a toast.
		if (msg.what != 2) {
			if (msg.what == 22) {
				Toast.makeText(this, this.getString(R.string.timeout),
						Toast.LENGTH_LONG).show();
			} else {
				String str = "" + msg.obj;
				if (str.contains("")) {
				}
				Toast.makeText(this, "" + msg.obj, Toast.LENGTH_LONG).show();
			}
		}
		// Returning false lets the Handler's own handleMessage run as well; for the plain Handler
		// built in onCreate, that does nothing.
		return false;
	}
	/**
	 * Static, so other code can post to the current settings screen without holding an instance.
	 */
	public static Handler handler;
	private Handler mHandler;
	@Override
	public void XmppConnectionEvent(XmppConnectionEvent event) {
		
	}
}
