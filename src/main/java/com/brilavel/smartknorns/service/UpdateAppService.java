/*
 * Checks a server for a newer app build and, if the user agrees, downloads and installs it.
 * onStart builds a main-thread Handler that dispatches on the message's string obj, then GetThread
 * fetches the version JSON. A higher server version code opens a system-alert dialog; accepting
 * shows a progress dialog while downFile streams the APK into private storage on a worker thread.
 * The file is installed only if its package name and signatures match this app. isDown is shared
 * between the dialog listeners and the download thread, so cancelling stops the copy and skips the
 * install.
 */
package com.brilavel.smartknorns.service;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.ProgressDialog;
import android.app.Service;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Handler;
import android.os.IBinder;
import android.os.Message;
import android.support.v4.content.FileProvider;
import android.view.KeyEvent;
import android.view.WindowManager;

import com.google.gson.Gson;
import com.brilavel.smartknorns.commonutil.ConfigUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.database.model.UpdateAppModel;
import com.tianmeng.smartplugcronus.R;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.util.Arrays;

import org.apache.http.HttpEntity;
import org.apache.http.HttpResponse;
import org.apache.http.client.ClientProtocolException;
import org.apache.http.client.HttpClient;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.impl.client.DefaultHttpClient;

public class UpdateAppService extends Service {
	public static final String ACTION = "com.brilavel.smartplugcronus.service.UpdateAppService";
	private static final String TAG="UpdateAppService";
	/**
	 * Built when the service object is constructed on the main thread, so down() can post UI work
	 * back from the download thread.
	 */
	private Handler handler=new Handler();
	public ProgressDialog pBar;
	String path;
	private int newVerCode=0;
	static String newVerName = "";
	private Handler mHandler=null;
	/**
	 * Cleared by the back key or the cancel listener; the copy loop checks it on each buffer.
	 */
	private boolean isDown=true;
	public static boolean isUpdate=false;
	@Override
	public IBinder onBind(Intent intent) {
		return null;
	}

	@Override
	public void onCreate() {
		super.onCreate();
	}
	@Override
	public void onStart(Intent intent, int startId) {
		
		super.onStart(intent, startId);	
		final String ok=getResources().getString(R.string.ok);
		mHandler=new Handler(){
			public void handleMessage(Message msg) {
				// Messages are told apart by obj text, so every sender must set obj or toString
				// throws.
				if (msg.obj.toString().equals("get ok") ) {
					int vercode=ConfigUtil.getVerCode(UpdateAppService.this);
					// For example, server code 12 against installed 11 opens the update dialog; an
					// equal or lower code stops the service.
					if (newVerCode>vercode) {
						doNewVersionUpdate();
						isUpdate=true;
					}else{
						isUpdate=false;
						UpdateAppService.this.stopSelf();
					}
				}
				//取服务器版本号失败
				if(msg.obj.toString().equals("get error")){
					UpdateAppService.this.stopSelf();
				}
				if(msg.obj.toString().equals("cancel")){
					if(pBar!=null){
						pBar.dismiss();
					}
					UpdateAppService.this.stopSelf();
				}
				if(msg.obj.toString().equals("setProgress")){
					// msg.what carries the percentage from 0 to 100.
					pBar.setProgress(msg.what);
				}
				if(msg.obj.toString().equals("down error")){
					Dialog dialog = new AlertDialog.Builder(UpdateAppService.this)
					.setTitle(UpdateAppService.this.getResources().getString(R.string.error))
					.setMessage(UpdateAppService.this.getResources().getString(R.string.downloadError))
					.setPositiveButton(ok, new DialogInterface.OnClickListener() {
						@Override
						public void onClick(DialogInterface dialog, int which) {
							if(pBar!=null){
								pBar.dismiss();
							}
							UpdateAppService.this.stopSelf();
						}
					})
					.create();// 创建
					// The system-alert window type lets the service, which has no activity window,
					// show a dialog.
					dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
					dialog.show();// 显示
				}
			}
			
		};
		GetThread gt=new GetThread();
		gt.start();
	}
	
