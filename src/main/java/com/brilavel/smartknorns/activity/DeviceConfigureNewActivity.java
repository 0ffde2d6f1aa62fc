/*
 * Hosts a device-configuration screen that shows either a wireless or a direct configuration
 * fragment in one container, and tracks which one is active in currentConfig (1 for wireless, 2
 * for direct). onCreate wires the shared header buttons and a popup menu that opens a help screen.
 * It then either adopts a fragment the fragment manager restored into the container or adds a new
 * wireless one. changeNetConfigure and changeDirectConfigure swap the fragment, background and
 * titles, while applyRotation offers a two-stage 3D flip in which DisplayNextView and SwapViews
 * replace the fragment at the halfway point. Resume and user-leave send broadcasts asking a
 * listening component to start or stop scanning.
 */
package com.brilavel.smartknorns.activity;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.util.DisplayMetrics;
import android.view.KeyEvent;
import android.view.Menu;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.AccelerateInterpolator;
import android.view.animation.Animation;
import android.view.animation.DecelerateInterpolator;
import android.widget.FrameLayout;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brilavel.smartknorns.base.SuperBaseActivity;
import com.brilavel.smartknorns.commonutil.BitmapUtil;
import com.brilavel.smartknorns.commonutil.DataUtil;
import com.brilavel.smartknorns.commonutil.Util_Rotate3DAnimation;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.brilavel.smartknorns.fragment.DirectConfigureNewFragment;
import com.brilavel.smartknorns.fragment.WirelessConfigureNewFragment;
import com.tianmeng.smartplugcronus.R;
import com.umeng.analytics.MobclickAgent;

/**
 *  Description: 设备配置
 */
public class DeviceConfigureNewActivity extends SuperBaseActivity {
    // 底层framelayout
    private FrameLayout framelayout;
    // fragement管理 切换fragement
    private FragmentManager manager;
    // 无线配置fragment
    private WirelessConfigureNewFragment wirelessConfigureFragment;
    // 直连配置fragment
    private DirectConfigureNewFragment directConfigureFragment;
    /**
     * Chooses which fragment the back handlers clear: 1 means wirelessConfigureFragment and 2
     * means directConfigureFragment. onCreate sets 2 when a restored direct fragment is found, and
     * the two change methods update it.
     */
    private int currentConfig = 1;// 默认为无线配置
    private TextView hongmi_header_title;
    private ImageButton hongmi_header_rightbtn;
    private ImageButton scene_control_menu;

    private TextView scene_control_menu_edit;
    private TextView scene_control_menu_info;
    PopupWindow pop;
    private Menu menu;
    View mainLayout;
    /**
     * Read from the launching intent's "devicetype" extra in onCreate, and set to "ap" when the
     * help screen returns that flag. The value "ap" switches titles to AP wording and is forwarded
     * to the help screen.
     */
    public String devicetype="";

    /**
     * On API level 11 and below, it decodes the half-size background and sets it on the root
     * layout through the older setBackgroundDrawable call.
     */
    public void initBg(){
        LinearLayout deviceconfigure_mainbg = (LinearLayout) findViewById(R.id.deviceconfigure_mainbg);
        if(Build.VERSION.SDK_INT>11) {
            Bitmap bg = BitmapUtil.makeBitMap(this.getResources(), R.drawable.mainbg);
        }else {
            Bitmap bg = BitmapUtil.makeBitMap(this.getResources(), R.drawable.half_mainbg);
            BitmapDrawable db = new BitmapDrawable(this.getResources(), bg);
            deviceconfigure_mainbg.setBackgroundDrawable(db);
        }
    }
    /**
     * Commits a replace of whatever fragment sits in resId. manager must already be assigned,
     * which onCreate does before either change method can be reached.
     */
    public void replaceFragment(Fragment frg, int resId) {
        FragmentTransaction transaction = manager.beginTransaction();
        transaction.replace(resId, frg);
        transaction.commit();
    }

    public void initView() {
        initBg();
    }

