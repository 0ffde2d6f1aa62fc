/*
 * Lets the user pick a number of years, shows the cost at 20 per year, and sends an open request
 * over the Mina connection. One field holds the year count. The plus and minus buttons change it,
 * and the open button reads it when building the request. The reply arrives in receiveMsg, which
 * closes the progress dialog and posts 1 or 2 to a Handler. The Handler shows a toast and finishes
 * the screen only on 1.
 */
package com.brilavel.smartknorns.activity;

import android.content.Intent;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.widget.ImageButton;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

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
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;

import org.apache.mina.core.session.IoSession;

public class McOpenServiceActivity extends SuperBaseActivity implements MinaListener,MinaResponseTimeOutListener{

    private RelativeLayout openButton;

    /**
     * Set on each open click, so receiveMsg dismisses the most recently shown dialog.
     */
    private SuperProgressDialog progressDialog;

    private MinaHandler minaHandler;

    private Handler handler;

    /**
     * Years to request. The minus button keeps it at 1 or above, and both the label and the
     * request read it.
     */
    private int year = 1 ;

    private ImageButton reduceButton;

    private ImageButton addButton;

    private TextView yearText;

    @Override
    public void initCommonHeader(String s) {
        super.initCommonHeader(s);
        commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
        commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        commonheaderrightbtn.setVisibility(View.INVISIBLE);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // Created before any click can send, because the open button passes it to MinaUtil.sendMsg
        // and this activity receives the replies as its listener.
        minaHandler = new MinaHandler(McOpenServiceActivity.this,McOpenServiceActivity.this);
        // Created in onCreate, so it is bound to the main thread's looper, and receiveMsg posts
        // here so the toast and finish run on that thread. A what of 1 means the reply contained
        // success. Any other value only shows the failure toast and keeps the screen open.
        handler = new Handler(){
            @Override
            public void handleMessage(Message msg) {
                if(msg.what == 1){
                    Toast.makeText(McOpenServiceActivity.this,"开通成功",Toast.LENGTH_SHORT).show();
                    finish();
                }else{
                    Toast.makeText(McOpenServiceActivity.this,"积分不足",Toast.LENGTH_SHORT).show();
                }
            }
        };
        setContentView(R.layout.mc_open_service);
        initCommonHeader("开通服务");
        openButton = (RelativeLayout)findViewById(R.id.openButton);
        reduceButton = (ImageButton)findViewById(R.id.reduceButton);
        addButton = (ImageButton)findViewById(R.id.addButton);
        yearText = (TextView)findViewById(R.id.yearText);
        openButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Shown before sending. The timeout listener passed with 5000 does nothing, so
                // only a reply in receiveMsg dismisses the dialog from this class.
                progressDialog = ShowDialogUtil.showSuperProgressDiaglog(
                        McOpenServiceActivity.this,
                        McOpenServiceActivity.this.getResources().getString(R.string.title_alert),
                        "正在加载...",
                        5000,
                        new SuperProgressDialog.OnTimeOutListener() {
                            @Override
                            public void onTimeOut(SuperProgressDialog progressDialog) {
                            }
                        }
                );
                String userid = LocalInfoUtil.getValueFromSP(McOpenServiceActivity.this,"userinfo","userid");
                // For a stored userid abc and year 2 this builds wan_phone%abc%mc%open#2%voip_req,
                // which is then encoded and prefixed with voipYunTongXun: before sending.
                String message = "wan_phone%"+userid+"%mc%open#"+year+"%voip_req";
                // An encoding or send failure is only printed, so nothing here dismisses the
                // dialog and no toast appears.
                try {
                    MinaUtil.sendMsg(minaHandler, "voipYunTongXun:"+ EncryptUtil.minaEncode(message));
                }catch (Exception e){
                    e.printStackTrace();
                }
            }
        });
        addButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                year++;
                // The label shows the years and the cost at 20 per year, so year 3 gives 3年-60K币.
                yearText.setText(year+"年-"+(year*20)+"K币");
            }
        });
        reduceButton.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Stops at 1, so the request never asks for zero years and the label never shows a
                // zero cost.
                if(year != 1){
                    year--;
                    yearText.setText(year+"年-"+(year*20)+"K币");
                }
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
    public void initHongMiHeader(){
        TextView hongmi_header_title = (TextView) findViewById(R.id.hongmi_header_title);
        hongmi_header_title.setText("高级设置");
        hongmi_header_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                finish();
            }
        });
        ImageButton hongmi_header_back = (ImageButton) findViewById(R.id.hongmi_header_back);
        // Finishes on the first touch event of any kind and returns true, so the button consumes
        // it.
        hongmi_header_back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View v, MotionEvent event) {
                finish();
                return true;
            }
        });
    }

    @Override
    protected void onResume() {
        // On devices whose Build.DEVICE starts with HM, the header title text is set again before
        // the base onResume runs.
        if (Build.DEVICE.startsWith("HM")) {
            TextView hongmi_header_title = (TextView) findViewById(R.id.hongmi_header_title);
            hongmi_header_title.setText("高级设置");
        }
        super.onResume();
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {

        switch (item.getItemId()) {
            case android.R.id.home:
                finish();
                break;
            default:
                break;
        }
        // Returns true for every item, but only the home item closes the screen.
        return true;

    }

    @Override
    public void receiveMsg(Object response) {
        // String concatenation turns a null response into the text null, which lacks success and
        // so takes the failure path.
        String bsgMsg = ""+response;
        LogUtil.logMsg(this,"======backMsg====="+bsgMsg);
        // Still null if no open click has happened yet.
        if(progressDialog != null)
            progressDialog.dismiss();
        // Any reply containing success anywhere in its text counts as opened.
        if(bsgMsg.contains("success")){
            handler.sendEmptyMessage(1);
        }else{
            handler.sendEmptyMessage(2);
        }
    }

    @Override
    public void doWhenTimeOut(IoSession session) {

    }
}