	public class GetThread extends Thread{//取服务器版本号
		/**
		 * Keeps the network fetch off the main thread and reports only "get ok" or "get error".
		 */
		public void run() {
			boolean result=getServerVerCode();
			Message msg=new Message();
			if(result){
				msg.obj="get ok";
			}else{
				msg.obj="get error";
			}
			mHandler.sendMessage(msg);
		}
	}

	/**
	 * Returns false only on an exception from the network, JSON or number parsing; a null parse
	 * result still returns true with newVerCode at 0, which the Handler treats as no update.
	 */
	private boolean getServerVerCode (){//取服务器版本号
	    try {
	    	String verjson = NetUtil.getContent("http://update.example/ver.json");
	    	Gson g = new Gson();
	    	UpdateAppModel ss = g.fromJson(verjson, UpdateAppModel.class);
	    	if(ss!=null){
	    		newVerCode = Integer.parseInt(ss.getVerCode());
	    	   newVerName = ss.getVerName();
	    	}
		} catch (Exception e) {
			e.printStackTrace();
			return false;
		}
		return true;
	}
	private void doNewVersionUpdate(){//更新
		StringBuffer sb = new StringBuffer();
		sb.append(getResources().getString(R.string.findNewVersion));
		Dialog dialog = new AlertDialog.Builder(this)
		.setTitle(getResources().getString(R.string.app_name))
		.setMessage(sb.toString())
		.setPositiveButton(getResources().getString(R.string.updateapp), new DialogInterface.OnClickListener() {
		@Override
		public void onClick(DialogInterface dialog, int which) {
			// The progress dialog exists only after the user accepts, and both "setProgress" and
			// down() rely on it.
			pBar = new ProgressDialog(UpdateAppService.this);
			pBar.setOnCancelListener(new DialogInterface.OnCancelListener() {
				@Override
				public void onCancel(DialogInterface dialog) {
					isDown=false;
					Message msgcancel=new Message();
					msgcancel.obj="cancel";
					mHandler.sendMessage(msgcancel);
				}
			});
			pBar.setTitle(UpdateAppService.this.getResources().getString(R.string.pleaseWait));
			pBar.setMessage(UpdateAppService.this.getResources().getString(R.string.downloading));
			pBar.setProgressStyle(ProgressDialog.STYLE_HORIZONTAL);
			pBar.setMax(100);
			pBar.setIndeterminate(false);
			// Back presses are handled by onKeyListener instead of cancelling the dialog.
			pBar.setCancelable(false);
			pBar.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
			pBar.setOnKeyListener(onKeyListener);
			pBar.show();
			pBar.setProgress(0);
					downFile("http://update.example/norvoro.apk");
			}
		}).setNegativeButton("暂不更新",
			new DialogInterface.OnClickListener() {
				@Override
				public void onClick(DialogInterface dialog, int whichButton) {
				         UpdateAppService.this.stopSelf();
				}
			}).create();
		dialog.setCanceledOnTouchOutside(true);
		dialog.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		dialog.show();
	}

