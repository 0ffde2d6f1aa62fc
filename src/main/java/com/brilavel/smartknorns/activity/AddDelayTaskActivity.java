/*
 * Lets the user set a countdown of days, hours and minutes with press-and-hold arrow buttons, then
 * sends it to a device as a timer command. Holding an arrow starts a background thread that posts
 * step messages to a Handler on the main thread. There, handleMessage clamps the counters, redraws
 * the two-digit texts and arrow states, and rebuilds the summary label. Saving builds a command
 * from the current time plus the chosen span, shows a progress dialog and sends it through
 * Smart1Thread or Smart2Thread, depending on DataUtil.checkMac. A reply containing both "tack" and
 * "set", from any receive path, posts code 111, which dismisses the dialog and closes the screen.
 */
package com.brilavel.smartknorns.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.KeyEvent;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.brilavel.smartknorns.base.RootActivity;
import com.brilavel.smartknorns.commonutil.DataUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.ShowDialogUtil;
import com.brilavel.smartknorns.commonutil.Smart1Thread;
import com.brilavel.smartknorns.commonutil.Smart2Thread;
import com.brilavel.smartknorns.commonutil.TimerUtil;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;
import com.umeng.analytics.MobclickAgent;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.mina.core.session.IoSession;

public class AddDelayTaskActivity extends RootActivity implements View.OnClickListener, View.OnTouchListener,Handler.Callback, MinaListener, MinaResponseTimeOutListener{
    private TextView dayNumTv ;
    private TextView hourNumTv ;
    private TextView minNumTv ;
    private TextView delaytime ;
    private ImageButton dayNumLeftBtn ;
    private ImageButton dayNumRightBtn;
    private ImageButton hourNumLeftBtn;
    private ImageButton hourNumRightBtn;
    private ImageButton minNumLeftBtn;
    private ImageButton minNumRightBtn;
    private String mac;
    private String pwd;
    private Handler handler;
    private boolean isDirect;
    /**
     * Current counter values. They mirror the zero-padded texts in dayNumTv, hourNumTv and
     * minNumTv, and handleMessage keeps them within 0–99, 0–23 and 0–59.
     */
    private int startDayNum = 0;
    private int startHourNum = 0;
    private int startMinNum = 0;
    /**
     * Set on ACTION_DOWN and cleared on ACTION_UP or ACTION_CANCEL; the repeat thread stops once
     * it reads false.
     */
    private boolean isTouchDown;
    /**
     * Incremented on each press. A repeat thread keeps running only while its captured id still
     * equals this value, so a new press ends the previous loop. It is volatile so the background
     * thread sees writes made on the main thread.
     */
    private volatile int pressCount;
    /**
     * Sleep in milliseconds between repeated steps; it is reset to 500 on each press and shortened
     * as the hold goes on.
     */
    private int accelerationVal = 1000;
    private MinaHandler minaHandler;

    /**
     * Chooses which of the two field orders getCmd writes into the command.
     */
    private Boolean isOpen = false;
    /**
     * Preset span in milliseconds, which initDate splits into days, hours and minutes when
     * updateFlag is set.
     */
    private long delayTime;
    private String fastFlag = "";
    /**
     * Progress dialog shown while saving; codes 111 and 112 and doWhenTimeOut dismiss it.
     */
    private SuperProgressDialog myDialog;
    /**
     * Device record looked up by mac in onCreate and handed to Smart2Thread.
     */
    private DeviceModel model;

