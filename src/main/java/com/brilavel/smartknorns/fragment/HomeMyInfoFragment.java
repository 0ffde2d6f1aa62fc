/*
 * Builds a profile tab for MainActivity that shows the user's nickname, gender icon and rounded
 * avatar, with rows that open the about, settings, profile, device list and web pages. The
 * inflated view is cached in rootView, so initView and the header run only on first inflation. The
 * gender icon, the message badge and the EventBus registration are redone on every onCreateView,
 * and the avatar is reloaded on every onResume. User data comes from shared preferences and the
 * user table, looked up by the stored user id. Sharing takes two steps: getShareContent fetches
 * text on a worker thread and posts it to handler, and handleMessage then builds the share popup
 * on the UI thread.
 */
package com.brilavel.smartknorns.fragment;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.annotation.Nullable;
import android.view.Gravity;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilavel.smartknorns.MainActivity;
import com.brilavel.smartknorns.activity.AboutActivity;
import com.brilavel.smartknorns.activity.DeviceListAcitivty;
import com.brilavel.smartknorns.activity.ProfileDetailActivity;
import com.brilavel.smartknorns.activity.SettingActivity;
import com.brilavel.smartknorns.activity.WebActivity;
import com.brilavel.smartknorns.base.SuperBaseFragment;
import com.brilavel.smartknorns.commonutil.HttpUtil;
import com.brilavel.smartknorns.commonutil.ImageUtil;
import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.commonutil.SelectPicPopupWindow;
import com.brilavel.smartknorns.commonutil.ShareUtil;
import com.brilavel.smartknorns.database.dao.UserDao;
import com.brilavel.smartknorns.database.model.UserModel;
import com.brilavel.smartknorns.event.BadgeEvent;
import com.brilavel.smartknorns.event.ChangeGenderEvent;
import com.tianmeng.smartplugcronus.R;

import de.greenrobot.event.EventBus;

import org.json.JSONObject;

/**
 * Implements Handler.Callback so handler can bring the worker thread's share response back into
 * handleMessage.
 */
public class HomeMyInfoFragment extends SuperBaseFragment implements android.os.Handler.Callback
{
    private ImageButton avatar_btn;
    private MainActivity ma;
    private String userid;

    private TextView mobile_text;

    private RelativeLayout about_layout;

    private ImageView settingbtn;

    private RelativeLayout devicelist_layout;

