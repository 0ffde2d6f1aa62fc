/*
 * Last registration screen: the user types a password twice, then a "register" request goes
 * through MinaSSLUtil. The request holds the phone number from the launching Intent, device
 * details and the MD5 hash of the password. doReceive(String) maps the reply's code to Handler
 * messages. Any code other than "exist" or "fail" counts as success: the local user table is
 * replaced, the user id, name and hashed password are saved to the "userinfo" preferences, and
 * message 1 is posted. Message 1 runs afterRegister on a background thread, which posts message 4.
 * Message 4 turns on auto-login, opens MainActivity and closes this screen.
 */
package com.brilavel.smartknorns.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.telephony.TelephonyManager;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.Button;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.TextView;
import android.widget.Toast;

import com.brilavel.smartknorns.MainActivity;
import com.brilavel.smartknorns.base.SuperBaseActivity;
import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.commonutil.LogUtil;
import com.brilavel.smartknorns.commonutil.MD5Util;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.ShowDialogUtil;
import com.brilavel.smartknorns.commonutil.mina.MinaSSLReceiveListener;
import com.brilavel.smartknorns.commonutil.mina.MinaSSLUtil;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.database.dao.UserDao;
import com.brilavel.smartknorns.database.model.UserModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;
import com.umeng.analytics.MobclickAgent;

import net.tsz.afinal.FinalDb;

import org.json.JSONObject;

public class RegisterStep3Activity extends SuperBaseActivity implements MinaSSLReceiveListener {

    /*
     * 输入密码文本框
    */
    private EditText passwordEditText;

    /*
     * 再次输入密码文本框，完成按钮
     */
    private EditText confirmpwdEditText;
    /**
     * Its click checks the two passwords and sends the registration request.
     */
    private Button finishbtn;
    private MinaSSLUtil minaSSLUtil;
    /**
     * Dismissed by doReceive when a reply arrives; otherwise it times out after 5000 ms.
     */
    private SuperProgressDialog progressDialog;
    /**
     * Created in initHandle. It turns reply outcomes and afterRegister's result into UI actions.
     */
    private Handler handler;
    /**
     * onCreate overwrites this default. A missing extra makes getStringExtra return null, not
     * "xx".
     */
    private String telephone = "xx";

    @Override
    public void onResume() {
        super.onResume();
        // 统计时长
        try {
            // Exceptions from the analytics call are caught and printed, so the screen still
            // resumes.
            MobclickAgent.onResume(this);
        } catch (Exception e) {
            e.printStackTrace();
        }
    }