	private DialogInterface.OnKeyListener onKeyListener=new DialogInterface.OnKeyListener() {
		
		@Override
		public boolean onKey(DialogInterface dialog, int keyCode, KeyEvent event) {
			if (keyCode == KeyEvent.KEYCODE_BACK && event.getAction() == KeyEvent.ACTION_DOWN ){// 拦截返回
				if(pBar!=null){
					isDown=false;
					pBar.dismiss();
					UpdateAppService.this.stopSelf();
				}
			}
			// Returns false, so the key still reaches default handling after the download is told
			// to stop.
			return false;
		}
	};
	/**
	 * Needs pBar already created; path is getFilesDir, the same folder openFileOutput writes to,
	 * so later File(path, ...) lookups find the download.
	 */
	void downFile(final String url) {//下载
		pBar.getWindow().setType(WindowManager.LayoutParams.TYPE_SYSTEM_ALERT);
		pBar.show();
		path=getFilesDir().getPath().toString();
		new Thread() {
			public void run() {
				HttpClient client = new DefaultHttpClient();
				HttpGet get = new HttpGet(url);
				HttpResponse response;
				try {
					response = client.execute(get);
					HttpEntity entity = response.getEntity();
					long length = entity.getContentLength();
					InputStream is = entity.getContent();
					FileOutputStream fileOutputStream = null;
					try {
					if (is != null) {
						new File(path,"norvoro.apk");
						fileOutputStream = openFileOutput("norvoro.apk", Context.MODE_PRIVATE);
					
						byte[] buf = new byte[4096];
						int ch = -1;
						long count = 0;
						// Stops at end of stream or as soon as isDown is cleared.
						while ((ch = is.read(buf)) != -1 && isDown) {
							fileOutputStream.write(buf, 0, ch);
							count += ch;
							// Progress is posted only when the server gave a length; e.g.
							// 1,048,576 of 4,194,304 bytes gives 25, and an unknown length posts
							// none.
							if (length > 0) {
								int last=(int) (count * 100 / length);
								Message msg = new Message();
								msg.obj="setProgress";
								msg.what=last;
								mHandler.sendMessage(msg);
							}
						}
					
					}
					fileOutputStream.flush();
					if (fileOutputStream != null) {
						fileOutputStream.close();
					}
					} finally {
						if (fileOutputStream != null) {
							fileOutputStream.close();
						}
						if (is != null) {
							is.close();
						}
					}
					// A cancelled download is neither checked nor installed; a file that fails the
					// check shows the error dialog.
					if(isDown){
						if(isSignedLikeThisApp(new File(path,"norvoro.apk"))){
							down();
						}else{
							Message msg=new Message();
							msg.obj="down error";
							mHandler.sendMessage(msg);
						}
					}
				} catch (ClientProtocolException e) {
					e.printStackTrace();
					Message msg=new Message();
					msg.obj="down error";
					mHandler.sendMessage(msg);
				} catch (IOException e) {
					e.printStackTrace();
					Message msg=new Message();
					msg.obj="down error";
					mHandler.sendMessage(msg);
				}
			}
		}.start();
	}
	/**
	 * The archive must parse, declare this package name and carry signatures; Arrays.equals then
	 * demands the same signature count and order as the installed app.
	 */
	private boolean isSignedLikeThisApp(File apk) {//安装包须与本应用包名及签名一致
		try {
			PackageManager pm = getPackageManager();
			PackageInfo archive = pm.getPackageArchiveInfo(apk.getPath(), PackageManager.GET_SIGNATURES);
			PackageInfo installed = pm.getPackageInfo(getPackageName(), PackageManager.GET_SIGNATURES);
			if (archive == null || archive.signatures == null || archive.signatures.length == 0
					|| installed.signatures == null || !getPackageName().equals(archive.packageName)) {
				return false;
			}
			return Arrays.equals(archive.signatures, installed.signatures);
		} catch (PackageManager.NameNotFoundException e) {
			e.printStackTrace();
			return false;
		}
	}
	void down() {//下载完成
		// Runs on the main thread, so dismissing the dialog and starting the installer happen
		// there.
		handler.post(new Runnable() {
			public void run() {
				pBar.dismiss();
				update();
			}
		});
	}

	void update() {//安装
		Intent intent = new Intent(Intent.ACTION_VIEW);
		intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK | Intent.FLAG_GRANT_READ_URI_PERMISSION);
		new File(path,"norvoro.apk");
		// Needs a provider with authority packageName+".fileprovider" that covers the files
		// folder; the read grant flag lets the installer open the content URI.
		intent.setDataAndType(FileProvider.getUriForFile(this, getPackageName() + ".fileprovider", new File(path,"norvoro.apk")),"application/vnd.android.package-archive");
		startActivity(intent);
	}

	@Override
	public int onStartCommand(Intent intent, int flags, int startId) {
		return super.onStartCommand(intent, flags, startId);
	}
	@Override
	public void onDestroy() {
		super.onDestroy();
	}
}
