/*
 * Shows the About screen: a version label, a web link, a dial shortcut, and a chooser that sends
 * relay commands to a device. The chooser lists the stored device MACs plus one extra last entry;
 * picking that entry opens otherMac, where the MAC is fixed and the password is typed. Both
 * dialogs build a "%"-joined command and a JID and pass them, with minaHandler, to a new
 * Smart2Thread. Incoming messages arrive through doReceive or the MinaListener callback
 * receiveMsg, are filtered by substring, and are posted to handler so handleMessage shows a Toast.
 * The state field is shared by both dialogs and flips on every openfire press.
 */
package com.brilavel.smartknorns.fragment;

import android.app.AlertDialog;
import android.app.Dialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.EditText;
import android.widget.ImageButton;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilavel.smartknorns.base.BaseFragment;
import com.brilavel.smartknorns.commonutil.ChoiceOnClickListener;
import com.brilavel.smartknorns.commonutil.ConfigUtil;
import com.brilavel.smartknorns.commonutil.DataUtil;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.Smart2Thread;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.tianmeng.smartplugcronus.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Locale;

import org.apache.mina.core.session.IoSession;

public class AboutFragMent extends BaseFragment implements MinaListener,
        MinaResponseTimeOutListener, Handler.Callback {
    private View parent;
    private TextView now_a;
    private TextView worn_text;
    private RelativeLayout shadowlayer;
    /**
     * Counts taps on the version label; it is reset to 0 when it reaches 18, and again whenever
     * otherMac opens its dialog.
     */
    private int i = 0;
    private MinaHandler minaHandler;
    private Handler handler;
    /**
     * Relay state sent on the openfire path, shared by the main chooser and otherMac; it is
     * flipped before each send, so starting from "open" the first command carries "close".
     */
    private String state;

    public AboutFragMent() {
    }

    /**
     * Overlay visibility toggles; the overlay also hides itself when tapped.
     */
    public void showShadePopWindow() {
        shadowlayer.setVisibility(View.VISIBLE);
    }

    public void hideShadePopWindow() {
        shadowlayer.setVisibility(View.GONE);
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
    }

    /**
     * Chooser entries: device MACs followed by one extra last entry; rebuilt on each onCreateView
     * and stripped of nulls when the chooser opens.
     */
    private String[] macs;

    @Override
    public View onCreateView(LayoutInflater inflater, ViewGroup container,
                             Bundle savedInstanceState) {
        super.onCreateView(inflater, container, savedInstanceState);
        // Registers this fragment in both roles, as MinaListener and as
        // MinaResponseTimeOutListener; this same instance is handed to every Smart2Thread started
        // here.
        minaHandler = new MinaHandler(this, this);
        // Created on the thread running onCreateView with this fragment as its Callback, so
        // messages posted from the receive callbacks reach handleMessage on that thread's looper.
        handler = new Handler(this);
        parent = inflater.inflate(R.layout.about, container, false);
        shadowlayer = (RelativeLayout) parent.findViewById(R.id.shadowlayer);
        shadowlayer.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                v.setVisibility(View.GONE);
            }
        });
        TextView about_ver = (TextView) parent.findViewById(R.id.about_ver);
        now_a = (TextView) parent.findViewById(R.id.now_a);
        worn_text = (TextView) parent.findViewById(R.id.worn_text);
        about_ver.setText("版本" + ConfigUtil.getVerName(getActivity().getBaseContext()));
        List<DeviceModel> devices = DeviceDao.getAllDevice(getActivity());
        // Sized one past the device count so the extra entry lands in the last slot; with 2
        // devices the array has length 3, indexes 0 and 1 hold MACs and index 2 holds the extra
        // entry.
        macs = new String[devices.size() + 1];
        for (int i = 0; i < devices.size(); i++) {
            macs[i] = devices.get(i).getMac();
        }
        macs[devices.size()] = "其他";
        // The phone's own MAC with colons turned into dashes and lower-cased in the default
        // locale; it is the second command field on the openfire path and is passed to every
        // Smart2Thread.
        final String phoneMac = NetUtil.getMacAddress(getActivity())
                .replaceAll(":", "-").toLowerCase(Locale.getDefault());
        state = "open";
        // Hidden debug dialog, opened after 18 taps on the version label
        about_ver.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                i++;
                // Only the 18th tap opens the chooser, and the counter goes back to 0, so another
                // 18 taps are needed to open it again.
                if (i == 18) {
                    i = 0;
                    final ChoiceOnClickListener chooseListener = new ChoiceOnClickListener();
                    List<String> strs = new ArrayList<String>();
                    // This loop's local i shadows the tap counter field, so the counter is not
                    // touched here; null MACs from the device list are dropped.
                    for(int i=0;i<macs.length;i++){
                        if(macs[i]!=null){
                            strs.add(macs[i]);
                        }
                    }
                    // macs is replaced by the compacted array, so the indexes from chooseListener
                    // match the list shown; on later openings it is already compacted.
                    macs =strs.toArray(new String[strs.size()]);
                    AlertDialog.Builder builder = new AlertDialog.Builder(
                            getActivity());
                    builder.setTitle("请选择mac");
                    // Index 0 is checked at start, and chooseListener records the selected index
                    // that both buttons read.
                    builder.setSingleChoiceItems(macs, 0, chooseListener);
                    builder.setPositiveButton("openfire",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    // Choosing the extra last entry diverts to otherMac instead of
                                    // sending anything.
                                    if ("其他".equals(macs[chooseListener
                                            .getWhich()])) {
                                        otherMac(phoneMac);
                                    } else {
                                        if ("open".equals(state)) {
                                            state = "close";
                                        } else {
                                            state = "open";
                                        }
                                        // Fields joined by "%": command name, phone MAC, the
                                        // password DataUtil stores for the chosen MAC, the new
                                        // state, and "relay".
                                        String cmd = "wan_phone"
                                                + "%"
                                                + phoneMac
                                                + "%"
                                                + DataUtil.getDevicePWD(
                                                getActivity(),
                                                macs[chooseListener
                                                        .getWhich()])
                                                + "%" + state + "%relay";
                                        // The JID is the chosen MAC followed by a fixed domain
                                        // suffix.
                                        String userJID = macs[chooseListener
                                                .getWhich()]
                                                + "@xmpp.example";
                                        // Apart from cmd and JID, the only difference from the
                                        // mina path is the empty string passed here where that
                                        // path passes "timetask".
                                        Smart2Thread st2 = new Smart2Thread(
                                                cmd, userJID, getActivity(),
                                                phoneMac, null, null, "",
                                                minaHandler);
                                        st2.start();
                                    }
                                }
                            });
                    builder.setNeutralButton("mina",
                            new DialogInterface.OnClickListener() {

                                @Override
                                public void onClick(DialogInterface dialog,
                                                    int which) {
                                    if ("其他".equals(macs[chooseListener
                                            .getWhich()])) {
                                        otherMac(phoneMac);
                                    } else {
                                        // Unlike the openfire path, the second field is the device
                                        // MAC, state is not toggled, the tail is the fixed
                                        // "check#relay%timer", and the JID suffix differs.
                                        String cmd = "wan_phone"
                                                + "%"
                                                + macs[chooseListener
                                                .getWhich()]
                                                + "%"
                                                + DataUtil.getDevicePWD(
                                                getActivity(),
                                                macs[chooseListener
                                                        .getWhich()])
                                                + "%"
                                                + "check#relay%timer";
                                        String userJID = macs[chooseListener
                                                .getWhich()]
                                                + "@task.xmpp.example";
                                        Smart2Thread s2t = new Smart2Thread(
                                                cmd, userJID, getActivity(),
                                                phoneMac, null, null,
                                                "timetask", minaHandler);

                                        s2t.start();
                                    }
                                }
                            });
                    // The negative button has no listener, so it only closes the dialog.
                    builder.setNegativeButton("否", null);
                    Dialog dialog = builder.create();
                    dialog.show();
                }
            }
        });
        ImageButton button = (ImageButton) parent.findViewById(R.id.about_back);
        now_a.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // Opens a fixed web page through DataUtil.openWeb.
                DataUtil.openWeb(getActivity(),
                        "http://www.vendor.example");
            }
        });
        worn_text.setOnClickListener(new View.OnClickListener() {

            @Override
            public void onClick(View v) {
                // ACTION_DIAL only fills in the dialer with the number; the user still places the
                // call, so no call permission is needed.
                Intent intent = new Intent(Intent.ACTION_DIAL);
                intent.setData(Uri.parse("tel:5550100000"));
                startActivity(intent);
            }
        });

        return parent;
    }

    private void otherMac(final String phoneMac) {
        // The MAC field is prefilled and disabled, so the target MAC is fixed; the second field's
        // text goes into the command slot that holds the stored password on the main chooser.
        final EditText et = new EditText(getActivity());
        et.setText("00-00-5e-00-53-01");
        et.setEnabled(false);
        final EditText et2 = new EditText(getActivity());
        AlertDialog.Builder builder = new AlertDialog.Builder(getActivity());
        builder.setTitle("请输入小Kmac");
        builder.setIcon(R.drawable.ic_launcher);
        LinearLayout layout = new LinearLayout(getActivity());
        layout.setOrientation(LinearLayout.VERTICAL);
        layout.addView(et);
        layout.addView(et2);
        builder.setView(layout);
        builder.setPositiveButton("openfire",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Flips the same state field as the main chooser, so both dialogs advance
                        // one shared open/close sequence.
                        if ("open".equals(state)) {
                            state = "close";
                        } else {
                            state = "open";
                        }
                        // Same layout as the main openfire command, with the typed text in place
                        // of the stored password; the JID uses the fixed MAC from the first field.
                        String cmd = "wan_phone" + "%"
                                + phoneMac + "%" + et2.getText() + "%" + state
                                + "%relay";
                        String userJID = et.getText()
                                + "@xmpp.example";
                        Smart2Thread st2 = new Smart2Thread(cmd, userJID,
                                getActivity(), phoneMac, null, null, "",
                                minaHandler);
                        st2.start();
                    }
                });
        builder.setNeutralButton("mina",
                new DialogInterface.OnClickListener() {

                    @Override
                    public void onClick(DialogInterface dialog, int which) {
                        // Here the fixed MAC, not the phone MAC, is the second field, matching the
                        // main mina command.
                        String cmd = "wan_phone" + "%"
                                + et.getText() + "%" + et2.getText()
                                + "%check#relay%timer";
                        String userJID = et.getText()
                                + "@task.xmpp.example";
                        Smart2Thread s2t = new Smart2Thread(cmd, userJID,
                                getActivity(), phoneMac, null, null,
                                "timetask", minaHandler);

                        s2t.start();

                    }
                });
        builder.setNegativeButton("否", null);
        builder.show();
        // Resets the tap counter; it was already reset on the 18th tap before this dialog could
        // open.
        i = 0;
    }

    @Override
    public void doReceive(Intent intent) {
        // Only intents whose "msgBody" extra contains "rack" are forwarded, as what 1; a missing
        // extra is ignored.
        String bsgMsg = intent.getStringExtra("msgBody");
        if (bsgMsg != null) {
            if (bsgMsg.contains("rack")) {
                Message msg = Message.obtain();
                msg.what = 1;
                msg.obj = bsgMsg;
                handler.sendMessage(msg);
            }
        }
    }

    @Override
    public void showSwitch(DeviceModel dm) {
    }

    @Override
    public void doWhenTimeOut(IoSession session) {
        // Reports a timeout as a long Toast; no other state is changed.
        Toast.makeText(getActivity(), "失败:超时", Toast.LENGTH_LONG).show();
    }

    @Override
    public void receiveMsg(Object message) {
        // Concatenation turns a null message into "null" instead of throwing; only messages
        // containing "tack" are forwarded, as what 2.
        String bsgMsg = message + "";
        if (bsgMsg.contains("tack")) {
            Message msg = Message.obtain();
            msg.what = 2;
            msg.obj = bsgMsg;
            handler.sendMessage(msg);
        }
    }

    @Override
    public boolean handleMessage(Message msg) {
        // This runs for every message before the switch. It takes the fourth "%"-separated field
        // when present, else "". For example, "a%b%c%d" gives "d".
        String[] parts = (msg.obj + "").split("%");
        String resutl = parts.length > 3 ? parts[3] : "";
        switch (msg.what) {
            // What 1 comes from doReceive and shows the fourth field after the success text; what
            // 2 comes from receiveMsg and shows the success text alone.
            case 1:
                Toast.makeText(getActivity(), "成功" + resutl, Toast.LENGTH_LONG)
                        .show();
                break;
            case 2:
                Toast.makeText(getActivity(), "成功", Toast.LENGTH_LONG).show();
                break;
            default:
                break;
        }
        // Returning false lets Handler.handleMessage run after this callback; the base Handler's
        // version does nothing.
        return false;
    }
}
