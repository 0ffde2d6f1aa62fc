/*
 * Abstract FragmentActivity base with a left/right/title header. onCreate loads the user id from
 * the "userinfo" preferences and registers with EventBus for XmppConnectionEvent, and onDestroy
 * unregisters. Subclasses must implement the event handler, doReceive and initHongMiHeader.
 */
package com.brilavel.smartknorns.base;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.FragmentActivity;
import android.widget.Button;
import android.widget.TextView;

import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;

import de.greenrobot.event.EventBus;

/**
 * 类描述：有左右按钮的标题头的FragmentActivity基类
 */
abstract public class SuperBaseActivity extends FragmentActivity
{
    public Button commonheaderleftbtn;
    public Button commonheaderrightbtn;
    public TextView commonheadertitle;

    public String userid="";//用户id

    private void initEvent()
    {
        // Delivers XmppConnectionEvent to the method with that name, so the abstract method below
        // must keep its name.
        EventBus.getDefault().register(this, "XmppConnectionEvent", XmppConnectionEvent.class);
    }

    /**
     * Call after setContentView; any header id missing from the layout leaves its field null.
     */
    public void initCommonHeader(){
        commonheadertitle=(TextView)findViewById(R.id.commonheadertitle);
        commonheaderrightbtn=(Button)findViewById(R.id.commonheaderrightbtn);
        commonheaderleftbtn=(Button)findViewById(R.id.commonheaderleftbtn);
    }
    /**
     * Throws NullPointerException when the layout has no commonheadertitle view.
     */
    public void  initCommonHeader(String title){
        commonheadertitle=(TextView)findViewById(R.id.commonheadertitle);
        commonheaderrightbtn=(Button)findViewById(R.id.commonheaderrightbtn);
        commonheaderleftbtn=(Button)findViewById(R.id.commonheaderleftbtn);
        commonheadertitle.setText(title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userid = LocalInfoUtil.getValueFromSP(this, "userinfo", "userid");//获取用户id
        initEvent();
    }

    @Override
    protected void onDestroy()
    {
        super.onDestroy();
        EventBus.getDefault().unregister(this);
    }

    public abstract void XmppConnectionEvent(XmppConnectionEvent xmppConnectionEvent);

    /**
     * 此接口为处理广播接收到的消息，此方法为抽象方法，由子类实现，处理每个子类不同的功能
     * @param intent
     */
    public  abstract void doReceive(Intent intent);

    public abstract void initHongMiHeader();
}
