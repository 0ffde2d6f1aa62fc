/*
 * Shows a downloaded splash advertisement before sending the user to LoginOrRegistActivity, and
 * limits how many times a day it appears. onCreate starts the update-check service and reads the
 * stored UpdateAppModel and today's show count. It then either moves on at once or sets the ad
 * layout and calls init. init wires the skip text and the image tap, takes the file extension from
 * the download path, and hands off to getImage. getImage either shows the cached image file, or
 * empties the cache folder and downloads the image on a background thread for a later launch.
 * Every path that does not fail starts LoginOrRegistActivity, and onPause schedules the finish of
 * this activity.
 */
package com.brilavel.smartknorns.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.net.Uri;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilavel.smartknorns.base.RootActivity;
import com.brilavel.smartknorns.commonutil.DateUtil;
import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.commonutil.LogUtil;
import com.brilavel.smartknorns.database.dao.UpdateAppDao;
import com.brilavel.smartknorns.database.model.UpdateAppModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.brilavel.smartknorns.service.UpdateAppService;
import com.tianmeng.smartplugcronus.R;

import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.MalformedURLException;
import java.net.URL;
import java.util.Timer;
import java.util.TimerTask;

public class LoadingActivity extends RootActivity {
	private ImageView view;
	private Bitmap bitmap = null; 
	private TextView tg_txt; 
	private String path = "";
	/**
	 * Set when the skip text is tapped, so the 2-second timer in getImage does not start
	 * LoginOrRegistActivity a second time.
	 */
	private boolean isOpen;
	/**
	 * The extension of the ad path, dot included; it is part of the cache file name.
	 */
	private String hzm="";
	private String clickurl; 
	/**
	 * Parsed from the model's isShow string; when false, a cached image is not shown and the user
	 * moves on at once.
	 */
	private boolean isShow;
	@Override
	protected void onPause() {
		super.onPause();
		FinishThread ft = new FinishThread();
		ft.start();
	}
	class FinishThread extends Thread {
		@Override
		public void run() {
			try {
				Thread.sleep(3000);
			} catch (InterruptedException e) {
				e.printStackTrace();
			}
			LoadingActivity.this.finish();
		}
	}

	@Override
	public void initHongMiHeader() {
	}

	@Override
	public void doReceive(Intent intent) {
	}

	@Override
	public void XmppConnectionEvent(XmppConnectionEvent event) {
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		isOpen=false;
		// Started on every launch, before the ad decision, so the update check runs even when no
		// ad is shown.
		startService(new Intent(UpdateAppService.ACTION).setPackage(getPackageName()));//检查软件新版本
		// With no stored ad model there is nothing to show, so no layout is set and the user goes
		// straight on.
		UpdateAppModel uam = UpdateAppDao.getUpdateAppModel(this);
		if (uam == null) {
			Intent mainIntent = new Intent(this, LoginOrRegistActivity.class);
			startActivity(mainIntent);
		} else { 
			String maxCount = uam.getMaxcount(); 
			String nowdate = DateUtil.getNowDate("yyyy-MM-dd");
			// The count is stored in the advertiseCount preferences under today's date string, so
			// each date has its own counter.
			int showCount = LocalInfoUtil.getIntValueFromSP(this, "advertiseCount", nowdate);
			LogUtil.logMsg(this, "======Loading=showCount92===="+showCount);
			// maxcount must parse as an int. For example, with a maxcount of "3", a count of 3
			// today skips the ad and a count of 2 shows it.
			if (showCount >= Integer.parseInt(maxCount)) { 
				Intent mainIntent = new Intent(this, LoginOrRegistActivity.class);
				startActivity(mainIntent);
			} else {
				path = uam.getDownurl();
				clickurl =uam.getClickurl();
				isShow = Boolean.parseBoolean(uam.getIsShow());
				setContentView(R.layout.pic_load);
				init();
			}
		}
	}

