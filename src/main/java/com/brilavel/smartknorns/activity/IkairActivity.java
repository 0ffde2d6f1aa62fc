/*
 * Shows eight readings from an air-sensor device identified by the "ikairid" extra, using an
 * access token kept in the "ikairinfo" preferences. onCreate loads the token, binds the eight text
 * views and shows an eight-second loading dialog. Every onResume calls loadIkairData, whose worker
 * thread fetches sensors 1 to 5 and 7 to 9 through IkairUtil into separate maps and then posts to
 * the Handler. handleMessage runs on the main thread, copies each map's "value" into its view and
 * dismisses the dialog. Of the Mina, broadcast and XMPP callbacks, only the timeout callback does
 * anything: it shows a toast.
 */
package com.brilavel.smartknorns.activity;

import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilavel.smartknorns.base.SuperBaseActivity;
import com.brilavel.smartknorns.commonutil.AlertUtil;
import com.brilavel.smartknorns.commonutil.IkairUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.ShowDialogUtil;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.database.model.ShortCutModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;
import com.umeng.analytics.MobclickAgent;

import java.util.Map;
import java.util.Timer;
import java.util.TimerTask;

import org.apache.mina.core.session.IoSession;

public class IkairActivity extends SuperBaseActivity implements View.OnClickListener, Handler.Callback, MinaListener, MinaResponseTimeOutListener {

    private TextView ikair_pm;
    private TextView ikair_decorationpollution;
    private TextView ikair_humidity;
    private TextView ikair_light;
    private TextView ikair_livepollution;
    private TextView ikair_noise;
    private TextView ikair_temp;
    private TextView ikair_formaldehyde;

    private ShortCutModel shortModel;
    private TextView hongmi_header_title;
    private Handler handler;
    /**
     * One map per sensor reply, written by the loader thread and read in handleMessage under the
     * key "value"; the number in each name is the sensor id it was fetched with.
     */
    private Map<String, Object> sensor1Map;
    private Map<String, Object> sensor2Map;
    private Map<String, Object> sensor3Map;
    private Map<String, Object> sensor4Map;
    private Map<String, Object> sensor5Map;
    private Map<String, Object> sensor7Map;
    private Map<String, Object> sensor8Map;
    private Map<String, Object> sensor9Map;
    private SuperProgressDialog myDialog;
    private String deviceid;
    private String token;
    /**
     * Read only by onClick: while it is false, a click shows the device-info alert instead of the
     * network check.
     */
    private boolean isOk = false;
    private SharedPreferences sp;
    /**
     * Created once per activity instance and cancelled in onStop; a cancelled Timer cannot
     * schedule work again.
     */
    private final Timer timer = new Timer();
    private TimerTask task;

    private RelativeLayout humiture_temp_layout;
    private RelativeLayout humiture_hum_layout;
    private RelativeLayout humiture_lum_layout;