    @Override
    protected void onResume() {
        // Before the superclass resume, broadcasts a "startScan" message body on the shared UDP
        // broadcast action so a listening component scans while this screen is in front.
        Intent msgIntent = new Intent();
        msgIntent.putExtra("msgBody", "startScan");
        msgIntent.setAction("norvoro.udpbroadcast");
        sendBroadcast(msgIntent);
        super.onResume();

        // Errors from the analytics agent are caught and printed so they cannot break the resume.
        try {
            MobclickAgent.onResume(this);
        }catch (Exception e){
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        MobclickAgent.onPause(this);
    }

    @Override
    protected void onUserLeaveHint() {
        // Pairs with onResume: when the user leaves through Home or a similar action, "stopScan"
        // is sent on the same action. An ordinary pause without a leave hint sends nothing.
        Intent msgIntent = new Intent();
        msgIntent.putExtra("msgBody", "stopScan");
        msgIntent.setAction("norvoro.udpbroadcast");
        sendBroadcast(msgIntent);
        super.onUserLeaveHint();
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.deviceconfigure_new);
        super.initCommonHeader();
        // The left button clears the isStartedConfigure flag of the fragment chosen by
        // currentConfig before finishing, so that fragment sees configuration as stopped.
        commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
        commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if(currentConfig==1){
                    wirelessConfigureFragment.isStartedConfigure = false;
                }else{
                    directConfigureFragment.isStartedConfigure = false;
                }
                finish();
            }
        });
        commonheaderrightbtn.setBackgroundResource(R.drawable.device_detail_more);
        commonheaderrightbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // The popup responds only while the wireless fragment reports no configuration in
                // progress. A tap while it is showing dismisses it instead.
                if(!wirelessConfigureFragment.isStartedConfigure){
                    if(pop.isShowing()){
                        pop.dismiss();
                    }else{
                        DisplayMetrics dm = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(dm);
                        int screenWidth = dm.widthPixels;
                        // Horizontal offset is the screen width minus half the submenu width,
                        // because the cast and division bind before the subtraction. Example: a
                        // 1080 px screen and a 300 px submenu give 1080 - 150 = 930.
                        screenWidth=screenWidth-((int) getResources().getDimension(
                                R.dimen.scene_control_submenu_width)) / 2;
                        pop.showAsDropDown(scene_control_menu,
                                screenWidth,
                                (int) getResources().getDimension(
                                        R.dimen.scene_control_submenu_y));
                    }
                }
            }
        });

        devicetype = getIntent().getStringExtra("devicetype");
        mainLayout = findViewById(R.id.deviceconfigure_mainbg);
        scene_control_menu = (ImageButton) findViewById(R.id.scene_control_menu);
        // The popup content is inflated without a parent. Its first entry opens the help screen;
        // its second is hidden with GONE and would open a web page.
        View view = getLayoutInflater().inflate(
                R.layout.configure_help_menu, null);
        scene_control_menu_edit = (TextView) view.findViewById(R.id.scene_control_menu_edit);
        scene_control_menu_edit.setText("配置帮助");
        scene_control_menu_edit.setClickable(true);
        scene_control_menu_edit.setFocusable(true);
        scene_control_menu_info = (TextView) view.findViewById(R.id.scene_control_menu_update);
        scene_control_menu_info.setText("视频配置");
        scene_control_menu_info.setVisibility(View.GONE);
        scene_control_menu_info.setClickable(true);
        scene_control_menu_info.setFocusable(true);
        // Passing true makes the popup focusable, and the non-null background together with
        // outside touchability lets a tap outside the popup dismiss it.
        pop = new PopupWindow(view, ViewGroup.LayoutParams.WRAP_CONTENT,
                ViewGroup.LayoutParams.WRAP_CONTENT, true);
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setOutsideTouchable(true);
        pop.setFocusable(true);
        scene_control_menu_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pop.isShowing()) {
                    pop.dismiss();
                }
                Intent intent = new Intent(DeviceConfigureNewActivity.this,
                        HelpActivity.class);

                System.out.println("config=="+devicetype);
                intent.putExtra("devicetype", devicetype);
                // The result is handled in onActivityResult, which does not check the request
                // code. An OK result flagged "ap" switches the screen to AP titles.
                startActivityForResult(intent, 1);
            }
        });
        scene_control_menu_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pop.isShowing()) {
                    pop.dismiss();
                }
                DataUtil.openWeb(DeviceConfigureNewActivity.this,"http://www.vendor-site.example/article-help.html");
            }
        });
        initView();

        manager = getSupportFragmentManager();
        FragmentTransaction transaction = manager.beginTransaction();
        framelayout = (FrameLayout) findViewById(R.id.fragment_content);

        // 新建无线的fragement
        wirelessConfigureFragment = new WirelessConfigureNewFragment();
        // After a configuration change, the fragment manager restores the previous fragment into
        // the container. Adopting it instead of adding the fresh wireless one keeps a single
        // fragment there, and a restored direct fragment moves currentConfig to 2.
        Fragment restored = manager.findFragmentById(R.id.fragment_content);
        if (restored instanceof WirelessConfigureNewFragment) {
            wirelessConfigureFragment = (WirelessConfigureNewFragment) restored;
        } else if (restored instanceof DirectConfigureNewFragment) {
            directConfigureFragment = (DirectConfigureNewFragment) restored;
            currentConfig = 2;
        } else {
            transaction.add(R.id.fragment_content, wirelessConfigureFragment);
        }
        transaction.commit();

        // A devicetype of "ap" gives both headers the AP title; any other value, including null,
        // gives the smart-configuration title.
        if("ap".equals(devicetype)){
            commonheadertitle.setText("AP配置");
            if (hongmi_header_title != null) {
                hongmi_header_title.setText("AP配置");
            }
        } else if("ap".equals(devicetype)){
            commonheadertitle.setText("AP配置");
        } else {
            commonheadertitle.setText("智能配置");
        }
    }

    /**
     * First half of a flip: rotates the container from position to destination degrees about its
     * centre at depth 310 over 500 ms with acceleration. fillAfter holds the final angle until
     * DisplayNextView starts the swap, and zheng picks the side the second half enters from.
     */
    public void applyRotation(boolean zheng, Fragment presentFragment,
                              float position, float destination) {
        float centerX = framelayout.getWidth() / 2.0f;
        float centerY = framelayout.getHeight() / 2.0f;
        Util_Rotate3DAnimation rotation = new Util_Rotate3DAnimation(position,
                destination, centerX, centerY, 310.0f, true);
        rotation.setDuration(500);
        rotation.setFillAfter(true);
        rotation.setInterpolator(new AccelerateInterpolator());
        rotation.setAnimationListener(new DisplayNextView(zheng,
                presentFragment));
        framelayout.startAnimation(rotation);
    }

    /**
     * Carries the flip direction and target fragment from applyRotation to SwapViews.
     */
    private final class DisplayNextView implements Animation.AnimationListener {
        private final boolean mPosition;
        private final Fragment mfragment;

        private DisplayNextView(boolean position, Fragment fragment) {
            mPosition = position;
            mfragment = fragment;
        }

        @Override
        public void onAnimationStart(Animation animation) {
        }

        @Override
        public void onAnimationEnd(Animation animation) {
            // Posting defers the fragment swap to a later message-loop turn instead of running it
            // inside the animation callback.
            framelayout.post(new SwapViews(mPosition, mfragment));
        }

        @Override
        public void onAnimationRepeat(Animation animation) {
        }
    }

    @Override
    public void doReceive(Intent intent) {
        if (intent != null) {
            if (intent.getStringExtra("isFinishedConfig") != null) {
            }
        }
    }

    @Override
    public void XmppConnectionEvent(
            XmppConnectionEvent xmppconEvent) {
    }

    private final class SwapViews implements Runnable {
        private final boolean mPosition;
        private final Fragment mfragment;

        public SwapViews(boolean position, Fragment fragment) {
            mPosition = position;
            mfragment = fragment;
        }

        /**
         * Second half of the flip: replaces the container's fragment, then rotates from -90
         * degrees (zheng true) or 90 degrees (false) back to 0 over 500 ms with deceleration, so
         * the new fragment turns in from edge-on to flat.
         */
        public void run() {
            final float centerX = framelayout.getWidth() / 2.0f;
            final float centerY = framelayout.getHeight() / 2.0f;
            Util_Rotate3DAnimation rotation;
            FragmentTransaction tration = getSupportFragmentManager()
                    .beginTransaction();
            tration.replace(R.id.fragment_content, mfragment);
            if (mPosition) {
                rotation = new Util_Rotate3DAnimation(-90, 0, centerX, centerY,
                        310.0f, false);
            } else {
                rotation = new Util_Rotate3DAnimation(90, 0, centerX, centerY,
                        310.0f, false);
            }
            tration.commit();
            rotation.setDuration(500);
            rotation.setFillAfter(true);
            rotation.setInterpolator(new DecelerateInterpolator());
            framelayout.startAnimation(rotation);
        }
    }
    @Override
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        // Back clears the active fragment's configuring flag and finishes, then still passes the
        // event to the superclass.
        if(keyCode == KeyEvent.KEYCODE_BACK) {
            if(currentConfig==1){
                wirelessConfigureFragment.isStartedConfigure = false;
            }else{
                directConfigureFragment.isStartedConfigure = false;
            }
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }

    @Override
    public void initHongMiHeader() {
        hongmi_header_title = (TextView) findViewById(R.id.hongmi_header_title);
        hongmi_header_title.setText(getResources().getString(R.string.wificonfiguretxt));
        hongmi_header_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ImageButton hongmi_header_back = (ImageButton) findViewById(R.id.hongmi_header_back);
        hongmi_header_back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View view, MotionEvent event){
                finish();
                return true;
            }
        });
        hongmi_header_rightbtn = (ImageButton) findViewById(R.id.hongmi_header_rightbtn);
        hongmi_header_rightbtn.setImageResource(R.drawable.device_detail_more);
        hongmi_header_rightbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Unlike the common header button, this one also requires currentConfig to be 1
                // and only shows the popup; it never dismisses it.
                if (currentConfig == 1 && !wirelessConfigureFragment.isStartedConfigure) {
                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);
                    int screenWidth = dm.widthPixels;
                    screenWidth = screenWidth - ((int) getResources().getDimension(
                            R.dimen.scene_control_submenu_width)) / 2;
                    pop.showAsDropDown(scene_control_menu,
                            screenWidth,
                            (int) getResources().getDimension(
                                    R.dimen.scene_control_submenu_y));
                }
            }
        });
    }

    /**
     * Switches to wireless mode. It sets the network title and overrides it with the AP title when
     * devicetype is "ap", then restores the main background and replaces the container with a new
     * wireless fragment, so no state from an earlier instance carries over.
     */
    public void changeNetConfigure(){
        if(hongmi_header_title!=null)
            hongmi_header_title.setText("网络配置");
        commonheadertitle.setText("网络配置");
        if("ap".equals(devicetype)){
            commonheadertitle.setText("AP配置");
            if (hongmi_header_title != null) {
                hongmi_header_title.setText("AP配置");
            }
        }
        currentConfig = 1;
        LinearLayout deviceconfigure_mainbg = (LinearLayout) findViewById(R.id.deviceconfigure_mainbg);
        deviceconfigure_mainbg.setBackgroundResource(R.drawable.mainbg);
        wirelessConfigureFragment = new WirelessConfigureNewFragment();
        replaceFragment(wirelessConfigureFragment, R.id.fragment_content);
    }

    /**
     * Switches to direct mode with its own title, background and a new direct fragment, and sets
     * currentConfig to 2 so the back handlers clear the direct fragment's flag.
     */
    public void changeDirectConfigure(){
        commonheadertitle.setText("直连配置");

        if(hongmi_header_title!=null)
            hongmi_header_title.setText("直连配置");
        LinearLayout deviceconfigure_mainbg = (LinearLayout) findViewById(R.id.deviceconfigure_mainbg);
        deviceconfigure_mainbg.setBackgroundResource(R.drawable.configre_direct_bg);
        currentConfig = 2;
        directConfigureFragment = new DirectConfigureNewFragment();
        replaceFragment(directConfigureFragment, R.id.fragment_content);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        // Only OK results are read. A "flag" extra equal to "ap" sets the AP titles and
        // devicetype, so later help requests and wireless switches use AP wording.
        if(resultCode==RESULT_OK){
            if(data.getStringExtra("flag").equals("ap")){
                commonheadertitle.setText("AP配置");
                if(hongmi_header_title!=null)
                    hongmi_header_title.setText("AP配置");
                devicetype = "ap";
            }
        }
    }
}
