/*
 * Abstract Activity base for screens with a common header. onCreate reads the user id from the
 * "userinfo" preferences and registers the activity with EventBus for XmppConnectionEvent;
 * onDestroy unregisters it. onDestroy also walks the whole decor view tree and clears the
 * drawables of plain ImageView and ImageButton views. Subclasses must supply the event handler,
 * doReceive and initHongMiHeader.
 */
package com.brilavel.smartknorns.base;

import android.app.Activity;
import android.content.Intent;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.Button;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;

import de.greenrobot.event.EventBus;

import java.util.ArrayList;
import java.util.List;

/**
 * 类描述：有左右按钮的标题头的Activity基类
 */
public  abstract class RootActivity extends Activity {
    public Button commonheaderleftbtn;
    public Button commonheaderrightbtn;
    public TextView commonheadertitle;
    public RelativeLayout commen_top_bar;//头部栏
    public String userid = "";//用户id


    private void initEvent() {
        // Registers the method named "XmppConnectionEvent", so the abstract method of that name
        // below receives these events.
        EventBus.getDefault().register(this, "XmppConnectionEvent", XmppConnectionEvent.class);
    }

    /**
     * Call after setContentView; any id missing from the layout leaves its field null.
     */
    public void initCommonHeader() {
        commonheadertitle = (TextView) findViewById(R.id.commonheadertitle);
        commonheaderrightbtn = (Button) findViewById(R.id.commonheaderrightbtn);
        commonheaderleftbtn = (Button) findViewById(R.id.commonheaderleftbtn);
        commen_top_bar = (RelativeLayout) findViewById(R.id.commen_top_bar);
    }

    /**
     * Throws NullPointerException if the layout has no commonheadertitle view.
     */
    public  void initCommonHeader(String title) {
        commonheadertitle = (TextView) findViewById(R.id.commonheadertitle);
        commonheaderrightbtn = (Button) findViewById(R.id.commonheaderrightbtn);
        commonheaderleftbtn = (Button) findViewById(R.id.commonheaderleftbtn);
        commen_top_bar = (RelativeLayout) findViewById(R.id.commen_top_bar);
        commonheadertitle.setText(title);
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        userid = LocalInfoUtil.getValueFromSP(this, "userinfo", "userid");//获取用户id
        initEvent();
    }

    /**
     * Returns every descendant of the decor view, but not the decor view itself.
     */
    public List<View> getAllChildViews() {
        View view = getWindow().getDecorView();
        return getAllChildViews(view);
    }

    /**
     * Depth-first pre-order: a parent with children B (which holds C) and D gives [B, C, D]; a
     * view that is not a ViewGroup gives an empty list.
     */
    private List<View> getAllChildViews(View view) {
        List<View> allchildren = new ArrayList<View>();
        if (view instanceof ViewGroup) {
            ViewGroup vp = (ViewGroup) view;
            for (int i = 0; i < vp.getChildCount(); i++) {
                View viewchild = vp.getChildAt(i);
                allchildren.add(viewchild);
                //再次 调用本身（递归）
                allchildren.addAll(getAllChildViews(viewchild));
            }
        }
        return allchildren;
    }

    /**
     * Detaches the drawable's callback from the view, then clears both the image and the
     * background.
     */
    private void releaseImageView(ImageView imageView) {
        Drawable d = imageView.getDrawable();
        if (d != null)
            d.setCallback(null);

        imageView.setImageDrawable(null);
        imageView.setBackgroundDrawable(null);
    }

    @Override
    protected void onDestroy() {
        super.onDestroy();
        EventBus.getDefault().unregister(this);


        List<View> lvs = getAllChildViews();
        for (View v : lvs) {
            // Matches exact classes only, so subclasses of ImageView or ImageButton are skipped.
            // ImageButton therefore needs its own branch even though it extends ImageView.
            if(v.getClass()==ImageView.class){
                System.out.println("~~~~imageview class");
                ImageView iv=(ImageView)v;
                releaseImageView(iv);
            }else if(v.getClass()==ImageButton.class){
                System.out.println("~~~~ImageButton class");
                ImageButton iv=(ImageButton)v;
                releaseImageView(iv);
            }
        }

    }


    /**
     * The method name must stay "XmppConnectionEvent" to match the string passed to register in
     * initEvent.
     */
    public abstract void XmppConnectionEvent(XmppConnectionEvent xmppConnectionEvent);
    /**
     * 此接口为处理广播接收到的消息，此方法为抽象方法，由子类实现，处理每个子类不同的功能
     * @param intent
     */
    public  abstract void doReceive(Intent intent);
    public abstract void initHongMiHeader();

}
