/*
 * The activity shows an advanced settings screen. On each resume it sends a status query over
 * MINA, and replies reach receiveMsg, which passes them to a Handler that splits them on % and #
 * to fill four text views, a switch, the service state and its date range. Toggling the switch
 * sends the same request with "open" or "close" in place of "check". The header button and any
 * non-home menu item open McOpenServiceActivity, passing endDate when the reply marked the service
 * as open, so isOpenService and endDate link reply parsing to that navigation.
 */
package com.brilavel.smartknorns.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.TextView;

import com.brilavel.smartknorns.base.SuperBaseActivity;
import com.brilavel.smartknorns.commonutil.EncryptUtil;
import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.commonutil.LogUtil;
import com.brilavel.smartknorns.commonutil.ShowDialogUtil;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.commonutil.mina.MinaUtil;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.component.SwitchButton;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;

import java.text.DateFormat;
import java.text.SimpleDateFormat;
import java.util.Date;

import org.apache.mina.core.session.IoSession;

public class McAdvanceSettingActivity extends SuperBaseActivity implements MinaListener, MinaResponseTimeOutListener {
    private SuperProgressDialog progressDialog;

    private TextView text1, text2, text3, text4;
    private SwitchButton switchButton;
    /**
     * The service period, parsed from reply fields 5 and 6. They stay null until a reply with an
     * open service parses successfully.
     */
    private Date beginDate, endDate;
    /**
     * This is true only after a reply whose first #-field is "open" and whose two dates both
     * parse. It guards every use of endDate.
     */
    private boolean isOpenService = false;
    /**
     * Built in onCreate with this activity as both the MinaListener and the timeout listener, then
     * handed to every MinaUtil.sendMsg call.
     */
    private MinaHandler minaHandler;

    private Handler handler;

    @Override
    public void initCommonHeader(String title) {
        super.initCommonHeader(title);

        commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
        commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {
            public void onClick(View view) {
                finish();
            }
        });

        commonheaderrightbtn.setBackgroundResource(0);
        commonheaderrightbtn.setText("开通服务");
        commonheaderrightbtn.setTextColor(getResources().getColor(R.color.white));
        commonheaderrightbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                Bundle bundle = new Bundle();
                // When the service is not open, McOpenServiceActivity gets an empty bundle with no
                // "date" key.
                if (isOpenService) {
                    SimpleDateFormat ft
                        = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
                    bundle.putString("date", ft.format(endDate));
                }
                Intent intent = new Intent();
                intent.putExtras(bundle);
                intent.setClass(McAdvanceSettingActivity.this, McOpenServiceActivity.class);
                startActivity(intent);

            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        minaHandler = new MinaHandler(this, this);

        // The Handler is created before the views are bound. The first request is sent from
        // onResume, which runs after onCreate, so text1 to text4 and switchButton are set by the
        // time a reply is handled.
        handler = new Handler() {
            @Override
            public void handleMessage(Message msg) {
                // Only messages tagged arg1 == 1 by receiveMsg are processed. Any other message is
                // ignored.
                if (msg.arg1 == 1) {
                    Object message = msg.obj;
                    SimpleDateFormat ft
                        = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
                    SimpleDateFormat ft1
                        = new SimpleDateFormat("yyyy年MM月");

                    String bsgMsg = "" + message;
                    LogUtil.logMsg(McAdvanceSettingActivity.this, "======backMsg=====" + bsgMsg);

                    // The payload sits in the fourth %-field. For example, "a%b%c%open" sets the
                    // switch on and leaves everything else unchanged.
                    String[] arr = bsgMsg.split("%");
                    // Replies with fewer than four fields are dropped without any UI change.
                    if (arr.length > 3) {
                        String data = arr[3];
                        // A bare "open" or "close" only updates the switch. Any other payload is
                        // read as a #-separated full status.
                        if (data.equals("open") || data.equals("close")) {
                            switchButton.setChecked(data.equals("open"));
                        } else {
                            System.out.println(data);
                            // Fields used: 0 is the service state, 1 is the switch state, 3 and 4
                            // are counts, and 5 and 6 are the begin and end timestamps; field 2 is
                            // not read. For example, "open#close#x#5#3#B#E" sets isOpenService,
                            // unchecks the switch, shows "5次", "3次" and "3", and parses B and E as
                            // dates.
                            String[] dArr = data.split("#");
                            isOpenService = dArr[0].equals("open");

                            if (!isOpenService) {
                                text4.setText("未开通");
                            } else {
                                try {
                                    beginDate = ft.parse(dArr[5]);
                                    endDate = ft.parse(dArr[6]);
                                    text4.setText(ft1.format(beginDate) + "-" + ft1.format(endDate));
                                } catch (Exception e) {
                                    e.printStackTrace();
                                    isOpenService = false;
                                }
                            }


                            switchButton.setChecked(dArr[1].equals("open"));

                            text1.setText(dArr[3] + "次");
                            text2.setText(dArr[4] + "次");
                            // text3 shows the same field 4 as text2, but without the 次 suffix.
                            text3.setText(dArr[4]);
                        }
                    }
                }
            }
        };