    /**
     * Wires the header buttons to onClick and all six arrow buttons to onTouch, so holding an
     * arrow repeats the step instead of firing one click.
     */
    public void initView(){
        initCommonHeader();
        commonheadertitle.setText(getResources().getString(R.string.delay_add_name_title));
        commonheaderrightbtn.setBackgroundResource(0);
        commonheaderrightbtn.setText(getResources().getString(R.string.save));
        commonheaderrightbtn.setTextColor(getResources().getColor(R.color.white));
        commonheaderrightbtn.setOnClickListener(this);

        commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
        commonheaderleftbtn.setOnClickListener(this);

        dayNumLeftBtn = (ImageButton)findViewById(R.id.day_leftarrow);
        dayNumLeftBtn.setOnTouchListener(this);
        dayNumRightBtn = (ImageButton)findViewById(R.id.day_rightarrow);
        dayNumRightBtn.setOnTouchListener(this);

        hourNumLeftBtn = (ImageButton)findViewById(R.id.hour_leftarrow);
        hourNumLeftBtn.setOnTouchListener(this);
        hourNumRightBtn = (ImageButton)findViewById(R.id.hour_rightarrow);
        hourNumRightBtn.setOnTouchListener(this);

        minNumLeftBtn = (ImageButton)findViewById(R.id.min_leftarrow);
        minNumLeftBtn.setOnTouchListener(this);
        minNumRightBtn = (ImageButton)findViewById(R.id.min_rightarrow);
        minNumRightBtn.setOnTouchListener(this);

        dayNumTv = (TextView)findViewById(R.id.daynum);
        hourNumTv    = (TextView)findViewById(R.id.hournum);
        minNumTv = (TextView)findViewById(R.id.minnum);
        delaytime = (TextView)findViewById(R.id.delaytime);

    }

