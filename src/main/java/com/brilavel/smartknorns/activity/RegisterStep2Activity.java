/*
 * Second registration screen: checks the SMS code for the phone number passed in the launching
 * Intent and lets the user ask for a new code after a 59-second countdown. Button clicks build
 * JSON requests ("checkcode" or "sendcheckcode") and send them through MinaSSLUtil, with this
 * activity as the listener. doReceive(String) turns each reply into a message number, using
 * sendFlag to know which request the reply answers. The Handler shows toasts, opens
 * RegisterStep3Activity after a passed check and redraws the resend label from timeThread's ticks.
 * onCreate must create the Handler before it starts the first countdown, because that thread posts
 * to the Handler at once.
 */
package com.brilavel.smartknorns.activity;

import android.app.AlertDialog;
import android.content.Intent;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.brilavel.smartknorns.base.SuperBaseActivity;
import com.brilavel.smartknorns.commonutil.ShowDialogUtil;
import com.brilavel.smartknorns.commonutil.mina.MinaSSLReceiveListener;
import com.brilavel.smartknorns.commonutil.mina.MinaSSLUtil;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;
import com.umeng.analytics.MobclickAgent;

import org.json.JSONObject;

public class RegisterStep2Activity extends SuperBaseActivity implements MinaSSLReceiveListener {
    /**
     * Shows the phone number being registered; initView fills it in.
     */
    private TextView toptv;
    private TextView sendAgainTextView;
    private EditText telephoneEditText;//验证码文本框
    private Button nextstep;
    /**
     * Taken from the Intent extra "telephone". It is sent with every request and passed on to step
     * 3.
     */
    private String telephone;
    /**
     * Created in onCreate; replies come back through this activity's doReceive methods.
     */
    private MinaSSLUtil minaSSLUtil;
    /**
     * The most recent progress dialog. doReceive dismisses it when a reply arrives; otherwise it
     * times out after 5000 ms.
     */
    private SuperProgressDialog progressDialog;
    /**
     * Gets two kinds of message: reply outcomes in what (1 to 6) and countdown ticks in arg1 (10
     * or 11).
     */
    private Handler handler;
    /**
     * A reply does not say which request it answers, and only one value is kept, so a reply is
     * always matched to the most recent request.
     */
    private int sendFlag = 1;//this equals 2 means resending the checkcode
    /**
     * Starts at 0, so resending is off while the countdown started in onCreate runs. Only the
     * end-of-countdown message (arg1 11) sets it to 1.
     */
    private int isAbleSendAgain = 0;//this flag set 1 means able to send
    /**
     * The countdown now running. Each resend replaces it, and onDestroy interrupts it.
     */
    private timeThread countThread;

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
        // Pairs with the onResume call so the analytics agent can time how long the page is shown.
        MobclickAgent.onPause(this);
    }

    @Override
    public void onDestroy() {
        // Interrupting makes the sleep in timeThread throw, so the thread returns and posts no
        // more ticks.
        if (countThread != null) {
            countThread.interrupt();
        }
        // Drops any tick or reply that is already queued, so none is handled after the activity is
        // destroyed.
        handler.removeCallbacksAndMessages(null);
        super.onDestroy();
    }
    @Override
    public void initCommonHeader(String titleName) {
        super.initCommonHeader(titleName);
        commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
        commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View v) {
                // finish直接关闭
                RegisterStep2Activity.this.finish();
            }
        });
        commonheaderrightbtn.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        int id=item.getItemId();
        if( id==android.R.id.home)
        {
            finish();
        }
        return true;
    }

    /**
     * Needs telephone to be set already, because it writes the number into toptv; onCreate reads
     * the extra before calling this.
     */
    private void initView(){
        ImageButton alertButton=(ImageButton)findViewById(R.id.alertMessage);
        alertButton.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // An information dialog only; its single button just closes it.
                AlertDialog.Builder builder5 = new AlertDialog.Builder(RegisterStep2Activity.this);
                builder5.setTitle("注册提示")
                        .setMessage("如果您始终未收到验证码或不是大陆地区手机，请发邮件到 help@vendor.example并告知我们您的手机号码 ，我们将尽快（不包括周末）后台" +
                                "生成随机密码并通过邮件告知您。您可以进入app后自行修改密码。")
                        .setPositiveButton("确定",null).show();
            }
        });
        telephoneEditText = (EditText) findViewById(R.id.mobilenum);
        sendAgainTextView = (TextView) findViewById(R.id.sendAgain);
        toptv = (TextView) findViewById(R.id.toptv);
        toptv.setText(telephone);
        nextstep = (Button) findViewById(R.id.nextstep);
        nextstep.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Set before sending, so doReceive reads "success" as a correct code (message 5)
                // and not as a sent code.
                sendFlag = 1;//the reply to this request is the check result
                try {
                    JSONObject paramObject = new JSONObject();//定义参数
                    paramObject.put("telephone", telephone);
                    paramObject.put("checkcode", telephoneEditText.getText());//设置验证码获取的验证码
                    paramObject.put("isTianmeng", true);//defined 标示
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("params", paramObject);
                    jsonObject.put("method", "checkcode");//定义方法
                    System.out.println("JsonObject=================" + jsonObject.toString());
                    // The reply comes back later through doReceive(String).
                    minaSSLUtil.sendSSLMsg(jsonObject.toString(), RegisterStep2Activity.this);

                } catch (Exception e) {
                    e.printStackTrace();
                }
                // If no reply dismisses the dialog within 5000 ms, the timeout listener shows a
                // toast.
                progressDialog=ShowDialogUtil.showSuperProgressDiaglog(RegisterStep2Activity.this, getResources().getString(R.string.title_alert), getResources().getString(R.string.loading), 5000, new SuperProgressDialog.OnTimeOutListener() {

                    @Override
                    public void onTimeOut(SuperProgressDialog dialog) {
                        Toast.makeText(RegisterStep2Activity.this, getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
        //go on the click event of sending again the chcekcode
        sendAgainTextView.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Clicks while the flag is 0 do nothing, which blocks resending during a
                // countdown.
                if (isAbleSendAgain != 0) {//if able
                    // Matches the first value the new timeThread posts, 59.
                    sendAgainTextView.setText("重新获取验证码   (" + 59 + ")");//each time click ,it sets "59"
                    sendAgainTextView.setTextColor(getResources().getColor(R.color.againsendn));//set the color again resume
                    // Cleared and a new countdown started before the request goes out, so another
                    // resend stays blocked for 59 seconds even if this one fails.
                    isAbleSendAgain = 0;//set the isAbleSendAgain flag to 0 ,which means cannot send until the count down ends
                    countThread = new timeThread();//create a thread of count down
                    countThread.start();
                    // Marks the reply as an answer to a resend: "success" then becomes message 1,
                    // and an unknown reply becomes 4 instead of 6.
                    sendFlag = 2;
                    try {
                        JSONObject paramObject = new JSONObject();//定义参数
                        paramObject.put("telephone", telephone);
                        paramObject.put("isTianmeng", true);//defined 标示
                        JSONObject jsonObject = new JSONObject();
                        jsonObject.put("params", paramObject);
                        jsonObject.put("method", "sendcheckcode");//定义方法
                        System.out.println("JsonObject=================" + jsonObject.toString());
                        // Same envelope as the check request, but with no checkcode parameter.
                        minaSSLUtil.sendSSLMsg(jsonObject.toString(), RegisterStep2Activity.this);

                    } catch (Exception e) {
                        e.printStackTrace();
                    }

                    progressDialog = ShowDialogUtil.showSuperProgressDiaglog(RegisterStep2Activity.this, getResources().getString(R.string.title_alert), getResources().getString(R.string.loading), 5000, new SuperProgressDialog.OnTimeOutListener() {

                        @Override
                        public void onTimeOut(SuperProgressDialog dialog) {
                            Toast.makeText(RegisterStep2Activity.this, getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();
                        }
                    });
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // Order matters: the layout comes before any findViewById, telephone is read before
        // initView, and initHandle runs before the countdown starts. A thread started with handler
        // still null would throw on its first tick.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_step2);
        initCommonHeader("注册");
        minaSSLUtil = new MinaSSLUtil(this);
        telephone = getIntent().getStringExtra("telephone");
        initView();//初始化控件
        initHandle();
        //create a thread of count down
        countThread = new timeThread();
        countThread.start();
    }

    /**
     * Handler() with no Looper binds to the thread that creates it, here the main thread. So
     * messages from doReceive or timeThread are handled on the UI thread. Countdown messages leave
     * what at 0 and reply messages leave arg1 at 0, so the two groups never collide.
     */
    public void initHandle() {
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    Toast.makeText(RegisterStep2Activity.this, "发送成功", Toast.LENGTH_SHORT).show();
                }
                if (msg.what == 2) {//if the user already exists
                    Toast.makeText(RegisterStep2Activity.this, "手机已注册", Toast.LENGTH_SHORT).show();
                }
                if (msg.what == 3) {//if send too much
                    Toast.makeText(RegisterStep2Activity.this, "发送太频繁", Toast.LENGTH_SHORT).show();
                }
                if (msg.what == 4) {//send failed
                    Toast.makeText(RegisterStep2Activity.this, "发送失败", Toast.LENGTH_SHORT).show();
                }
                if (msg.what == 5) {//step to step3 if correct
                    Toast.makeText(RegisterStep2Activity.this, "验证成功", Toast.LENGTH_SHORT).show();
                    // Started for a result, so onActivityResult can pass step 3's result back and
                    // close this screen too.
                    Intent step3IntentToStep3Intent = new Intent(RegisterStep2Activity.this, RegisterStep3Activity.class);
                    step3IntentToStep3Intent.putExtra("telephone", telephone);
                    startActivityForResult(step3IntentToStep3Intent, 0);
                }
                if (msg.what == 6) {
                    Toast.makeText(RegisterStep2Activity.this, "验证失败", Toast.LENGTH_SHORT).show();
                }
                 //which is used to show the count down
                if (msg.arg1 == 10) {
                    // obj holds the remaining seconds as a string, for example "42" gives "重新获取验证码
                    // (42)".
                    String time = msg.obj.toString();
                    sendAgainTextView.setText("重新获取验证码   (" + time + ")");
                }
                if (msg.arg1 == 11) {//end of count down
                    sendAgainTextView.setText("重新获取验证码");
                    sendAgainTextView.setTextColor(getResources().getColor(R.color.againsend));
                    // set the flag of you can send msg again
                    isAbleSendAgain = 1;
                }
            }
        };
    }

    @Override
    public void initHongMiHeader() {
        TextView titles = (TextView) findViewById(R.id.hongmi_header_title);
        titles.setText(getResources().getString(R.string.store));
        titles.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                RegisterStep2Activity.this.finish();
            }
        });

        ImageButton backs = (ImageButton) findViewById(R.id.hongmi_header_back);
        backs.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                // Finishes on the first touch event it gets, such as ACTION_DOWN, without waiting
                // for a full click.
                RegisterStep2Activity.this.finish();
                return true;
            }
        });

        ImageButton rightbtns = (ImageButton) findViewById(R.id.hongmi_header_rightbtn);
        rightbtns.setVisibility(View.GONE);
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        // pass the result on to the caller and close this activity
        if (data != null) {
            setResult(-1, data);
            this.finish();
        }
    }

    //implements those function define by MinaSSLReceiveListener
    @Override
    public void doReceive(Intent data) {
    }

    @Override
    public void XmppConnectionEvent(XmppConnectionEvent event) {
    }

    //send back by Mina SSL
    @Override
    public void doReceive(String msg) {
        System.out.println("msg===========" + msg);
        // Dismissed before parsing, so the dialog closes even when the reply cannot be read.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        try {
            JSONObject jsonObject1 = new JSONObject(msg);
            // toString() followed by a second parse accepts "res" either as a nested object or as
            // a string that holds JSON.
            String res = jsonObject1.get("res").toString();
            JSONObject jsonObject2 = new JSONObject(res);
            if (jsonObject2.get("code").equals("success")){
                if (sendFlag == 1) {//int this situation the firstly send
                    handler.sendEmptyMessage(5);
                } else {
                    handler.sendEmptyMessage(1);//here means succeed to send the checkcode
                }
                return;
            }
            if (jsonObject2.get("code").equals("exist")) {//this means the phone is exist
                handler.sendEmptyMessage(2);
                return;
            }
            if (jsonObject2.get("code").equals("too much")) {
                handler.sendEmptyMessage(3);
                return;
            }
        } catch (Exception e) {

        }
        // Reached only for an unrecognised code or a parse error.
        if (sendFlag == 2) {//because sendFlag=2 is  resending situation
            handler.sendEmptyMessage(4);//on the resending time send failed
        } else
            handler.sendEmptyMessage(6);
    }

    /**
     * as a thread to count down
     */
    class timeThread extends Thread {
        /**
         * Posts 59 down to 1, one tick a second, then the end message, so resending opens after
         * about 59 seconds. If the sleep is interrupted, the thread returns without the end
         * message, so isAbleSendAgain stays 0.
         */
        @Override
        public void run() {
            for (int time = 59; time > 0; time--) {
                Message message = new Message();
                message.arg1 = 10;//=10 means need to update
                message.obj = time + "";
                handler.sendMessage(message);
                try {
                    Thread.sleep(1000);
                } catch (InterruptedException e) {
                    return;
                }
            }
            Message message = new Message();
            message.arg1 = 11;// = 11 means the end of count down
            handler.sendMessage(message);
        }
    }

}