    @Override
    public void onPause() {
        super.onPause();
        // Pairs with onResume so the analytics agent can time the page.
        MobclickAgent.onPause(this);
    }
    @Override
    public void initCommonHeader(String titleName) {
        // The left header button closes the screen. The right one is hidden but keeps its space.
        super.initCommonHeader(titleName);
        commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
        commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                RegisterStep3Activity.this.finish();
            }
        });
        commonheaderrightbtn.setVisibility(View.INVISIBLE);
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Finishes on the home item and reports every item as handled.
        int id=item.getItemId();
        if( id==android.R.id.home)
        {
            finish();
        }
        return true;
    }

    /**
     * The password field reuses the id mobilenum. The checks run in order: a mismatch first, then
     * a length under 6. For example, "abc12" typed twice matches but has 5 characters, so only the
     * length toast appears and nothing is sent. Two empty fields match and then fail the length
     * check.
     */
    private void initView() {
        passwordEditText = (EditText) findViewById(R.id.mobilenum);
        confirmpwdEditText = (EditText) findViewById(R.id.confirmpwd);
        finishbtn = (Button) findViewById(R.id.finishbtn);
        finishbtn.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                try {
                    // Appending "" turns the Editable into a String, so equals compares the text.
                    String password = passwordEditText.getText() + "";
                    String con = confirmpwdEditText.getText() + "";
                    if (!password.equals(con)) {//密码是否一致
                        Toast.makeText(RegisterStep3Activity.this, "两次密码不一致", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    if (password.length() < 6) {//密码长度是否够
                        Toast.makeText(RegisterStep3Activity.this, "密码长度不能小于六位", Toast.LENGTH_SHORT).show();
                        return;
                    }
                    JSONObject paramObject = new JSONObject();//定义参数
                    paramObject.put("telephone", telephone);//defined
                    paramObject.put("nickname", telephone);//同样写入nickname
                    paramObject.put("isTianmeng", true);//defined 标示
                    // Only the MD5 hash of the password is sent. doReceive stores the same hash
                    // locally.
                    paramObject.put("password", MD5Util.MD5(passwordEditText.getText() + ""));
                    paramObject.put("phonemodel", Build.MODEL);// acquire the system model
                    // Build.VERSION.SDK is the API level as a string.
                    paramObject.put("phoneosversion", Build.VERSION.SDK);//acquire the system version
                    paramObject.put("softwareversion", "1.0.2");//写入软件的版本1.0.2
                    paramObject.put("userfrom", "android");//user from
                    paramObject.put("points", "0");//定义分数为0
                    paramObject.put("sex", "0");//defined 默认性别
                    //写入Mac地址
                    String macString = NetUtil.getMacAddress(RegisterStep3Activity.this);
                    // Normalises the MAC address, for example "AA:BB:CC:DD:EE:FF" becomes
                    // "aa-bb-cc-dd-ee-ff". An exception here or elsewhere in the block goes to the
                    // catch below.
                    macString=macString.replaceAll(":", "-");
                    macString=macString.toLowerCase();
                    paramObject.put("phonemac", macString);
                    JSONObject jsonObject = new JSONObject();
                    jsonObject.put("params", paramObject);//写入上述参数
                    jsonObject.put("method", "register");//定义方法
                    minaSSLUtil.sendSSLMsg(jsonObject.toString(), RegisterStep3Activity.this);
                } catch (Exception e) {
                    e.printStackTrace();
                    Toast.makeText(RegisterStep3Activity.this, "注册失败", Toast.LENGTH_SHORT).show();
                    // Returns early, so no progress dialog is shown after a failed build or send.
                    return;
                }
                progressDialog = ShowDialogUtil.showSuperProgressDiaglog(RegisterStep3Activity.this, getResources().getString(R.string.title_alert), getResources().getString(R.string.loading), 5000, new SuperProgressDialog.OnTimeOutListener() {

                    @Override
                    public void onTimeOut(SuperProgressDialog dialog) {
                        Toast.makeText(RegisterStep3Activity.this, getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();
                    }
                });
            }
        });
    }
    //end of init

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        // The click listeners use minaSSLUtil only when clicked, after onCreate returns, so
        // creating it after initView is fine. The Handler exists before any reply can arrive.
        super.onCreate(savedInstanceState);
        setContentView(R.layout.register_step3);
        initCommonHeader("注册");
        telephone = getIntent().getStringExtra("telephone");//Get the input telepnoe number
        initView();
        minaSSLUtil = new MinaSSLUtil(this);
        initHandle();
    }

    /**
     * Runs on a new thread. getDeviceId needs READ_PHONE_STATE, and a SecurityException is caught
     * so the thread goes on. Whatever the preference reads return, res is fixed, so it always
     * posts message 4 with obj "success".
     */
    private void afterRegister() {

        new Thread() {
            public void run() {
                super.run();

                TelephonyManager TelephonyMgr = (TelephonyManager) getSystemService(TELEPHONY_SERVICE);
                try {
                    TelephonyMgr.getDeviceId(); // Requires READ_PHONE_STATE
                } catch (SecurityException e) {
                    e.printStackTrace();
                }
                String userid = LocalInfoUtil.getValueFromSP(RegisterStep3Activity.this, "userinfo", "userid");
                LocalInfoUtil.getValueFromSP(RegisterStep3Activity.this, "userinfo", "username");
                String phonenumber = LocalInfoUtil.getValueFromSP(RegisterStep3Activity.this, "registerinfo", "phone");
                System.out.print(phonenumber + "----" + userid);

                String res = "success";
                Message msg = new Message();
                msg.obj = res;
                msg.what = 4;
                // Sent from the background thread; the Handler handles it on the thread it was
                // created on.
                RegisterStep3Activity.this.handler.sendMessage(msg);
            }
        }.start();
    }

    /**
     * Message 1 means the server accepted the registration, 2 the user already exists, 3 failure,
     * and 4 afterRegister has finished.
     */
    public void initHandle() {
        handler = new Handler() {

            @Override
            public void handleMessage(Message msg) {
                if (msg.what == 1) {
                    afterRegister();
                }
                if (msg.what == 2) {
                    Toast.makeText(RegisterStep3Activity.this, "用户已存在", Toast.LENGTH_SHORT).show();
                }
                if (msg.what == 3) {
                    Toast.makeText(RegisterStep3Activity.this, "注册失败", Toast.LENGTH_SHORT).show();
                }

                if (msg.what == 4) {
                    // Shows obj followed by "--", which with afterRegister's value reads
                    // "success--".
                    Toast.makeText(RegisterStep3Activity.this, msg.obj + "--", Toast.LENGTH_LONG).show();
                    Toast.makeText(RegisterStep3Activity.this, "注册成功", Toast.LENGTH_SHORT).show();
                    // 保存用户的登录信息,以便自动登陆
                    final SharedPreferences settings = getSharedPreferences("KSmartLoginInfo", MODE_PRIVATE);
                    // commit() writes synchronously, so the AUTO_ISCHECK flag is stored before
                    // MainActivity starts.
                    settings.edit().putBoolean("AUTO_ISCHECK", true).commit();//设置为自动登陆
                    Intent intent = new Intent(RegisterStep3Activity.this, MainActivity.class);// 在这里应该跳转到home页面
                    // If a MainActivity is already in the task, the activities above it are
                    // finished and that instance is brought to the front.
                    intent.setFlags(Intent.FLAG_ACTIVITY_CLEAR_TOP);
                    RegisterStep3Activity.this.startActivity(intent);
                    RegisterStep3Activity.this.finish();

                }
            }
        };
    }

    @Override
    public void doReceive(Intent data) {
    }

    @Override
    public void XmppConnectionEvent(XmppConnectionEvent event) {
    }

    @Override
    public void initHongMiHeader() {
        TextView titles = (TextView) findViewById(R.id.hongmi_header_title);
        titles.setText(getResources().getString(R.string.store));
        titles.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View arg0) {
                RegisterStep3Activity.this.finish();
            }
        });

        ImageButton backs = (ImageButton) findViewById(R.id.hongmi_header_back);
        backs.setOnTouchListener(new View.OnTouchListener() {

            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                RegisterStep3Activity.this.finish();
                return true;
            }
        });

        ImageButton rightbtns = (ImageButton) findViewById(R.id.hongmi_header_rightbtn);
        rightbtns.setVisibility(View.GONE);
    }

    @Override
    public void doReceive(String msg) {
        LogUtil.logMsg(this, "msg===========" + msg);
        // Dismissed before parsing, so the dialog closes even for a reply that cannot be read.
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
        }
        try {
            JSONObject jsonObject1 = new JSONObject(msg);
            String res = jsonObject1.get("res").toString();
            JSONObject jsonObject2 = new JSONObject(res);
            if (jsonObject2.get("code").equals("exist")) {
                handler.sendEmptyMessage(2);
            } else if (jsonObject2.get("code").equals("fail")) {
                handler.sendEmptyMessage(3);
            } else {
                FinalDb db = FinalDb.create(RegisterStep3Activity.this);
                // Clearing every UserModel row first leaves this user, saved with id 1, as the
                // only local user.
                db.deleteAll(UserModel.class);
                UserModel userModel = new UserModel();
                userModel.setBirthday(" ");
                userModel.setId(1);
                userModel.setNickname(telephone);
                userModel.setPoints("0");
                userModel.setSex("1");
                userModel.setMobilenum(telephone);
                // The hash is worked out again from the field's current text.
                userModel.setPwd(MD5Util.MD5(passwordEditText.getText() + ""));
                userModel.setUserId(jsonObject2.get("code") + "");
                UserDao.saveUser(RegisterStep3Activity.this, userModel);
                handler.sendEmptyMessage(1);
                LocalInfoUtil.saveValue(RegisterStep3Activity.this, "userinfo", "userid", jsonObject2.get("code") + "");
                LocalInfoUtil.saveValue(RegisterStep3Activity.this, "userinfo", "username", telephone);
                LocalInfoUtil.saveValue(RegisterStep3Activity.this, "userinfo", "userpwd", MD5Util.MD5(passwordEditText.getText() + ""));
            }
            return;
        } catch (Exception e) {

        }
        // Reached only when parsing or saving throws.
        handler.sendEmptyMessage(3);
    }

}
