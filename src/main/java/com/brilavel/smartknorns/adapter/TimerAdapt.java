/*
 * Adapter that shows one timer per row from HashMap items and turns each row's on/off switch into
 * a timer command for the device. getView binds the times, enable flags and repeat text, and
 * attaches a switch listener. That listener records the new state in the static isOpen array,
 * shows a shared progress dialog with an 8-second timeout, and builds the command with getCmd. It
 * then sends it by one of three routes: a Smart1Thread with confirm strings, an encoded XMPP chat
 * message, or a Smart1Thread to deviceIp. Replies arrive in handleMessage, which reads the shared
 * cmd, index and myDialog fields written by the most recent toggle.
 */
package com.brilavel.smartknorns.adapter;

import android.annotation.SuppressLint;
import android.app.Activity;
import android.app.ProgressDialog;
import android.content.DialogInterface;
import android.graphics.drawable.Drawable;
import android.os.Handler;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.ArrayAdapter;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilavel.smartknorns.activity.DeviceDetailActivity;
import com.brilavel.smartknorns.activity.TimerActivity;
import com.brilavel.smartknorns.cache.TimerCache;
import com.brilavel.smartknorns.commonutil.AsyncImageLoader;
import com.brilavel.smartknorns.commonutil.DataUtil;
import com.brilavel.smartknorns.commonutil.EncryptUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.Smart1Thread;
import com.brilavel.smartknorns.commonutil.TimerUtil;
import com.brilavel.smartknorns.commonutil.XMPPUtil;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.component.SwitchButton;
import com.tianmeng.smartplugcronus.R;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jivesoftware.smack.Chat;
import org.jivesoftware.smack.ChatManager;
import org.jivesoftware.smack.MessageListener;
import org.jivesoftware.smack.XMPPException;
import org.jivesoftware.smack.packet.Message;