    @Override
    public void onResume() {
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


    /**
     * Rejects an all-zero span by comparing the texts with "00", which relies on every writer of
     * these views padding to two digits.
     */
    private void doSave(){
        if("00".equals(""+dayNumTv.getText())
                && "00".equals(""+hourNumTv.getText())
                && "00".equals(""+minNumTv.getText())){
            Toast.makeText(this, getResources().getString(R.string.delay_null), Toast.LENGTH_LONG).show();
        } else {
            // The dialog is shown before the send thread starts, so it covers the whole exchange.
            // The timeout callback here only shows a toast, while success and failure replies
            // dismiss the dialog through handleMessage.
            myDialog = ShowDialogUtil.showSuperProgressDiaglog(this,
                    getResources().getString(R.string.waiting), getResources().getString(R.string.saving), 12000, new SuperProgressDialog.OnTimeOutListener() {
                        @Override
                        public void onTimeOut(SuperProgressDialog progressDialog) {
                            Toast.makeText(AddDelayTaskActivity.this, AddDelayTaskActivity.this.getResources().
                                    getString(R.string.timeout), Toast.LENGTH_LONG).show();
                        }
                    });
            // A checkMac result of 1 selects Smart1Thread on port 45398, which sends the command
            // with a confirm prefix and a timer suffix. Any other result goes through
            // Smart2Thread, addressed by a JID built from the device mac.
            if (DataUtil.checkMac(mac) == 1){
                String cmd = "wan_phone%"+mac+"%"+pwd+"%"+getCmd()+"set%timer";
                int port = 45398;
                String beforeCmd = "wan_phone%"+mac+"%"+pwd+"%"+"confirm#";
                String afterCmd = "%timer";
                Smart1Thread st = new Smart1Thread(cmd, beforeCmd, afterCmd, handler, port, isDirect,this);
                st.start();
            } else {
                String userJID  = mac+"@kankun-smartplug.com";
                // The phone's own MAC, with colons turned to dashes and lower-cased, takes the
                // place of the device mac in the command and is also passed to the thread.
                String phoneMac = NetUtil.getMacAddress(this).replaceAll(":", "-").toLowerCase();
                String cmd = "wan_phone%"+phoneMac+"%"+pwd+"%"+getCmd()+"set#relay%timer";
                Smart2Thread s2t = new Smart2Thread(cmd,userJID, this, phoneMac, handler, model,"",minaHandler);
                s2t.start();
            }
        }
    }
    /**
     * Builds the alarm command from the three counters. The local delayTime, a formatted string
     * that shadows the millisecond field, is the current time moved forward by the days, hours and
     * minutes through TimerUtil.addDate.
     */
    private String getCmd(){
        //获取当前时间
        DateFormat df = new SimpleDateFormat("yyyy-MM-dd-HH:mm:ss");
        Date nowDate = new Date(System.currentTimeMillis());
        String nowDateStr = df.format(nowDate);
        int []amount = {Integer.parseInt(""+dayNumTv.getText()),
                Integer.parseInt(""+hourNumTv.getText()),
                Integer.parseInt(""+minNumTv.getText())};
        String delayTime = TimerUtil.addDate(nowDateStr, "yyyy-MM-dd-HH:mm:ss", amount);

        // Span in minutes; for example, 01 day, 02 hours and 30 minutes gives 1*1440 + 2*60 + 30 =
        // 1590.
        int pyl= Integer.parseInt(""+dayNumTv.getText()) * 24 * 60 + Integer.parseInt(""+hourNumTv.getText()) * 60 + Integer.parseInt(""+minNumTv.getText());
        String cmd;
        // Each value keeps the flag that follows it (n after the minutes, y after the time);
        // isOpen only decides whether the minutes or the time comes first.
        if(isOpen){
            cmd = "alarm#1023#y#"+pyl+"#n#"+delayTime+"#y#0#";
        } else {
            cmd = "alarm#1023#y#"+delayTime+"#y#"+pyl+"#n#0#";
        }
        return cmd;
    }
    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The extras are read before super.onCreate, and the screen must be launched with a
        // non-null extras bundle, or the first getString call throws.
        Bundle bundle = new Bundle();
        bundle = getIntent().getExtras();
        fastFlag    = bundle.getString("fastFlag");
        mac = bundle.getString("mac");
        pwd = bundle.getString("pwd");
        delayTime = bundle.getLong("delayTime");
        isOpen = bundle.getBoolean("isOpen");
        isDirect = bundle.getBoolean("isDirect");
        handler = new Handler(this);
        // Looked up once by mac and used only on the Smart2Thread path.
        model = DeviceDao.getDeviceByMac(this,mac);
        super.onCreate(savedInstanceState);
        setContentView(R.layout.delay_add_task);
        // This activity acts as both the message listener and the timeout listener of the
        // MinaHandler.
        minaHandler = new MinaHandler(this, this);
        initView();
        // initDate touches the arrow buttons and text views, so it must run after initView.
        boolean updateFlag = bundle.getBoolean("updateFlag");
        if(updateFlag){
            initDate();
        }
    }
    private void initDate(){
        // Splits delayTime into whole days, hours and minutes and drops the seconds. For example,
        // 93,780,000 ms gives 1 day and leaves 7,380,000 ms, which gives 2 hours and leaves
        // 180,000 ms, which gives 3 minutes.
        long amount1 = delayTime/1000/60/60/24;
        long amount2 = (delayTime - amount1*1000*60*60*24)/1000/60/60;
        long amount3 = (delayTime - amount1*1000*60*60*24 - amount2*1000*60*60)/1000/60;

        // Values are padded to two digits, matching what handleMessage writes and what doSave
        // compares against "00"; they are not clamped here.
        dayNumTv.setText(amount1<10?"0"+amount1:""+amount1);
        hourNumTv.setText(amount2<10?"0"+amount2:""+amount2);
        minNumTv.setText(amount3<10?"0"+amount3:""+amount3);
        startDayNum = Integer.parseInt(""+amount1);
        startHourNum = Integer.parseInt(""+amount2);
        startMinNum = Integer.parseInt(""+amount3);

        // An arrow is grayed exactly at its bound (0, or 99, 23 and 59) and dark otherwise, the
        // same rule handleMessage applies on each step.
        if(startDayNum == 0){
            dayNumLeftBtn.setBackgroundResource(R.drawable.delaytask_left_arrow_gray);
        } else {
            dayNumLeftBtn.setBackgroundResource(R.drawable.delaytask_left_arrow_dark);
        }

        if(startDayNum == 99){
            dayNumRightBtn.setBackgroundResource(R.drawable.delaytask_right_arrow_gray);
        } else {
            dayNumRightBtn.setBackgroundResource(R.drawable.delaytask_right_arrow_dark);
        }

        if(startHourNum == 0){
            hourNumLeftBtn.setBackgroundResource(R.drawable.delaytask_left_arrow_gray);
        } else {
            hourNumLeftBtn.setBackgroundResource(R.drawable.delaytask_left_arrow_dark);
        }

        if(startHourNum == 23){
            hourNumRightBtn.setBackgroundResource(R.drawable.delaytask_right_arrow_gray);
        } else {
            hourNumRightBtn.setBackgroundResource(R.drawable.delaytask_right_arrow_dark);
        }
        if(startMinNum == 0){
            minNumLeftBtn.setBackgroundResource(R.drawable.delaytask_left_arrow_gray);
        } else {
            minNumLeftBtn.setBackgroundResource(R.drawable.delaytask_left_arrow_dark);
        }

        if(startMinNum == 59){
            minNumRightBtn.setBackgroundResource(R.drawable.delaytask_right_arrow_gray);
        } else {
            minNumRightBtn.setBackgroundResource(R.drawable.delaytask_right_arrow_dark);
        }
        // The label starts with the delay text and appends only the units whose value is not "00".
        String dltime = getResources().getString(R.string.delay);
        if(!"00".equals(""+dayNumTv.getText())){
            dltime = dltime+ ""+dayNumTv.getText()+getResources().getString(R.string.delay_day);
        }
        if(!"00".equals(""+hourNumTv.getText())){
            dltime = dltime+ ""+hourNumTv.getText()+getResources().getString(R.string.delay_hour);
        }
        if(!"00".equals(""+minNumTv.getText())){
            dltime = dltime+ ""+minNumTv.getText()+getResources().getString(R.string.delay_min);
        }
        delaytime.setText(dltime);
    }
    @Override
    public void onClick(View v) {
        int id = v.getId();
        switch (id){
            // The header back button closes the screen without sending anything.
            case R.id.commonheaderleftbtn:
                finish();
                break;
            case R.id.commonheaderrightbtn:
                String AFlag = "ok";
                if( "ok" .equals(AFlag)){
                    doSave();
                } else {
                    new AlertDialog.Builder(this)
                            .setTitle(getResources().getString(R.string.iscontinue))
                            .setMessage(fastFlag)
                            .setPositiveButton(getResources().getString(R.string.yes),
                                    new DialogInterface.OnClickListener() {
                                        public void onClick(DialogInterface dialog, int whichButton) {
                                            doSave();
                                        }
                                    })
                            .setNegativeButton(getResources().getString(R.string.no), null)
                            .show();
                }
                break;
            default:
                break;
        }
    }

