/*
 * Runs a settings screen: switches saved in SharedPreferences, rows that open other activities,
 * and an upload or download of the account's configuration. Upload and download are step chains: a
 * confirmed dialog opens a 30-second progress dialog and sends the first request. Each server
 * reply then reaches doReceive(String), which reads res.method, stores any returned data and sends
 * the next request. Progress text, completion toasts, timeouts and the friend sync are all posted
 * to the static handler. myDialog is shared between onClick and doReceive, so a chain must start
 * from onClick before its final reply arrives.
 */
package com.brilavel.smartknorns.fragment;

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
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.brilavel.smartknorns.activity.GestureEditActivity;
import com.brilavel.smartknorns.activity.ThemeSelectActivity;
import com.brilavel.smartknorns.activity.UpdateFirewaresActivity;
import com.brilavel.smartknorns.activity.WornActivity;
import com.brilavel.smartknorns.base.BaseFragment;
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
import com.tianmeng.smartplugcronus.R;

import java.util.List;
import java.util.Locale;

import net.tsz.afinal.FinalDb;

import org.apache.mina.core.session.IoSession;
import org.json.JSONArray;
import org.json.JSONObject;

/**
 * Implements MinaSSLReceiveListener so that it can pass itself as the reply callback to
 * MinaSSLUtil and UploadOrDownInfoUtil at every step of a chain.
 */
public class SetinfoFragment extends BaseFragment implements View.OnClickListener, MinaSSLReceiveListener, Handler.Callback
{

	private RelativeLayout set_gj_layout;

	private RelativeLayout set_theme_layout;

	private RelativeLayout worn_layout;

	private RelativeLayout shadowlayer;

	// 检测更新
	private RelativeLayout updateapp;

	private ImageView update_red_point;

	private FragmentActivity ma;

	// 账号信息
	private RelativeLayout set_acc_layout;
	// 固件更新
	private ImageView fireware_red_point;

	/**
	 * Created by the upload and download confirm handlers; doReceive updates its text through code
	 * 1 and dismisses it on the last step.
	 */
	private SuperProgressDialog myDialog;

	// 上传按钮
	private RelativeLayout set_upload_layout;

	// 下载按钮
	private RelativeLayout set_download_layout;

	private ImageView set_acc_img;

	/**
	 * Static and replaced on every onCreateView, so messages always reach the most recently
	 * created view's handler. It handles what codes 1, 2, 22, 55 and 11111.
	 */
	public static Handler handler;

	private ImageView acc_image;

	/**
	 * One shared handler, passed to downloadDeivce and reused for the fire-and-forget friend sync
	 * in code 55.
	 */
	private MinaHandler minaHandler = new MinaHandler();

	/**
	 * Set true after doReceive handles a non-empty reply, including one whose parsing threw, but
	 * not after the two final steps, which return early.
	 */
	private boolean flag = false;

	/**
	 * Clicking the layer also hides it again (see onClick).
	 */
	public void showShadePopWindow()
	{
		shadowlayer.setVisibility(View.VISIBLE);
	}