public class TimerAdapt extends ArrayAdapter<HashMap<String, Object>> implements
        SwitchButton.OnChangedListener, Handler.Callback {
    /**
     * Holds the item of the row most recently bound by getView.
     */
    private Map commonMap;
    /**
     * Static, so every adapter instance shares it, and the constructor swaps in the caller's
     * array. It is indexed by each row's "id" value, so ids must stay below the array length.
     */
    private static boolean[] isOpen = new boolean[10];
    private AsyncImageLoader asyncImageLoader;
    private Handler handler;
    private TimerActivity context;
    /**
     * Last command built by a switch toggle. In the XMPP route it is rebuilt with the phone's MAC,
     * and that version is what handleMessage stores.
     */
    private String cmd;
    private ListView listView;
    /**
     * Set to true by each switch toggle; this class never resets it.
     */
    public static boolean isSwitchClick = false;
    private String pwd;
    private String mac;
    /**
     * Row id of the last toggled switch, used by handleMessage as the timeList slot.
     */
    private int index;
    private boolean isDirect;
    private List<HashMap<String, Object>> datelist;
    private String deviceIp;
    private String backMsg;

    /**
     * ml1Ls backs the adapter and datelist alike. Handler(this) binds to the constructing thread's
     * Looper, so this must run on a thread that has one, such as the UI thread.
     */
    public TimerAdapt(TimerActivity context, ArrayList<HashMap<String, Object>> ml1Ls,
                      ListView listView, boolean[] isOpen, String mac, String pwd,
                      boolean isDirect, String deviceIp) {
        super(context, 0, ml1Ls);
        this.listView = listView;
        datelist = ml1Ls;
        asyncImageLoader = new AsyncImageLoader();
        this.context = context;
        TimerAdapt.isOpen = isOpen;
        handler = new Handler(this);
        this.mac = mac;
        this.pwd = pwd;
        this.isDirect = isDirect;
        this.deviceIp = deviceIp;
    }

    /**
     * The URL is stored as the view's tag so the async callback can find the view again with
     * findViewWithTag. If the row has since been recycled for a different URL, no view carries the
     * old tag and the drawable is dropped.
     */
    public void setImgWithUrl (ImageView iv,String url)
    {
        iv.setTag(url);
        asyncImageLoader.loadDrawable(url,
                new AsyncImageLoader.ImageCallback() {
                    @Override
                    public void imageLoaded(Drawable imageDrawable,
                                            String imageUrl) {
                        ImageView imageViewByTag = (ImageView) listView
                                .findViewWithTag(imageUrl);
                        if (imageViewByTag != null) {
                            imageViewByTag.setImageDrawable(imageDrawable);
                        }
                    }

                });
    }

    @SuppressLint("NewApi")
    @Override
    public View getView(int position, View convertView, ViewGroup parent) {

        Activity activity = (Activity) getContext();
        View rowView = convertView;
        TimerCache timerCache;
        // Inflates a row and its TimerCache holder only when no recycled view is given; otherwise
        // it reuses the holder stored in the view's tag.
        if (rowView == null) {
            LayoutInflater layoutInflater = activity.getLayoutInflater();
            rowView = layoutInflater.inflate(R.layout.timerlistitem, null);
            timerCache = new TimerCache(rowView);
            rowView.setTag(timerCache);

        } else {
            timerCache = (TimerCache) rowView.getTag();
        }
        Map commonMap = (Map) getItem(position);
        this.commonMap = commonMap;

        TextView onTime = timerCache.getOnTime();
        TextView close_realtime = timerCache.getClose_realtime();
        TextView open_realtime = timerCache.getOpen_realtime();
        TextView offTime = timerCache.getOffTime();
        timerCache.getOpenText();
        timerCache.getCloseText();
        TextView repart_data = timerCache.getRepeat_date();
        TextView timerid = timerCache.getTimerid();
        TextView openen = timerCache.getOpenen();
        TextView closeen = timerCache.getCloseen();
        timerCache.getTimer_img();
				/* 添加开关 */
        SwitchButton state = timerCache.getTimeset_en();

        // Parsed from the string form of the value, so a missing "id" becomes "null" and throws
        // NumberFormatException. It is final so the switch listener can capture it.
        final Integer idint = Integer.parseInt(commonMap.get("id") + "");
        // Id 0 gets its own background and other ids alternate. Id 4 gives 4 % 2 = 0, so light; id
        // 3 gives 1, so dark. A negative odd id gives -1, so light.
        if (idint == 0) {
            rowView.setBackgroundResource(R.drawable.timer_bg_first);
        } else {
            if ((idint % 2) != 1) {
                rowView.setBackgroundResource(R.drawable.timer_bg_light);

            } else {
                rowView.setBackgroundResource(R.drawable.timer_bg_dark);
            }

        }
        // A missing key reaches TimerUtil.getTime as the text "null".
        close_realtime.setText(TimerUtil.getTime(commonMap.get("close_realtime")+""));
        open_realtime.setText(TimerUtil.getTime(commonMap.get("open_realtime")+""));
        onTime.setText(TimerUtil.getTime(commonMap.get("OnTime")+""));
        offTime.setText(TimerUtil.getTime(commonMap.get("offTime") + ""));

        timerid.setText(commonMap.get("timerid") + "");
        openen.setText(commonMap.get("itemInfo_opentime_en") + "");
        closeen.setText(commonMap.get("itemInfo_closetime_en") + "");
        repart_data.setText(TimerUtil.getRepart(commonMap.get("repart_data") + ""));

        // Recycled rows get a fresh listener on each bind, so it always captures this row's map,
        // id, switch and enable-flag views.
        state.setOnChangedListener(new SwitchButton.OnChangedListener() {

            @Override
            public void OnChanged(SwitchButton wiperSwitch, boolean checkState) {
                isSwitchClick = true;
                index = idint;
                // Reads the switch's own checked state instead of checkState. This throws
                // ArrayIndexOutOfBoundsException if idint is not below isOpen.length.
                isOpen[idint] = state.getChecked();
                // One dialog is shared by all rows, and its listeners and settings are reapplied
                // on every toggle. Being non-cancelable, it keeps a second toggle from overwriting
                // cmd and index before the reply arrives.
                if (myDialog == null) {
                    myDialog = new SuperProgressDialog(context);
                }
                myDialog.setTimeOut(8000L, new SuperProgressDialog.OnTimeOutListener() {
                    @Override
                    public void onTimeOut(SuperProgressDialog dialog) {
                        Toast.makeText(context,
                                context.getResources().getString(R.string.timeout),
                                Toast.LENGTH_LONG).show();
                    }
                });
                myDialog.setOnCancelListener(new DialogInterface.OnCancelListener() {
                    @Override
                    public void onCancel(DialogInterface dialog) {
                    }
                });
                myDialog.setCanceledOnTouchOutside(false);
                myDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
                myDialog.setTitle("请稍等");
                myDialog.setMessage("保存中...");
                myDialog.setMax(100);
                myDialog.setIndeterminate(true);
                myDialog.setCancelable(false);
                myDialog.show();

                // First form of the command, addressed with the device mac. The first and third
                // routes send it.
                cmd = getCmd(
                                commonMap.get("open_realtime") + "",
                                commonMap.get("close_realtime") + "",
                                commonMap.get("timerid") + "",
                                commonMap.get("repart_data") + "",
                                isOpen[idint],
                                openen.getText() + "",
                                closeen.getText() + "", mac);

                String confirmBeforeCmd = "wan_phone%" + mac + "%" + pwd
                        + "%confirm#";
                String confirmAfterCmd = "%timer";

                Smart1Thread st;
                Smart1Thread sht;
                // Chooses the route. If checkMac returns 1, it uses a thread with confirm strings;
                // otherwise it uses XMPP when the network is up, or a thread to deviceIp when it
                // is not.
                if (DataUtil.checkMac(mac) == 1) {
                    st = new Smart1Thread(cmd, confirmBeforeCmd,
                            confirmAfterCmd, handler, 0x00b156, isDirect, context);
                    st.start();
                } else {
                    if (NetUtil.isNetConnect()) {
                        //发送删除的消息到云unit平台
                        context.deleteTimer(commonMap.get("open_realtime") + "",
                                commonMap.get("close_realtime") + "",
                                commonMap.get("timerid") +
                                        "",
                                commonMap.get("repart_data") +
                                        "", isOpen[idint],
                                openen.getText() + "",
                                closeen.getText() + "", mac, myDialog);
                        // Normalises the phone MAC, e.g. "AA:BB:CC" becomes "aa-bb-cc", before it
                        // replaces the device mac in the command.
                        String phoneMac = NetUtil.getMacAddress(context);
                        phoneMac = phoneMac.replaceAll(":", "-").toLowerCase();

                        cmd = getCmd(commonMap.get("open_realtime") + "",
                                        commonMap.get("close_realtime") + "",
                                        commonMap.get("timerid") + "",
                                        commonMap.get("repart_data") + "",
                                        isOpen[idint], openen.getText()
                                                + "", closeen.getText() + "",
                                        phoneMac);

                        String userJID = mac + "@kankun-smartplug.com";
                        ChatManager cm = XMPPUtil
                                .getConnection()
                                .getChatManager();
                        // Runs for each incoming chat message. It decodes the body and forwards it
                        // to the handler as arg1 111 only if it contains "tack", which dismisses
                        // the dialog.
                        MessageListener d = new MessageListener() {
                            @Override
                            public void processMessage(Chat chatSession,
                                                       org.jivesoftware.smack.packet.Message msg) {
                                String msgBody = msg.getBody();
                                if (msgBody != null) {
                                    msgBody = EncryptUtil.decode(msgBody);
                                    if (msgBody.contains("tack")) {
                                        android.os.Message message2 = android.os.Message.obtain();
                                        message2.arg1 = 111;
                                        message2.obj = msgBody;
                                        handler.sendMessage(message2);
                                    }
                                }
                            }
                        };
                        // A new Chat and listener are created on every toggle.
                        Chat chat = cm.createChat(userJID, d);
                        // String.replace changes every "set" in the command, e.g. "...#set%timer"
                        // becomes "...#set#relay%timer". Any "set" inside the time or repeat
                        // fields would change too.
                        String message = EncryptUtil.encode(cmd.replace("set", "set#relay"));
                        try {
                            // If sending fails, the stack trace is printed, the dialog is
                            // dismissed and an error toast is shown.
                            chat.sendMessage(message);
                        } catch (XMPPException e) {
                            e.printStackTrace();
                            myDialog.dismiss();
                            Toast.makeText(context, "保存失败",
                                    Toast.LENGTH_LONG).show();
                        }
                    } else {
                        // Sends the device-mac command from the first getCmd call, with the relay
                        // change and empty confirm strings, to deviceIp.
                        sht = new Smart1Thread(
                                cmd.replace("set", "set#relay"), "", "",
                                handler, 0x00b156, isDirect, context, deviceIp);
                        sht.start();
                    }
                }


            }
        });
        // Row id 111 skips this step; every other row's switch is set from isOpen, so recycled
        // views show the right state.
        if (idint != 111) {
            if (isOpen[idint]) {
                state.setChecked(true);
            } else {
                state.setChecked(false);
            }
        }

        return rowView;
    }

    /**
     * Left empty; each row's switch uses its own anonymous listener from getView.
     */
    @Override
    public void OnChanged(SwitchButton wiperSwitch, boolean checkState) {

    }

    /**
     * Created lazily on the first toggle and reused after that.
     */
    private SuperProgressDialog myDialog;

    /**
     * Example: timerid "2", open true, times "t1"/"t2", flags "y"/"n", repart "r", mac "m", pwd
     * "p" gives "wan_phone%m%p%alarm#2#y#t1#y#t2#n#r#set%timer". The mac parameter shadows the
     * field; pwd comes from the field.
     */
    private String getCmd(String open_time, String close_time, String timerid,
                          String repart, boolean open, String open_time_en, String close_time_en, String mac) {
        String cmd = "alarm#" + timerid + '#'
                + (open ? 'y' : 'n') + '#' + open_time + '#' + open_time_en
                + '#' + close_time + '#' + close_time_en + '#' + repart + '#';
        cmd = "wan_phone%" + mac + "%" + pwd
                + "%" + cmd + "set%timer";

        return cmd;
    }

    /**
     * Returning false lets the Handler's own handleMessage run as well. 111 stores cmd for the
     * last toggled row; 112 shows the timeout toast. Both close the dialog.
     */
    @Override
    public boolean handleMessage(android.os.Message msg) {
        switch (msg.arg1) {
            case 111:
                if (myDialog != null) {
                    myDialog.dismiss();
                }
                // Stores the command most recently built, at the id of the row toggled last.
                DeviceDetailActivity.timeList[index] = cmd;
                break;
            case 112:
                if (myDialog != null) {
                    myDialog.dismiss();
                }
                Toast.makeText(context,
                        context.getResources().getString(R.string.timeout),
                        Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
        return false;
    }
}