    @Override
    public boolean onTouch(final View v, MotionEvent me) {
        int action = me.getAction();
        final int viewId = v.getId();
        if (action == MotionEvent.ACTION_DOWN) {
            isTouchDown = true;
            // The delay restarts at 500 and drops by 100 before each sleep, so the waits are 400,
            // 300, 200, 100 and 0 ms. After that the value goes negative and is held at 50 ms for
            // the rest of the hold.
            accelerationVal = 500;
            // Capturing the new count lets the thread detect a later press. pressCount is written
            // only here on the main thread, and the loop exits as soon as the two no longer match.
            final int pressId = ++pressCount;

            new Thread() {
                public void run() {
                    super.run();
                    for (int i = 0; i < 99; i++) {
                        if(isTouchDown && pressId == pressCount) {
                            accelerationVal = accelerationVal - 100;
                            if (accelerationVal < 0) {
                                accelerationVal = 50;
                            }
                            Message msg = new Message();

                            // arg1 codes 1 to 6 stand for day down/up, hour down/up and minute
                            // down/up. handleMessage runs them on the main thread because the
                            // handler was created there in onCreate.
                            switch (viewId) {
                                case R.id.day_leftarrow:
                                    msg.arg1 = 1;
                                    handler.sendMessage(msg);
                                    break;
                                case R.id.day_rightarrow:
                                    msg.arg1 = 2;
                                    handler.sendMessage(msg);
                                    break;
                                case R.id.hour_leftarrow:
                                    msg.arg1 = 3;
                                    handler.sendMessage(msg);
                                    break;
                                case R.id.hour_rightarrow:
                                    msg.arg1 = 4;
                                    handler.sendMessage(msg);
                                    break;
                                case R.id.min_leftarrow:
                                    msg.arg1 = 5;
                                    handler.sendMessage(msg);
                                    break;
                                case R.id.min_rightarrow:
                                    msg.arg1 = 6;
                                    handler.sendMessage(msg);
                                    break;
                                default:
                                    break;
                            }

                            try {
                                Thread.sleep(accelerationVal);
                            } catch (InterruptedException e) {
                                e.printStackTrace();
                            }
                        } else {
                            break;
                        }
                    }
                }
            }.start();
            // Returning true for ACTION_DOWN keeps the later ACTION_UP or ACTION_CANCEL of this
            // gesture coming to this listener, and that event is what stops the loop.
            return true;
        } else if (action == MotionEvent.ACTION_UP || action == MotionEvent.ACTION_CANCEL) {
            // Clearing the flag ends the repeat loop at its next check, once the current sleep is
            // over.
            isTouchDown = false;

            return false;
        }
        return false;
    }



