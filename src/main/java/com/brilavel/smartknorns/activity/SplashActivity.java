/*
 * Shows a full-screen splash image, sets up the local database and sends a one-way
 * "synchroFriends" message over Mina. The message carries the phone MAC and every stored device
 * MAC that checkMac rejects. Two seconds after creation, LoadingActivity is started from a new
 * thread. Each time the splash pauses, a FinishThread closes it three seconds later.
 */
package com.brilavel.smartknorns.activity;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.WindowManager;
import android.widget.LinearLayout;

import com.brilavel.smartknorns.commonutil.DataUtil;
import com.brilavel.smartknorns.commonutil.EncryptUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.UpdateDatabase;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaUtil;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.tianmeng.smartplugcronus.R;
import com.umeng.analytics.MobclickAgent;

import java.util.List;
import java.util.Locale;
import java.util.Timer;

public class SplashActivity extends Activity implements Handler.Callback {

    private Timer timeroutTimer;
    
    private Handler handler;
    
    private boolean isTimeOver;
    
    private boolean isNetOk;
    
    private final int SPLASH_DISPLAY_LENGHT = 2000;
    
    private String verjson = "";
    
    @Override
    public void onResume() {
        super.onResume();
        try {
            // Any exception from the analytics call is printed and swallowed, so resume still
            // completes.
            MobclickAgent.onResume(this);  
        } catch (Exception e) {
            e.printStackTrace();
        }
    }
    
    @Override  
    public void onPause() {  
        super.onPause();  
        MobclickAgent.onPause(this);
        // Each pause starts a new FinishThread, so the splash finishes 3 seconds after leaving the
        // foreground, for example once LoadingActivity is in front.
        FinishThread ft = new FinishThread();
        ft.start();
    }
    
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        isTimeOver = false;
        isNetOk = false;
        setContentView(R.layout.splash);
        //设置全屏样式
        getWindow().setFlags(WindowManager.LayoutParams.FLAG_FULLSCREEN, WindowManager.LayoutParams.FLAG_FULLSCREEN);
        LinearLayout splash = (LinearLayout)findViewById(R.id.layout);
        splash.setBackgroundResource(R.drawable.loadingbg);
        MobclickAgent.updateOnlineConfig(this);
        handler = new Handler(this);
        UpdateDatabase.initDatabase(this);
        
        //同步好友信息：手机mac + 非法mac列表
        String phoneMac = NetUtil.getMacAddress(this).replaceAll(":", "-").toLowerCase(Locale.ENGLISH);
        List<DeviceModel> list = DeviceDao.getAllDevice(this);
        String msg = "";
        // Builds a comma-led list of every stored device MAC for which checkMac does not return 1.
        for (DeviceModel deviceModel : list) {
            if (DataUtil.checkMac(deviceModel.getMac()) != 1) {
                msg = msg + "," + deviceModel.getMac();
            }
        }
        // With rejected MACs B and C, msg is ",B,C", trimmed to "B,C", then sent as
        // "<phoneMac>_B,C". With none, it stays empty and the result is "<phoneMac>_".
        if (!msg.equals("")) {
            msg = msg.substring(1);
        }
        msg = phoneMac + "_" + msg;
        // A failure to encode or send is only printed; startup continues.
        try {
            MinaUtil.sendMsgWithNoResponse(new MinaHandler(), "synchroFriends:" + EncryptUtil.minaEncode(msg));
        } catch (Exception e) {
            e.printStackTrace();
        }
        // After SPLASH_DISPLAY_LENGHT (2000 ms), LoadingActivity is started from a new thread, and
        // any exception there is silently dropped.
        new Handler().postDelayed(new Runnable(){
            @Override
            public void run() {
                new Thread(new Runnable(){
                    @Override
                    public void run() {
                        try {
                            Intent it = new Intent(SplashActivity.this, LoadingActivity.class);
                            SplashActivity.this.startActivity(it);
                        } catch (Exception e) {
                        }
                    };
                }).start();
            }
        }, SPLASH_DISPLAY_LENGHT);
    }

    /**
     * Returning false marks the message as unhandled, so the Handler's own handleMessage still
     * runs.
     */
    @Override
    public boolean handleMessage(Message msg) {
        return false;
    }
    
    class FinishThread extends Thread {
        @Override
        public void run() {
            try {
                Thread.sleep(3000);
            } catch (InterruptedException e) {
                // Interruption is only printed; finish still runs without the full delay.
                e.printStackTrace();
            }
            SplashActivity.this.finish();
        }
    }
    
}