    /**
     * Share popup, rebuilt on each share response; its own click listener reads this field to
     * dismiss it, and the field is assigned before any click can happen.
     */
    private SelectPicPopupWindow menuWindow;
    private RelativeLayout bonusLayout;
    private RelativeLayout shareLayout;
    private RelativeLayout msgLayout;
    private ImageView gendericon;
    /**
     * Runs once per inflation and expects a user record for the stored id. The sex value is turned
     * into a string before the test, so an Integer 1 or a String "1" both give the male icon. Any
     * other value, including null, which becomes "null", gives the female icon.
     */
    private void initView()
    {
        gendericon = (ImageView) rootView.findViewById(R.id.gendericon);
        userid = LocalInfoUtil.getValueFromSP(ma,"userinfo","userid");
        UserModel userModel = UserDao.getUserByUserId(ma, userid);
        if((""+userModel.getSex()).equals("1"))
        {
            gendericon.setImageResource(R.drawable.man_little_icon);
        }
        else
        {
            gendericon.setImageResource(R.drawable.women_little_icon);
        }
        about_layout = (RelativeLayout)rootView.findViewById(R.id.about_layout);

        about_layout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent it = new Intent(ma,AboutActivity.class);
                ma.startActivity(it);
            }
        });

        mobile_text = (TextView)rootView.findViewById(R.id.mobile_text);
        // The user id and record are read again here, and the nickname is what mobile_text shows.
        userid = LocalInfoUtil.getValueFromSP(ma,"userinfo","userid");
        userModel = UserDao.getUserByUserId(ma, userid);
        mobile_text.setText(userModel.getNickname());
        avatar_btn = (ImageButton)rootView.findViewById(R.id.avatar_btn);

        avatar_btn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(ma, ProfileDetailActivity.class);
                ma.startActivity(intent);
            }
        });

        settingbtn = (ImageView)rootView.findViewById(R.id.settingbtn);
        settingbtn.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(ma, SettingActivity.class);
                ma.startActivity(intent);
            }
        });

        bonusLayout = (RelativeLayout)rootView.findViewById(R.id.bonus_layout);
        bonusLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(ma, WebActivity.class);
                // The query parameter is MainActivity's userid field, not the userid field of this
                // fragment.
                intent.putExtra("url", "http://bonus.vendor.example/bonus.php?userid="+ma.userid);
                ma.startActivity(intent);
            }
        });

        shareLayout =(RelativeLayout)rootView.findViewById(R.id.share_layout);
        shareLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                getShareContent();
            }
        });

        msgLayout =(RelativeLayout)rootView.findViewById(R.id.msg_layout);
        msgLayout.setOnClickListener(new View.OnClickListener()
        {
            @Override
            public void onClick(View v)
            {
                // Hides the badge at once. The two writes after the activity starts reset both
                // flags to "0", and checkMsg shows the badge only for "new", so the badge stays
                // hidden on later views until another value is stored.
                LocalInfoUtil.saveValue(ma,"hasNewMessage","hasNewMessageClick","alreadyClick");
                ImageView iv = (ImageView)rootView.findViewById(R.id.badge);
                iv.setVisibility(View.GONE);

                Intent intent = new Intent(ma, WebActivity.class);
                intent.putExtra("url","http://credit.vendor.example/KCredit/index.php/Home/Message/index?userid=" + ma.userid);

                ma.startActivity(intent);


                LocalInfoUtil.saveValue(ma,"hasNewFound","hasNewFoundClick","0");
                LocalInfoUtil.saveValue(ma,"hasNewMessage","hasNewMessageClick","0");

            }
        });

        devicelist_layout = (RelativeLayout)rootView.findViewById(R.id.devicelist_layout);
        devicelist_layout.setOnClickListener(new View.OnClickListener()
        {

            @Override
            public void onClick(View v)
            {
                Intent intent = new Intent(ma, DeviceListAcitivty.class);
                ma.startActivity(intent);


            }
        });

        // An empty path means no custom avatar, and the layout's default background stays.
        // Otherwise the file is decoded, rounded and set as the button background. Any exception
        // is only printed, and the previous background is kept.
        String photoPathString = LocalInfoUtil.getValueFromSP(getActivity(),"userface","faceimage");
        if(!photoPathString.equals(""))
        {
            try
            {
                Bitmap photo = BitmapFactory.decodeFile(photoPathString);

                photo = ImageUtil.getRoundedCornerBitmap(photo);

                Drawable drawable = new BitmapDrawable(getResources(),photo);
                avatar_btn.setBackgroundDrawable(drawable);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }


    }

    /**
     * Keeps the base header but hides both side buttons; INVISIBLE, unlike GONE, keeps their
     * space, so the title does not shift.
     */
    @Override
    public void initCommonHeader(String headertitle)
    {
        super.initCommonHeader(headertitle);
        commonheaderleftbtn.setVisibility(View.INVISIBLE);
        commonheaderrightbtn.setVisibility(View.INVISIBLE);
    }

    @Override
    public void onDestroyView() {
        super.onDestroyView();
        EventBus.getDefault().unregister(this);
    }

    /**
     * Registers with the default EventBus, passing the handler method name for each event type.
     * The two methods below must keep exactly those names. This runs on every onCreateView, paired
     * with the unregister in onDestroyView.
     */
    private void initEvent()
    {
        EventBus.getDefault().register(this, "BadgeEvent", BadgeEvent.class);
        EventBus.getDefault().register(this, "ChangeGenderEvent", ChangeGenderEvent.class);
    }


    /**
     * Refreshes the icon after a gender change, using the same user lookup and "1" test as
     * initView.
     */
    public void ChangeGenderEvent(ChangeGenderEvent event){
        gendericon = (ImageView) rootView.findViewById(R.id.gendericon);
        userid = LocalInfoUtil.getValueFromSP(ma,"userinfo","userid");
        UserModel userModel = UserDao.getUserByUserId(ma, userid);
        if((""+userModel.getSex()).equals("1"))
        {
            gendericon.setImageResource(R.drawable.man_little_icon);
        }
        else
        {
            gendericon.setImageResource(R.drawable.women_little_icon);
        }
    }
    /**
     * Shows the badge when a BadgeEvent arrives; clicking the message row hides it again.
     */
    public void BadgeEvent(BadgeEvent event)
    {
        ImageView iv = (ImageView)rootView.findViewById(R.id.badge);
        iv.setVisibility(View.VISIBLE);

    }

    /**
     * Restores the badge from the stored flag, because a cached rootView may still have it hidden.
     * Only the exact value "new" makes it visible; any other value leaves the badge as it is.
     */
    private void checkMsg()
    {
       String hasNewMessage = LocalInfoUtil.getValueFromSP(ma,"hasNewMessage","hasNewMessageClick");

        if("new".equals(hasNewMessage) ){
            ImageView iv = (ImageView)rootView.findViewById(R.id.badge);
            iv.setVisibility(View.VISIBLE);
        }
    }

    @Nullable
    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState)
    {
        // ma and handler are replaced on every call, so later clicks and posted messages use the
        // current activity.
        ma = (MainActivity)getActivity();
        userid = LocalInfoUtil.getValueFromSP(ma,"userinfo","userid");
        handler = new android.os.Handler(this);
        // Reuses the cached view so the listeners and state set by initView survive; only a fresh
        // inflation runs initView and sets the header.
        if(rootView == null)
        {
            rootView = inflater.inflate(R.layout.myprofile_pannel, container, false);
            initView();
            initCommonHeader("我");
        }
        initEvent(); // onDestroyView unregisters each time the tab is left
        //缓存的rootView需要判断是否已经被加过parent，如果有parent需要从parent删除，要不然会发生这个rootview已经有parent的错误。
        ViewGroup parent = (ViewGroup)rootView.getParent();
        if (parent != null)
        {
            parent.removeView(rootView);
        }
        checkMsg();

        // Checked again on every call, because a cached view skips initView and the stored sex may
        // have changed since.
        gendericon = (ImageView) rootView.findViewById(R.id.gendericon);
        userid = LocalInfoUtil.getValueFromSP(ma,"userinfo","userid");
        UserModel userModel = UserDao.getUserByUserId(ma, userid);
        if((""+userModel.getSex()).equals("1"))
        {
            gendericon.setImageResource(R.drawable.man_little_icon);
        }
        else
        {
            gendericon.setImageResource(R.drawable.women_little_icon);
        }

        return rootView;
    }

    /**
     * Runs on each resume, so an avatar path saved while another activity was in front appears on
     * return. Empty paths and exceptions are handled as in initView.
     */
    @Override
    public void onResume() {
        super.onResume();

        String photoPathString = LocalInfoUtil.getValueFromSP(getActivity(),"userface","faceimage");
        if(!photoPathString.equals(""))
        {
            try
            {
                Bitmap photo = BitmapFactory.decodeFile(photoPathString);

                photo = ImageUtil.getRoundedCornerBitmap(photo);

                Drawable drawable = new BitmapDrawable(getResources(),photo);
                avatar_btn.setBackgroundDrawable(drawable);
            }
            catch(Exception e)
            {
                e.printStackTrace();
            }
        }
    }

    /**
     * The blocking GET runs on a new thread instead of the UI thread.
     */
    private void getShareContent()
    {
        new Thread()
        {
            @Override
            public void run()
            {
                super.run();
                String data = HttpUtil.doGet("http://credit.vendor.example/KCredit/index.php/Home/Share/getShareContent", "");
                Message msg = Message.obtain();
                msg.what = 1;
                msg.obj = data;
                // The raw response, which may be null, is posted as message 1.
                handler.sendMessage(msg);
            }
        }.start();
    }

    private android.os.Handler handler;

    /**
     * Runs on the thread that created handler, which is the UI thread in onCreateView, so it may
     * build and show the popup. Returning false lets the Handler's own handleMessage run as well.
     */
    @Override
    public boolean handleMessage(Message msg)
    {
        switch (msg.what)
        {
            case 1:
                try
                {
                    // A null or non-JSON body throws here; null, for example, becomes "null",
                    // which fails to parse. The failure toast is then shown instead of the popup.
                    final JSONObject shareContentJO = new JSONObject(""+msg.obj);
                    menuWindow = new SelectPicPopupWindow(ma, new View.OnClickListener() {
                        @Override
                        public void onClick(View v)
                        {
                            // The popup closes before sharing starts. Every button shares the same
                            // coupon page with the fetched title and content, and a missing key
                            // throws and is only printed.
                            menuWindow.dismiss();
                            switch(v.getId())
                            {
                                case R.id.sharetotimeline:
                                    try {
                                        // Passes true for the timeline button and false for the
                                        // chat button below; otherwise the two calls are the same.
                                        ShareUtil.getInstance(ma).shareWeChatWeb(ma,"http://credit.vendor.example/KCredit/index.php/Home/Coupon?userid="+userid+"&isBonus=no",shareContentJO.getString("title"),shareContentJO.getString("content"),true);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case R.id.sharetowechat:
                                    try {
                                        ShareUtil.getInstance(ma).shareWeChatWeb(ma,"http://credit.vendor.example/KCredit/index.php/Home/Coupon?userid="+userid+"&isBonus=no",shareContentJO.getString("title"),shareContentJO.getString("content"),false);
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                case R.id.sharetoweibo:
                                    try {
                                        ShareUtil.getInstance(ma).shareWebWeibo(ma,"http://credit.vendor.example/KCredit/index.php/Home/Coupon?userid="+userid+"&isBonus=no",shareContentJO.getString("title"),shareContentJO.getString("content"));
                                    } catch (Exception e) {
                                        e.printStackTrace();
                                    }
                                    break;
                                default:
                                    break;
                            }


                        }
                    });
                    // Anchored at the bottom centre of the activity's mainview, so the activity's
                    // layout must contain that id.
                    menuWindow.showAtLocation(ma.findViewById(R.id.mainview), Gravity.BOTTOM| Gravity.CENTER, 0, 0);
                }
                catch(Exception e)
                {
                    e.printStackTrace();
                    Toast.makeText(ma, "获取分享内容失败", Toast.LENGTH_SHORT).show();
                }

                break;
        }

        return false;
    }
}