	private void init() {
		try {
			tg_txt = (TextView) findViewById(R.id.tg_txt); 
			tg_txt.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					isOpen=true;
					Intent mainIntent = new Intent(LoadingActivity.this, LoginOrRegistActivity.class);
					startActivity(mainIntent); 
				}
			});
			view = (ImageView) findViewById(R.id.image); 
			view.setOnClickListener(new View.OnClickListener() {

				@Override
				public void onClick(View arg0) {
					if(clickurl!=null&&!"".equals(clickurl))
					{
						Intent intent = new Intent();
						intent.setAction("android.intent.action.VIEW");
						Uri content_url = Uri.parse(clickurl); 
						intent.setData(content_url);
						startActivity(intent);
					} 
				}
			});
			// A path ending in splash.jpg gives ".jpg", and a path with no dot gives an empty
			// extension.
			int dot = path.lastIndexOf(".");
			hzm = dot >= 0 ? path.substring(dot) : "";
			getImage(path);
		} catch (Exception e) {
			e.printStackTrace();
			startActivity(new Intent(LoadingActivity.this, LoginOrRegistActivity.class));
		}
	}
	/**
	 * Deletes only the direct children of the folder, and a child folder is removed only if it is
	 * already empty.
	 */
	private static void deleteFilesByDirectory(File directory){
        if (directory != null && directory.exists() && directory.isDirectory())
        {
            for (File item : directory.listFiles()) {
                item.delete();
            }
        }
    }
	private void getImage(String picPath) {
		final String uri = picPath;
		// The cache name is fixed apart from the extension, so a new ad path with the same
		// extension reuses the cached image until that file is deleted.
		File file = new File(Environment.getExternalStorageDirectory().getPath() + "/norvoro/temp/"+"active_loadind"+hzm);
		if (file.exists()) { 
			if(!isShow)
			{
				Intent mainIntent = new Intent(LoadingActivity.this, LoginOrRegistActivity.class);
				startActivity(mainIntent); 
			}
			else
			{
				FileInputStream fis;
				try {
					fis = new FileInputStream(file);
					bitmap = BitmapFactory.decodeStream(fis); 
					try {
						fis.close();
					} catch (IOException e) {
						e.printStackTrace();
					}
					// Only an image that decodes successfully counts as a showing.
					if (bitmap != null) {
						view.setBackgroundDrawable(new BitmapDrawable(bitmap));
						String nowdate = DateUtil.getNowDate("yyyy-MM-dd");
						int showCount = LocalInfoUtil.getIntValueFromSP(this, "advertiseCount", nowdate);
						// A zero count means this is the first showing today, so entries stored
						// under earlier dates are cleared before today's count is saved.
						if (showCount == 0) {
							LocalInfoUtil.clearValues(this, "advertiseCount");
						}
						showCount++;
						LocalInfoUtil.saveValue(this, "advertiseCount", nowdate, showCount);
					}
					else
					{
						 // A file that does not decode is deleted and getImage runs again; with
						 // the file gone it takes the download branch, so the recursion goes one
						 // level deep.
						 file.delete();
						 getImage(picPath); 
						 return;
					}
					// After 2 seconds the user moves on unless the skip text was already tapped;
					// the task cancels its own timer after that single run.
					final Timer checkStatusTimer = new Timer();
		            TimerTask checkStatusTask = new TimerTask() {
		                @Override
		                public void run() {
		                	if(!isOpen)
		                	{
		                		Intent mainIntent = new Intent(LoadingActivity.this, LoginOrRegistActivity.class);
		                		startActivity(mainIntent);  
		                		checkStatusTimer.cancel();
		                	}
		                }
		            };
		            checkStatusTimer.schedule(checkStatusTask, 2000);
				} catch (FileNotFoundException e) {
					e.printStackTrace();
					Toast.makeText(this, "文件没找到！", Toast.LENGTH_SHORT).show();
				}
			}
		} 
		else { 
			// The cache folder is emptied before downloading, so files with other extensions do
			// not pile up.
			deleteFilesByDirectory(new File(Environment.getExternalStorageDirectory().getPath() + "/norvoro/temp/"));
			// 得到服务器的输入流
			new Thread(new Runnable() {
				@Override
				public void run() {
					URL url = null;
					try {
						url = new URL(uri);
					} catch (MalformedURLException e) {
						e.printStackTrace();
						return;
					}
					HttpURLConnection conn;
					try {
						conn = (HttpURLConnection) url.openConnection();
						conn.connect();
						InputStream is = conn.getInputStream();
						 
						File bufFile = new File(Environment.getExternalStorageDirectory().getPath() + "/norvoro/temp/"+"active_loadind"+hzm);
						if (!bufFile.getParentFile().exists()) {
							bufFile.getParentFile().mkdirs();
						}
						if (!bufFile.exists()) {
							try {
								bufFile.createNewFile(); 
							} catch (IOException e1) { 
								e1.printStackTrace();
							}
						}

						FileOutputStream fos = null;
						try {
							fos = new FileOutputStream(bufFile);
							byte[] buffer = new byte[1024];
							int count = 0;
							// Copies the stream in chunks of up to 1024 bytes until read reports
							// the end of the stream.
							while ((count = is.read(buffer)) > 0) {
								System.out.println("ffd " + count);
								fos.write(buffer, 0, count);
							} 
							fos.flush();
							fos.close();
							is.close();
							conn.disconnect();
							FileInputStream fis = new FileInputStream(bufFile);
							// The decoded bitmap is kept in the field, but this launch has already
							// moved on without showing it.
							bitmap = BitmapFactory.decodeStream(fis);  
							fis.close();
						} catch (FileNotFoundException e) {
							e.printStackTrace();
						} catch (IOException e) {
							// A failed write deletes the partial file, so the next launch
							// downloads again instead of using it.
							e.printStackTrace();
							if (bufFile.exists()) 
								bufFile.delete();
						} finally {
							try {
								if (fos != null)
									fos.close();
							} catch (IOException e2) {
								e2.printStackTrace();
							}
							try {
								is.close();
							} catch (IOException e2) {
								e2.printStackTrace();
							}
							conn.disconnect();
						}
					} catch (IOException e) { 
						e.printStackTrace();
					}

				}
			}).start();
			// Starts the next screen right away, without waiting for the download.
			Intent mainIntent = new Intent(LoadingActivity.this, LoginOrRegistActivity.class);
			startActivity(mainIntent); 
		}
	} 
}