    @Override
    public boolean handleMessage(Message msg) {
        int arg1 = msg.arg1;
        switch (arg1) {

            case 1:
                // Each step clamps its counter (days 0–99, hours 0–23, minutes 0–59) and never
                // carries into the next unit. Stepping down grays the down arrow at 0 and always
                // darkens the up arrow, since the value is now below its top bound.
                if(startDayNum > 0){
                    startDayNum = startDayNum - 1;
                }
                if(startDayNum == 0){
                    dayNumLeftBtn.setBackgroundResource(R.drawable.delaytask_left_arrow_gray);
                }
                dayNumRightBtn.setBackgroundResource(R.drawable.delaytask_right_arrow_dark);
                // Single digits get a leading zero so the text stays two characters; for example,
                // 7 becomes "07".
                String numTxt = ""+startDayNum;
                if(numTxt.length() == 1){
                    numTxt = "0"+numTxt;
                }
                dayNumTv.setText(numTxt);
                break;
            case 2:
                if(startDayNum < 99){
                    startDayNum = startDayNum + 1;
                }
                if(startDayNum == 99){
                    dayNumRightBtn.setBackgroundResource(R.drawable.delaytask_right_arrow_gray);
                }
                dayNumLeftBtn.setBackgroundResource(R.drawable.delaytask_left_arrow_dark);
                String numTxt1 = ""+startDayNum;
                if(numTxt1.length() == 1){
                    numTxt1 = "0"+numTxt1;
                }
                dayNumTv.setText(numTxt1);
                break;
            case 3:
                if(startHourNum > 0){
                    startHourNum = startHourNum - 1;
                }
                if(startHourNum == 0){
                    hourNumLeftBtn.setBackgroundResource(R.drawable.delaytask_left_arrow_gray);
                }
                hourNumRightBtn.setBackgroundResource(R.drawable.delaytask_right_arrow_dark);
                String numTxt2 = ""+startHourNum;
                if(numTxt2.length() == 1){
                    numTxt2 = "0"+numTxt2;
                }
                hourNumTv.setText(numTxt2);
                break;
            case 4:
                if(startHourNum < 23){
                    startHourNum = startHourNum + 1;
                }
                if(startHourNum == 23){
                    hourNumRightBtn.setBackgroundResource(R.drawable.delaytask_right_arrow_gray);
                }
                hourNumLeftBtn.setBackgroundResource(R.drawable.delaytask_left_arrow_dark);
                String numTxt3 = ""+startHourNum;
                if(numTxt3.length() == 1){
                    numTxt3 = "0"+numTxt3;
                }
                hourNumTv.setText(numTxt3);
                break;
            case 5:
                if(startMinNum > 0){
                    startMinNum = startMinNum - 1;
                }
                if(startMinNum == 0){
                    minNumLeftBtn.setBackgroundResource(R.drawable.delaytask_left_arrow_gray);
                }
                minNumRightBtn.setBackgroundResource(R.drawable.delaytask_right_arrow_dark);
                String numTxt4 = ""+startMinNum;
                if(numTxt4.length() == 1){
                    numTxt4 = "0"+numTxt4;
                }
                minNumTv.setText(numTxt4);
                break;
            case 6:
                if(startMinNum < 59){
                    startMinNum = startMinNum + 1;
                }
                if(startMinNum == 59){
                    minNumRightBtn.setBackgroundResource(R.drawable.delaytask_right_arrow_gray);
                }
                minNumLeftBtn.setBackgroundResource(R.drawable.delaytask_left_arrow_dark);
                String numTxt5 = ""+startMinNum;
                if(numTxt5.length() == 1){
                    numTxt5 = "0"+numTxt5;
                }
                minNumTv.setText(numTxt5);
                break;
            // Code 111 marks a confirmed save: the dialog is closed and the screen finishes.
            case 111:
                if(myDialog != null){
                    myDialog.dismiss();
                }
                finish();
                break;
            // Code 112 closes the dialog and shows the timeout toast but keeps the screen open, so
            // the user can save again.
            case 112:
                if(myDialog != null){
                    myDialog.dismiss();
                }
                Toast.makeText(AddDelayTaskActivity.this, ""+AddDelayTaskActivity.this.getResources().
                        getString(R.string.timeout), Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
        String dltime = getResources().getString(R.string.delay);
        if(!"00".equals(""+dayNumTv.getText())){
            dltime = dltime+ ""+dayNumTv.getText()+getResources().getString(R.string.delay_day);
        }
        if(!"00".equals(""+hourNumTv.getText())){
            dltime = dltime+ ""+hourNumTv.getText()+getResources().getString(R.string.delay_hour);
        }
        if(!"00".equals(""+minNumTv.getText())){
            dltime = dltime+ ""+minNumTv.getText()+getResources().getString(R.string.delay_min);
        }
        delaytime.setText(dltime);
        // Returning false means the Handler's own handleMessage is also called after this
        // callback.
        return false;
    }

    @Override
    public void doReceive(Intent intent) {
        // Broadcast replies carry their text in the "msgBody" extra and go through the same check
        // as the other receive paths.
        String bsgMsg = intent.getStringExtra("msgBody");
        doReceviMsg(bsgMsg);
    }
    /**
     * Back finishes the screen and still passes the key on to the superclass.
     */
    public boolean onKeyDown(int keyCode, KeyEvent event) {
        if (keyCode == KeyEvent.KEYCODE_BACK) {
            finish();
        }
        return super.onKeyDown(keyCode, event);
    }
    @Override
    public void doWhenTimeOut(IoSession session) {
        // Called when a Mina session times out; it dismisses the dialog and shows the same toast
        // as code 112, directly rather than through the handler.
        if(myDialog != null){
            myDialog.dismiss();
        }
        Toast.makeText(AddDelayTaskActivity.this, "" + AddDelayTaskActivity.this.getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();
    }

    @Override
    public void receiveMsg(Object backMsg) {
        // Concatenating with "" turns a null reply into the text "null", so doReceviMsg never gets
        // null from this path.
        String bsgMsg = ""+backMsg;
        doReceviMsg(bsgMsg);
    }

    /**
     * A reply counts as a successful save only if it contains both "tack" and "set"; anything else
     * is ignored. The result is posted to the handler so the dismiss and finish run on the main
     * thread. The argument must not be null, since contains is called on it.
     */
    private void doReceviMsg(String bsgMsg){
        Message message = Message.obtain();
        if(bsgMsg.contains("tack") && bsgMsg.contains("set")){
            message.arg1 = 111;
            message.obj = bsgMsg;
            handler.sendMessage(message);
        }
    }

    @Override
    public void initHongMiHeader() {
        // Alternate header: tapping the title finishes the screen, and so does any touch on the
        // back button, which consumes the touch; the right button saves directly.
        TextView hongmi_header_title = (TextView)findViewById(R.id.hongmi_header_title);
        hongmi_header_title.setText(getResources().getString(R.string.delay_add_name_title));
        hongmi_header_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ImageButton hongmi_header_back = (ImageButton)findViewById(R.id.hongmi_header_back);
        hongmi_header_back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                finish();
                return true;
            }
        });
        ImageButton hongmi_header_rightbtn = (ImageButton)findViewById(R.id.hongmi_header_rightbtn);
        hongmi_header_rightbtn.setImageResource(R.drawable.complete_button);
        hongmi_header_rightbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                doSave();
            }
        });
    }

    @Override
    public void XmppConnectionEvent(XmppConnectionEvent msgEvent){
        // XMPP events feed their msg text into the same reply check as the other receive paths.
        String body = msgEvent.msg;
        doReceviMsg(body);
    }
}