	public void hideShadePopWindow()
	{
		shadowlayer.setVisibility(View.GONE);
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
	{
		super.onCreateView(inflater, container, savedInstanceState);
		View parent = inflater.inflate(R.layout.setinfo, container, false);
		// Built on the main thread, so every message is handled there; getActivity() is read when
		// each message runs, not when the handler is built.
		handler = new Handler()
		{

			@Override
			public void handleMessage(Message message)
			{
				// Expects obj to be a JSONObject with sceneId, needPush and linkageNum. A bad cast
				// or a missing key is caught and printed, and nothing is sent if the scene is not
				// in the local database.
				if (message.what == 11111)
				{
					// 更新联动的推送状态
					try
					{
						FinalDb db = FinalDb.create(getActivity());
						JSONObject nObject = (JSONObject) message.obj;
						String sceneId = nObject.getString("sceneId");
						SceneModel sceneModel = db.findById(sceneId, SceneModel.class);
						if (sceneModel != null)
						{
							String phoneMac = NetUtil.getMacAddress(getActivity());
							String pushState = nObject.getString("needPush");
							// Normalizes the MAC, for example "0A:1B" becomes "0a-1b".
							phoneMac = phoneMac.replaceAll(":", "-");
							phoneMac = phoneMac.toLowerCase();
							// Fields are joined with %: linkageNum 3, needPush 1 and scene "Home"
							// give "wan%3%1%Home%<mac>%linkage_needPush". That string is then
							// Base64-encoded and prefixed.
							String cmd = "wan%" + nObject.getString("linkageNum") + "%" + pushState + "%" + sceneModel.getSceneName() + "%" + phoneMac + "%linkage_needPush";
							cmd = "saveIsLinkageNeedPush:" + Base64Util.encode(cmd);
							LogUtil.logMsg(getActivity(), "uuuuuuuuuuu====cmd" + cmd + "");
							// Each send gets its own MinaHandler; the reply and the timeout are
							// only logged.
							MinaUtil.sendMsg(new MinaHandler(new MinaListener()
							{
								@Override
								public void receiveMsg(Object message)
								{
									LogUtil.logMsg(getActivity(), "uuuuuuuuuuu====back" + message);
								}
							}, new MinaResponseTimeOutListener()
							{

								@Override
								public void doWhenTimeOut(IoSession session)
								{
									LogUtil.logMsg(getActivity(), "uuuuuuuuuuu====timeout");
								}
							}, false), cmd);
						}
					}
					catch (Exception e)
					{
						e.printStackTrace();
					}
				}
				else
				{
					// Codes 1 and 2 call toString on obj, so they need a non-null obj.
					Object string = message.obj;
					if (message.what == 1)
					{
						// Code 1 only retexts the progress dialog when one exists.
						if (myDialog != null)
						{
							myDialog.setMessage(string.toString());
						}
					}
					// Code 22 comes from doReceive on an empty reply; it closes the progress
					// dialog and shows the timeout toast.
					if (message.what == 22)
					{
						if (myDialog != null && myDialog.isShowing())
						{
							myDialog.dismiss();
						}
						Toast.makeText(getActivity(), getActivity().getString(R.string.timeout), Toast.LENGTH_LONG).show();
					}
					if (message.what == 2)
					{
						Toast.makeText(getActivity(), string.toString(), Toast.LENGTH_SHORT).show();
					}
					// Builds "phoneMac_mac1,mac2", listing only the devices whose checkMac result
					// is not 1.
					if (message.what == 55)
					{

						final String phoneMac = NetUtil.getMacAddress(getActivity()).replaceAll(":", "-").toLowerCase(Locale.ENGLISH);

						// 生成mac
						final List<DeviceModel> list = DeviceDao.getAllDevice(getActivity());
						StringBuffer buffer = new StringBuffer();

						// Each MAC gets a leading comma, and the first one is cut below. Devices a
						// and b give ",a,b", then "a,b", then "<phoneMac>_a,b". With no matching
						// device the result is "<phoneMac>_".
						for (DeviceModel dm : list)
						{
							if (DataUtil.checkMac(dm.getMac()) != 1)
							{
								buffer.append(",").append(dm.getMac());
							}
						}

						String macs = buffer.toString();
						if (!macs.equals(""))
							macs = macs.substring(1);
						macs = phoneMac + "_" + macs;

						try
						{
							// Sent encoded, with no response awaited; failures are only printed.
							MinaUtil.sendMsgWithNoResponse(minaHandler, "synchroFriends:" + EncryptUtil.minaEncode(macs));
						}
						catch (Exception e)
						{
							e.printStackTrace();
						}
					}
				}
			}
		};
		ma = getActivity();
		acc_image = (ImageView) parent.findViewById(R.id.set_acc_img);
		fireware_red_point = (ImageView) parent.findViewById(R.id.fireware_red_point);
		shadowlayer = (RelativeLayout) parent.findViewById(R.id.shadowlayer);
		shadowlayer.setOnClickListener(this);
		// 穿戴设备
		worn_layout = (RelativeLayout) parent.findViewById(R.id.worn_layout);
		worn_layout.setOnClickListener(this);
		// 检测更新
		updateapp = (RelativeLayout) parent.findViewById(R.id.updateapp);
		updateapp.setOnClickListener(this);
		// 上传
		set_upload_layout = (RelativeLayout) parent.findViewById(R.id.set_upload_layout);
		set_upload_layout.setOnClickListener(this);
		// 下载
		set_download_layout = (RelativeLayout) parent.findViewById(R.id.set_download_layout);
		set_download_layout.setOnClickListener(this);
		// 账号信息
		set_acc_layout = (RelativeLayout) parent.findViewById(R.id.set_acc_layout);
		set_acc_layout.setOnClickListener(this);
		// 固件更新
		set_gj_layout = (RelativeLayout) parent.findViewById(R.id.set_gj_layout);
		set_gj_layout.setOnClickListener(this);
		// 红点
		update_red_point = (ImageView) parent.findViewById(R.id.update_red_point);
		// set_theme
		set_theme_layout = (RelativeLayout) parent.findViewById(R.id.set_theme_select);
		set_theme_layout.setOnClickListener(this);

		set_acc_img = (ImageView) parent.findViewById(R.id.set_acc_img);
		set_acc_img.setOnClickListener(this);

		ImageButton menuButton = (ImageButton) parent.findViewById(R.id.about_back);
		menuButton.setOnClickListener(this);

		SwitchButton switchButton = (SwitchButton) parent.findViewById(R.id.set_zd_sbt);
		final SwitchButton set_pwd_sbt = (SwitchButton) parent.findViewById(R.id.set_pwd_sbt);

		// This switch's state lives in preference file "x" under key "x" and defaults to off.
		boolean b = getActivity().getBaseContext().getSharedPreferences("x", Context.MODE_PRIVATE).getBoolean("x", false);
		if (b)
		{
			switchButton.setChecked(true);
		}
		switchButton.setOnChangedListener(new SwitchButton.OnChangedListener()
		{

			@Override
			public void OnChanged(SwitchButton wiperSwitch, boolean checkState)
			{
				// Turning the switch on vibrates for 50 ms before the new state is saved.
				if (checkState)
				{
					Vibrator vibrator = (Vibrator) getActivity().getBaseContext().getSystemService(Context.VIBRATOR_SERVICE);
					vibrator.vibrate(50);
				}
				SharedPreferences sp = getActivity().getBaseContext().getSharedPreferences("x", Context.MODE_PRIVATE);
				SharedPreferences.Editor editor = sp.edit();
				editor.putBoolean("x", checkState);
				editor.commit();

			}
		});

		final SharedPreferences pwdSp = getActivity().getSharedPreferences("KSmartLoginInfo", Context.MODE_PRIVATE);
		boolean hasPwd = pwdSp.getBoolean("hasPwd", false);
		set_pwd_sbt.setChecked(hasPwd);
		set_pwd_sbt.setOnChangedListener(new SwitchButton.OnChangedListener()
		{

			@Override
			public void OnChanged(SwitchButton wiperSwitch, boolean checkState)
			{
				// Reads the switch itself, not checkState. Switching on only opens
				// GestureEditActivity and writes nothing here; only switching off stores hasPwd.
				if (set_pwd_sbt.getChecked())
				{
					Intent it = new Intent(getActivity(), GestureEditActivity.class);
					getActivity().startActivity(it);
				}
				else
				{
					pwdSp.edit().putBoolean("hasPwd", checkState).commit();
				}
			}
		});
		
		SwitchButton set_sound_sbt =(SwitchButton) parent.findViewById(R.id.set_sound_sbt);
		final SharedPreferences userInfo  = getActivity().getSharedPreferences("user_info", Context.MODE_PRIVATE);
		// The sound switch defaults to on when hasMusic has never been saved.
		boolean hasSound = userInfo.getBoolean("hasMusic", true);
		set_sound_sbt.setChecked(hasSound);
		set_sound_sbt.setOnChangedListener(new SwitchButton.OnChangedListener() {
			
			@Override
			public void OnChanged(SwitchButton wiperSwitch, boolean checkState) {
				userInfo.edit().putBoolean("hasMusic", checkState).commit();
			}
		});
		return parent;
	}

	/**
	 * Intent-based receives need no handling on this screen.
	 */
	@Override
	public void doReceive(Intent intent)
	{

	}

	@Override
	public void showSwitch(DeviceModel dm)
	{

	}

	@Override
	public void onResume()
	{
		// Reloads the avatar on every resume from the path stored under userface/faceimage; an
		// empty string means no photo is set. Decode or rounding failures are caught, leaving the
		// current background.
		String photoPathString = LocalInfoUtil.getValueFromSP(getActivity(), "userface", "faceimage");
		if (!photoPathString.equals(""))
		{
			try
			{
				Bitmap photo = BitmapFactory.decodeFile(photoPathString);
				photo = ImageUtil.getRoundedCornerBitmap(photo);
				Drawable drawable = new BitmapDrawable(getResources(), photo);
				acc_image.setBackgroundDrawable(drawable);
			}
			catch (Exception b)
			{
				b.printStackTrace();
			}
		}
		super.onResume();
	}

	@Override
	public void onClick(View v)
	{
		// Only the six ids below have cases. Other registered views, such as about_back or
		// set_acc_layout, fall out of the switch with no effect.
		switch (v.getId())
		{
			case R.id.set_theme_select:
				Intent intent = new Intent();
				intent.setClass(getActivity(), ThemeSelectActivity.class);
				startActivity(intent);
				break;
			case R.id.shadowlayer:
				v.setVisibility(View.GONE);
				break;
			case R.id.set_gj_layout:
				Intent intent1 = new Intent();
				intent1.setClass(getActivity(), UpdateFirewaresActivity.class);
				startActivity(intent1);
				break;
			case R.id.worn_layout:
				Intent intent5 = new Intent();
				intent5.setClass(getActivity(), WornActivity.class);
				startActivity(intent5);
				break;
			case R.id.set_upload_layout:
				// The positive button opens a 30-second progress dialog whose timeout only toasts.
				// It then calls uploadDevice, whose reply starts the chain in doReceive.
				new AlertDialog.Builder(getActivity()).setTitle("请确认上传配置").setMessage("上传账号配置会将本地配置上传到云端并替换之前配置。").setPositiveButton("好的", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface arg0, int arg1)
					{
						myDialog= ShowDialogUtil.showSuperProgressDiaglog(getActivity(), getResources()
								.getString(R.string.title_alert), "正在上传设备数据...", 30000,new SuperProgressDialog.OnTimeOutListener() {

									@Override
									public void onTimeOut(com.brilavel.smartknorns.component.SuperProgressDialog dialog) {
										Toast.makeText(getActivity(),
												"" + getResources().getString(R.string.timeout), Toast.LENGTH_LONG)
												.show();
										
									}
								});
						UploadOrDownInfoUtil.uploadDevice(getActivity(), SetinfoFragment.this);
					}
				}).setNegativeButton("取消", null).show();
				break;
			case R.id.set_download_layout:
				// Same pattern as upload, but sendDownDeviceMsg starts the download chain.
				new AlertDialog.Builder(getActivity()).setTitle("请确认下载配置").setMessage("下载账号配置会将云端配置下载到本地并替换本地配置。").setPositiveButton("好的", new DialogInterface.OnClickListener()
				{
					@Override
					public void onClick(DialogInterface arg0, int arg1)
					{
						myDialog= ShowDialogUtil.showSuperProgressDiaglog(getActivity(), getResources()
								.getString(R.string.title_alert), "正在下载设备数据...", 30000,new SuperProgressDialog.OnTimeOutListener() {

									@Override
									public void onTimeOut(com.brilavel.smartknorns.component.SuperProgressDialog dialog) {
										Toast.makeText(getActivity(),
												"" + getResources().getString(R.string.timeout), Toast.LENGTH_LONG)
												.show();
										
									}
								});
						UploadOrDownInfoUtil.sendDownDeviceMsg(getActivity(), SetinfoFragment.this);
					}
				}).setNegativeButton("取消", null).show();
				break;
		}
	}

	/**
	 * Advances the upload or download chain by one step for each server reply; it is the callback
	 * given to every request in the chain.
	 */
	@Override
	public void doReceive(String msg)
	{
		System.out.println("message=======" + msg);

		// A null or empty reply counts as a timeout: code 22 closes the dialog and shows a toast.
		if (msg == null || "".equals(msg))
		{
			Message m = Message.obtain();
			m.what = 22;
			handler.sendMessage(m);
			return;
		}
		String userid = LocalInfoUtil.getValueFromSP(getActivity(), "userinfo", "userid");
		String message = "";
		try
		{
			JSONObject mjsonObject = new JSONObject(msg);
			// res.method names the step the server has just finished, and each branch sends the
			// request for the next one.
			String method = mjsonObject.getJSONObject("res").getString("method");
			Message m = null;
			// Upload order: saveDevice, then shortcuts (saveShortcutDevice), remote control
			// (uploadRemoteControl), scenes (uploadScene), linkage (uploadLinkage), which ends the
			// chain.
			if (method.equals("saveDevice"))
			{
				UploadOrDownInfoUtil.uploadShortcut(getActivity(), this);
				message = "正在上传主界面数据...";
			}
			else if (method.equals("saveShortcutDevice"))
			{
				String jsonString = new RemoteControlUtil().upload(getActivity(), userid);
				new MinaSSLUtil(getActivity()).sendSSLMsg(jsonString, this);
				message = "正在上传遥控数据...";
			}
			else if (method.equals("uploadRemoteControl"))
			{
				String jsonString = new SceneUtil().upload(getActivity(), userid);
				new MinaSSLUtil(getActivity()).sendSSLMsg(jsonString, this);
				message = "正在上传场景数据...";
			}
			else if (method.equals("uploadScene"))
			{
				UploadOrDownInfoUtil.updateLinkage(getActivity(), this);
				message = "正在上传场景联动数据...";
			}
			else if (method.equals("uploadLinkage"))
			{
				// The last upload step closes the dialog and shows "上传完成" through code 2. It
				// returns before the code 1 progress update and before flag is set.
				if (myDialog.isShowing())
				{
					myDialog.dismiss();
				}
				message = "上传完成";
				m = new Message();
				m.what = 2;
				m.obj = message;
				handler.sendMessage(m);
				return;
			}

			// A separate if-chain; upload methods match none of its branches and fall through to
			// the code 1 progress update with their own text.
			if (method.equals("downDevice"))
			{
				// Stores the downloaded devices before asking for shortcuts. It then queues code
				// 55, so the friend sync builds its MAC list from the freshly stored devices.
				UploadOrDownInfoUtil.downloadDeivce(getActivity(), minaHandler, msg);
				UploadOrDownInfoUtil.sendDownShortcutMsg(getActivity(), this);
				handler.sendEmptyMessage(55);
				message = "正在下载主界面数据...";
			}
			else if (method.equals("downShortcutDevice"))
			{
				UploadOrDownInfoUtil.downloadShortcut(getActivity(), msg);
				String sendMessage = new RemoteControlUtil().sendDownload(userid);
				new MinaSSLUtil(getActivity()).sendSSLMsg(sendMessage, this);
				message = "正在下载遥控数据...";
			}
			else if (method.equals("downloadRemoteControl"))
			{
				// The datalist array is re-serialized and stored locally before scenes are
				// requested.
				JSONArray jsonArray = new JSONArray(mjsonObject.get("datalist").toString());
				new RemoteControlUtil().download(getActivity(), jsonArray.toString());
				String sendMessage = new SceneUtil().sendDownload(userid);
				new MinaSSLUtil(getActivity()).sendSSLMsg(sendMessage, this);
				message = "正在下载场景数据...";
			}
			else if (method.equals("downloadScene"))
			{
				JSONArray jsonArray = new JSONArray(mjsonObject.get("datalist").toString());
				new SceneUtil().download(getActivity(), jsonArray.toString());
				UploadOrDownInfoUtil.sendDownLinkageMsg(getActivity(), this);
				message = "正在下载场景联动数据...";
			}
			else if (method.equals("downLinkage"))
			{
				// Final download step: stores linkages, closes the dialog and reports "下载完成"
				// through code 2.
				UploadOrDownInfoUtil.downLinkage(getActivity(), msg);
				myDialog.dismiss();
				message = "下载完成";
				m = new Message();
				m.what = 2;
				m.obj = message;
				handler.sendMessage(m);
				return;
			}
			// A method that matches no branch leaves message empty, so the progress dialog is set
			// to empty text.
			m = new Message();
			m.what = 1;
			m.obj = message;
			handler.sendMessage(m);
		}
		catch (Exception e)
		{
			e.printStackTrace();
		}
		flag = true;

	}

	/**
	 * Code 22 shows the timeout toast; any other code toasts obj as text, so "null" is shown when
	 * obj is null. Returns false.
	 */
	@Override
	public boolean handleMessage(Message message)
	{
		if (message.what == 22)
		{
			Toast.makeText(getActivity(), getActivity().getString(R.string.timeout), Toast.LENGTH_LONG).show();
		}
		else
		{
			String messageString = "" + message.obj;
			if (messageString.contains(""))
			{
			}
			Toast.makeText(getActivity(), "" + message.obj, Toast.LENGTH_LONG).show();
		}
		return false;
	}

}