        setContentView(R.layout.mc_advance_setting);
        text1 = (TextView) findViewById(R.id.text1);
        text2 = (TextView) findViewById(R.id.text2);
        text3 = (TextView) findViewById(R.id.text3);
        text4 = (TextView) findViewById(R.id.text4);
        switchButton = (SwitchButton) findViewById(R.id.isableButton);
        switchButton.setOnChangedListener(new SwitchButton.OnChangedListener() {
            @Override
            public void OnChanged(SwitchButton wiperSwitch, boolean checkState) {
                // Each toggle sends a request carrying the new state in place of "check".
                changeStatus(checkState ? "open" : "close");
            }
        });

        initCommonHeader("高级设置");

    }

    public void loadData() {
        // The dialog times out after 5000 ms with an empty callback. A reply closes it earlier
        // through receiveMsg.
        progressDialog = ShowDialogUtil.showSuperProgressDiaglog(this, getResources().getString(R.string.title_alert), "正在加载...", 5000, new SuperProgressDialog.OnTimeOutListener() {
            @Override
            public void onTimeOut(SuperProgressDialog superProgressDialog) {

            }
        });
        String userid = LocalInfoUtil.getValueFromSP(this, "userinfo", "userid");
        // The request has five %-separated fields, and the fourth is the command. It is encoded
        // and sent after the "voipYunTongXun:" prefix. If encoding or sending throws, the error is
        // only printed and the dialog stays open until its timeout.
        String message = "wan_phone%" + userid + "%mc%check%voip_req";
        try {
            MinaUtil.sendMsg(minaHandler, "voipYunTongXun:" + EncryptUtil.minaEncode(message));
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }

    public void changeStatus(String status) {
        progressDialog = ShowDialogUtil.showSuperProgressDiaglog(this, getResources().getString(R.string.title_alert), "正在加载...", 5000, new SuperProgressDialog.OnTimeOutListener() {
            @Override
            public void onTimeOut(SuperProgressDialog superProgressDialog) {

            }
        });

        String userid = LocalInfoUtil.getValueFromSP(this, "userinfo", "userid");
        // Same layout as the check request, with the chosen status as the command field.
        String message = "wan_phone%" + userid + "%mc%" + status + "%voip_req";

        try {
            MinaUtil.sendMsg(minaHandler, "voipYunTongXun:" + EncryptUtil.minaEncode(message));
        } catch (Exception e1) {
            e1.printStackTrace();
        }
    }


    @Override
    public void initHongMiHeader() {
        TextView hongmi_header_title = (TextView) findViewById(R.id.hongmi_header_title);
        hongmi_header_title.setText("高级设置");
        hongmi_header_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }
        });
        ImageButton hongmi_header_back = (ImageButton) findViewById(R.id.hongmi_header_back);
        // Any touch event, not only a completed tap, closes the screen, and returning true
        // consumes the event.
        hongmi_header_back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                finish();
                return true;
            }
        });
    }


    @Override
    public void doReceive(Intent intent) {

    }

    @Override
    public void XmppConnectionEvent(XmppConnectionEvent event) {

    }

    @Override
    protected void onResume() {
        // Data is requested again on every resume, so the screen refreshes after returning from
        // McOpenServiceActivity.
        loadData();
        // Devices whose Build.DEVICE starts with "HM" have their separate header title set again
        // here.
        if (Build.DEVICE.startsWith("HM")) {
            TextView hongmi_header_title = (TextView) findViewById(R.id.hongmi_header_title);
            hongmi_header_title.setText("高级设置");
        }
        super.onResume();

    }

    @Override
    public void doWhenTimeOut(IoSession ioSession) {

    }


    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // Home closes the screen, and every other item opens the service screen using the same
        // date rule as the header button.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            Bundle bundle = new Bundle();
            if (isOpenService) {
                SimpleDateFormat ft
                    = new SimpleDateFormat("yyyy-MM-dd-HH-mm-ss");
                bundle.putString("date", ft.format(endDate));
            }
            Intent intent = new Intent();
            intent.putExtras(bundle);
            intent.setClass(McAdvanceSettingActivity.this, McOpenServiceActivity.class);
            startActivity(intent);
        }
        return true;
    }

    @Override
    public void receiveMsg(Object message) {
        // progressDialog can still be null if a reply arrives before any request has been sent.
        if (progressDialog != null) {
            progressDialog.dismiss();
        }

        // The reply is handed to the Handler created in onCreate, which updates the views. arg1 =
        // 1 marks it as a reply so handleMessage will process it.
        Message msg = new Message();
        msg.arg1 = 1;
        msg.obj = message;
        handler.sendMessage(msg);
    }

    MenuItem menuItem;

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        super.onCreateOptionsMenu(menu);
        MenuInflater inflater = getMenuInflater();
        inflater.inflate(R.menu.mc_openservice, menu);
        // The menu item is kept in a field and forced to always show in the action bar.
        menuItem = menu.findItem(R.id.addauthbutton);
        MenuItemCompat.setShowAsAction(menuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }
}