    /**
     * The eight requests run one after another on a single worker thread, and the handler is
     * posted only after all of them return. handleMessage therefore sees every map assigned in the
     * same pass.
     */
    private void loadIkairData() {
        new Thread() {
            public void run() {
                sensor1Map = IkairUtil.getIkairSensor(token, "YOUR_IKAIR_APP_KEY", deviceid, "1");
                sensor2Map = IkairUtil.getIkairSensor(token, "YOUR_IKAIR_APP_KEY", deviceid, "2");
                sensor3Map = IkairUtil.getIkairSensor(token, "YOUR_IKAIR_APP_KEY", deviceid, "3");
                sensor4Map = IkairUtil.getIkairSensor(token, "YOUR_IKAIR_APP_KEY", deviceid, "4");
                sensor5Map = IkairUtil.getIkairSensor(token, "YOUR_IKAIR_APP_KEY", deviceid, "5");
                sensor7Map = IkairUtil.getIkairSensor(token, "YOUR_IKAIR_APP_KEY", deviceid, "7");
                sensor8Map = IkairUtil.getIkairSensor(token, "YOUR_IKAIR_APP_KEY", deviceid, "8");
                sensor9Map = IkairUtil.getIkairSensor(token, "YOUR_IKAIR_APP_KEY", deviceid, "9");

                Message msg = new Message();
                msg.what = 1;
                handler.sendMessage(msg);
                // The anonymous Thread has no Runnable target, so this superclass run does
                // nothing.
                super.run();
            }

            ;
        }.start();
    }

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Adds a rename entry with an icon, always shown in the action bar; onOptionsItemSelected
        // has no case for it, so selecting it only returns true.
        SubMenu upMenu = menu.addSubMenu("修改名称").setIcon(R.drawable.update_title);
        MenuItemCompat.setShowAsAction(upMenu.getItem(), MenuItemCompat.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);

    }

    @Override
    protected void onResume() {

        // deviceid is read again and all sensors are fetched again on each resume, but the loading
        // dialog is created only in onCreate.
        deviceid = this.getIntent().getStringExtra("ikairid");
        loadIkairData();
        // The stored shortcut title replaces the header text only when both the title and the
        // header view exist.
        if (shortModel != null && shortModel.getTitle() != null && hongmi_header_title != null) {
            hongmi_header_title.setText(shortModel.getTitle() + "");
        }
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
    public boolean onOptionsItemSelected(MenuItem item) {
        // Only the home button acts, closing the screen; every item still reports itself as
        // handled.
        switch (item.getItemId()) {
            case android.R.id.home:
                this.finish();
                break;
        }
        return true;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.ikair_pannel);
        // The token saved under "access_token" is read once per creation; if none is stored, the
        // default is used and sent as is.
        sp = getSharedPreferences("ikairinfo", Context.MODE_PRIVATE);
        token = sp.getString("access_token", "");

        handler = new Handler(this);
        initView();
        ImageView topbar = (ImageView) findViewById(R.id.titlebar);
        // The custom title bar image is hidden on API levels below 12 and shown from 12 onward.
        if (Build.VERSION.SDK_INT < 12) {
            topbar.setVisibility(View.GONE);
        } else {
            topbar.setVisibility(View.VISIBLE);
        }
        // The dialog times out after 8 seconds with a toast; otherwise handleMessage closes it
        // when the sensor data arrives.
        myDialog = ShowDialogUtil.showSuperProgressDiaglog(this, getResources().getString(R.string.title_alert),
                "loading...", 8 * 1000, new SuperProgressDialog.OnTimeOutListener() {
                    @Override
                    public void onTimeOut(SuperProgressDialog dialog) {
                        Toast.makeText(IkairActivity.this, IkairActivity.this.getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();
                    }
                });

    }

    private void initView() {
        ikair_pm = (TextView) this.findViewById(R.id.ikair_pm);
        ikair_decorationpollution = (TextView) this.findViewById(R.id.ikair_decorationpollution);
        ikair_humidity = (TextView) this.findViewById(R.id.ikair_humidity);
        ikair_light = (TextView) this.findViewById(R.id.ikair_light);
        ikair_livepollution = (TextView) this.findViewById(R.id.ikair_livepollution);
        ikair_noise = (TextView) this.findViewById(R.id.ikair_noise);
        ikair_temp = (TextView) this.findViewById(R.id.ikair_temp);
        ikair_formaldehyde = (TextView) this.findViewById(R.id.ikair_formaldehyde);
    }


    @Override
    public void doReceive(Intent intent) {

    }

    @Override
    public void XmppConnectionEvent(XmppConnectionEvent event) {

    }

    @Override
    public void onClick(View v) {
        // Checks run in order: the device-info alert first, then a network warning; with both
        // passing, nothing happens.
        if (!isOk) {
            AlertUtil.nomalAlert(getResources().getString(R.string.title_alert), getResources().getString(R.string.ddinfo_get), this);
        } else if (!NetUtil.isNetConnect()) {
            Toast.makeText(IkairActivity.this, "当前网络不可用，请检查。", Toast.LENGTH_LONG).show();
        }

    }

    /**
     * Back finishes the screen and is still passed to the superclass, like every other key.
     */
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {// 手机键盘返回按钮事件

        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public boolean handleMessage(Message msg) {
        // Sensor mapping by id: 5 is PM, 9 decoration pollution, 3 humidity, 2 light, 8 live
        // pollution, 4 noise, 1 temperature, 7 formaldehyde. A missing "value" key shows as
        // "null".
        ikair_pm.setText(sensor5Map.get("value") + "");
        ikair_decorationpollution.setText(sensor9Map.get("value") + "");
        ikair_humidity.setText(sensor3Map.get("value") + "");
        ikair_light.setText(sensor2Map.get("value") + "");
        ikair_livepollution.setText(sensor8Map.get("value") + "");
        ikair_noise.setText(sensor4Map.get("value") + "");
        ikair_temp.setText(sensor1Map.get("value") + "");
        ikair_formaldehyde.setText(sensor7Map.get("value") + "");

        // The dialog is dismissed on every handled message, whatever its what code.
        myDialog.dismiss();

        return false;
    }

    @Override
    public void doWhenTimeOut(IoSession session) {
        Toast.makeText(IkairActivity.this, getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();

    }

    @Override
    public void receiveMsg(Object backMsg) {

    }

    @Override
    protected void onStop() {
        // Cancels the timer before the superclass stop runs.
        timer.cancel();
        super.onStop();
    }

    @Override
    public void initHongMiHeader() {
        // Defaults to the titlebar string, and the shortcut title wins when one is set.
        String title = getResources().getString(R.string.humiture_titlebar);
        if (shortModel != null && shortModel.getTitle() != null) {
            title = shortModel.getTitle();
        }
        hongmi_header_title = (TextView) findViewById(R.id.hongmi_header_title);
        hongmi_header_title.setText(title);
        hongmi_header_title.setOnClickListener(new View.OnClickListener() { // 标题栏点击事件
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        ImageButton hongmi_header_back = (ImageButton) findViewById(R.id.hongmi_header_back);
        hongmi_header_back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {// 返回按钮事件
                finish();
                return true;
            }
        });
        ImageButton hongmi_header_rightbtn = (ImageButton) findViewById(R.id.hongmi_header_rightbtn);
        // The right button is shown with the rename icon, but no listener is attached to it here.
        hongmi_header_rightbtn.setImageResource(R.drawable.update_title);
        hongmi_header_rightbtn.setVisibility(View.VISIBLE);

    }
}
