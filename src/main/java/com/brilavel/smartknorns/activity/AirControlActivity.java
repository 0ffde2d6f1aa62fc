/*
 * Drives an on-screen air-conditioner remote. Button taps change an in-memory state of power,
 * mode, fan level and temperature, redraw the icons to match, encode that state as a four-letter
 * command and send it through XMPPUtil to the device whose MAC the stored RemoteControlModel
 * names. The remote's record is read in onCreate and carries two things: the last settings as
 * history ("on,mode,fan,temp") and a comma-separated list of supported command prefixes as status,
 * which RequestIfrared fetches over HTTP when it is absent. When that list has more than three
 * entries, setStatus steps mode, fan and temperature only to values isExistCmd finds in it;
 * otherwise fixed cycles are used. Most changes are written back through saveHistory, and
 * switching off only clears the record's on flag.
 */
package com.brilavel.smartknorns.activity;

import android.annotation.SuppressLint;
import android.app.Service;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.drawable.BitmapDrawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.os.Vibrator;
import android.support.v4.view.MenuItemCompat;
import android.util.AttributeSet;
import android.util.DisplayMetrics;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.View.OnClickListener;
import android.view.View.OnTouchListener;
import android.view.WindowManager;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.PopupWindow;
import android.widget.TextView;
import android.widget.Toast;

import com.brilavel.smartknorns.base.RootActivity;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.XMPPUtil;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.commonutil.mina.MinaListener;
import com.brilavel.smartknorns.commonutil.mina.MinaResponseTimeOutListener;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.dao.ShortcutDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.RemoteControlModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;
import com.umeng.analytics.MobclickAgent;

import java.io.BufferedReader;
import java.io.InputStreamReader;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Iterator;
import java.util.List;

import net.tsz.afinal.FinalDb;

import org.apache.mina.core.session.IoSession;

/**
 * minaHandler is built with this activity as both listeners, so send timeouts come back to
 * doWhenTimeOut.
 */
@SuppressLint("DefaultLocale") public class AirControlActivity extends RootActivity implements MinaListener, MinaResponseTimeOutListener {

    /**
     * Mode icons; each set*Model method turns one of them on and the rest off.
     */
    ImageView cold, hot, are, ventilate, autoModel;
    /**
     * Fan bars, drawn only by updateWind, closeAirControl and openAirControl.
     */
    ImageView oneLevel, twoLevel, threeLevel, autoLevel;
    ImageView du;
    TextView moduleStatus;
    TextView tempCount;
    ImageButton openButton, functionButton, addButton, reduceButton, windButton;
    /**
     * Power state as the screen sees it; every button except openButton does nothing while false,
     * and getSendString takes its first letter from it.
     */
    boolean ifOpen = false;
    private TextView scene_control_menu_edit;
    private TextView scene_control_menu_info;
    /**
     * Rename/delete popup shared by the common header, the alternative header and the options
     * menu.
     */
    PopupWindow pop;
    private FinalDb db;
    /**
     * Loaded once in onCreate and kept; every update is saved with db.update on this same object,
     * from both the UI thread and RequestIfrared's thread.
     */
    private RemoteControlModel remoteModel;
    private MinaHandler minaHandler;
    private int airId;
    /**
     * Reset to 0 when switched off; getModelChar maps 5 to 'a' and 1–4 to 'b'–'e'.
     */
    private int model = 0; // 1 cold 2 hot 3 are 4 ventilate 5 auto
    /**
     * Level 4 is drawn by the auto icon alone and encoded as 'a'.
     */
    private int windLevel = 0; // 1-4
    /**
     * Kept within 17..30; 17 is displayed as the 自动 label and encoded as 'a'.
     */
    private int temp = 25; // 25 point
    /**
     * Prefixes split from the record's status string. volatile because RequestIfrared replaces the
     * reference from a background thread while the UI thread reads it; it is only ever replaced,
     * never added to, since Arrays.asList lists are fixed-size.
     */
    private volatile List<String> cmdList = new ArrayList<String>();
    /**
     * MAC of the relaying device, used both to look up its DeviceModel (for the password) and as
     * the user part of the XMPP recipient.
     */
    String mac = "";

    private ImageButton scene_control_menu;

    /**
     * pop is assigned later in onCreate; the right button's listener reads it only when tapped,
     * and by then it exists.
     */
    @Override
    public void initCommonHeader(String title) {

        super.initCommonHeader(title);
        commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
        commonheaderleftbtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                finish();
            }
        });


        commonheaderrightbtn.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View v) {
                if (pop.isShowing()) {
                    pop.dismiss();
                } else {
                    // x is the screen width minus half the menu width, because the cast binds
                    // before the division: with 1080 px and a 300 px menu, x = 1080 - 150 = 930.
                    // Both offsets are relative to scene_control_menu.
                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);
                    int screenWidth = dm.widthPixels;
                    int x = screenWidth - (int) getResources().getDimension(R.dimen.scene_control_submenu_width) / 2;
                    int y = (int) getResources().getDimension(R.dimen.scene_control_submenu_y);
                    pop.showAsDropDown(scene_control_menu, x, y);
                }
            }
        });
    }

    /**
     * Order matters here. The record and its command list are loaded before the views.
     * closeAirControl then resets every icon before initEvent and the history restore, so the
     * restore draws over a known off state.
     */
    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);

        // minaHandler is handed to every send as its reply and timeout route.
        minaHandler = new MinaHandler(this, this);

        // controlId arrives as a string extra; a missing or non-numeric value makes parseInt throw
        // here.
        airId = Integer.parseInt(getIntent().getStringExtra("controlId"));
        db = FinalDb.create(this);
        remoteModel = db.findById(airId, RemoteControlModel.class);
        // An empty status means no list is stored, and "open" is treated the same. Either case
        // starts RequestIfrared; cmdList stays empty until it finishes, so the buttons use the
        // fixed cycles meanwhile.
        if (remoteModel.getStatus().equals("") || remoteModel.getStatus().equals("open")) {
            new Thread(new RequestIfrared()).start();
        } else {
            // The stored list is reused as is; a status of x,y,z gives three entries, which is
            // still too few for the setStatus path, since that needs more than three.
            String[] status = remoteModel.getStatus().split(",");
            cmdList = Arrays.asList(status);
        }
        mac = remoteModel.getMac();
        setContentView(R.layout.air_control);
        initCommonHeader(remoteModel.getName());

        moduleStatus = (TextView) findViewById(R.id.moduleStatus);
        tempCount = (TextView) findViewById(R.id.tempCount);
        du = (ImageView) findViewById(R.id.du);
        cold = (ImageView) findViewById(R.id.coldModule);
        hot = (ImageView) findViewById(R.id.hotModule);
        are = (ImageView) findViewById(R.id.arefactionModule);
        ventilate = (ImageView) findViewById(R.id.ventilateModule);
        autoModel = (ImageView) findViewById(R.id.autoModule);
        oneLevel = (ImageView) findViewById(R.id.oneLevel);
        twoLevel = (ImageView) findViewById(R.id.twoLevel);
        threeLevel = (ImageView) findViewById(R.id.threeLevel);
        autoLevel = (ImageView) findViewById(R.id.autoLevel);
        openButton = (ImageButton) findViewById(R.id.openButton);
        functionButton = (ImageButton) findViewById(R.id.functionButton);
        addButton = (ImageButton) findViewById(R.id.addButton);
        reduceButton = (ImageButton) findViewById(R.id.reduceButton);
        windButton = (ImageButton) findViewById(R.id.windButton);

        scene_control_menu = (ImageButton) findViewById(R.id.scene_control_menu);
        // Popup content with two entries: rename and delete.
        View menuView = getLayoutInflater().inflate(R.layout.remote_control_menu, null);
        scene_control_menu_edit = (TextView) menuView.findViewById(R.id.scene_control_menu_edit);
        scene_control_menu_edit.setText(getResources().getString(R.string.ddinfo_menu_update));
        scene_control_menu_edit.setClickable(true);
        scene_control_menu_edit.setFocusable(true);

        scene_control_menu_info = (TextView) menuView.findViewById(R.id.scene_control_menu_update);
        scene_control_menu_info.setText(getResources().getString(R.string.deleteRemoteControl));
        scene_control_menu_info.setClickable(true);
        scene_control_menu_info.setFocusable(true);
        pop = new PopupWindow(menuView, WindowManager.LayoutParams.WRAP_CONTENT, WindowManager.LayoutParams.WRAP_CONTENT, true);
        // A background drawable is set so that touches outside the focusable popup can dismiss it.
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setOutsideTouchable(true);
        pop.setFocusable(true);
        scene_control_menu_edit.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (pop.isShowing()) {
                    pop.dismiss();
                }
                // Re-reads the record so the current name, not the one loaded at start, is passed
                // to the rename screen.
                RemoteControlModel control = db.findById(airId, RemoteControlModel.class);
                Bundle bundle = new Bundle();
                bundle.putInt("id", airId);
                bundle.putString("title", control.getName());
                bundle.putString("name", control.getName());
                bundle.putString("type", "remoteControl");
                Intent intent = new Intent();
                intent.setClass(AirControlActivity.this, UpdateTitleActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });
        scene_control_menu_info.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                // Deletes the remote record and its shortcuts, then closes; nothing is sent to the
                // device.
                db.deleteById(RemoteControlModel.class, airId);
                ShortcutDao.deleteShortcutByControlId(AirControlActivity.this, airId);
                finish();
            }
        });

        closeAirControl();
        initEvent();

        // Restores the last settings only when the record's model field is 1 (openButton sets it
        // to 1 on switch-on and 0 on switch-off) and the history's first field is "1". For
        // example, history "1,2,3,24" restores hot mode, fan 3 and 24 degrees. Nothing is sent
        // here; only the screen is redrawn.
        if (remoteModel != null && remoteModel.getModel() == 1) {
            String[] air = remoteModel.getHistory().split(",");
            if (air.length > 3 && air[0].equals("1")) {
                ifOpen = true;
                moduleStatus.setVisibility(View.VISIBLE);
                model = Integer.parseInt(air[1]);
                windLevel = Integer.parseInt(air[2]);
                temp = Integer.parseInt(air[3]);
                // 17 is shown as the text 自动 at a smaller size instead of a number.
                if (temp == 17) {
                    tempCount.setText("自动");
                    tempCount.setTextSize(60);
                } else {
                    tempCount.setText(temp + "");
                    tempCount.setTextSize(100);
                }
                // Each set*Model call already redraws the fan bars from the fields just parsed.
                if (model == 1) {
                    setColdModel();
                }
                if (model == 2) {
                    setHotModel();
                }
                if (model == 3) {
                    setAreModel();
                }
                if (model == 4) {
                    setVentilateModel();
                }
                if (model == 5) {
                    setAudoModel();
                }

                updateWind(model, windLevel);
            }
        }

    }

    @Override
    public View onCreateView(View parent, String name, Context context, AttributeSet attrs) {
        return super.onCreateView(parent, name, context, attrs);
    }

    /**
     * Draws the off state: hides the mode label, shows "00" and sets every mode and fan icon to
     * its off image. It changes no fields, so callers reset model, windLevel and temp themselves.
     */
    public void closeAirControl() {
        moduleStatus.setVisibility(View.INVISIBLE);
        tempCount.setText("00");
        tempCount.setTextColor(getResources().getColor(R.color.air_s0));
        du.setBackgroundResource(R.drawable.air_du_0);
        cold.setBackgroundResource(R.drawable.air_cold_off);
        hot.setBackgroundResource(R.drawable.air_hot_off);
        are.setBackgroundResource(R.drawable.air_are_off);
        ventilate.setBackgroundResource(R.drawable.air_ventilate_off);
        autoModel.setBackgroundResource(R.drawable.air_auto_off);
        oneLevel.setBackgroundResource(R.drawable.air_wind1_0);
        twoLevel.setBackgroundResource(R.drawable.air_wind2_0);
        threeLevel.setBackgroundResource(R.drawable.air_wind3_0);
        autoLevel.setBackgroundResource(R.drawable.air_windauto_0);
    }

    /**
     * Draws the defaults used when no settings were saved: cold mode, 25, and fan bars 1–3 lit. It
     * only changes views; openButton then sets model and windLevel to match.
     */
    public void openAirControl() {
        moduleStatus.setVisibility(View.VISIBLE);
        moduleStatus.setText(getResources().getString(R.string.coldModelText));
        moduleStatus.setTextColor(getResources().getColor(R.color.air_s1));
        tempCount.setText("25");
        tempCount.setTextColor(getResources().getColor(R.color.air_s1));
        du.setBackgroundResource(R.drawable.air_du_1);
        cold.setBackgroundResource(R.drawable.air_cold_on);
        hot.setBackgroundResource(R.drawable.air_hot_off);
        are.setBackgroundResource(R.drawable.air_are_off);
        ventilate.setBackgroundResource(R.drawable.air_ventilate_off);
        autoModel.setBackgroundResource(R.drawable.air_auto_off);
        oneLevel.setBackgroundResource(R.drawable.air_wind1_1);
        twoLevel.setBackgroundResource(R.drawable.air_wind2_1);
        threeLevel.setBackgroundResource(R.drawable.air_wind3_1);
        autoLevel.setBackgroundResource(R.drawable.air_windauto_0);

    }

    /**
     * Wires the five buttons. Each handler vibrates for 50 ms when the boolean "x" in preferences
     * "x" is true, and all but openButton do nothing while ifOpen is false.
     */
    public void initEvent() {
        openButton.setOnClickListener(new OnClickListener() {
            @Override
            public void onClick(View arg0) {
                SharedPreferences sp = getSharedPreferences("x",MODE_PRIVATE);
                boolean b=sp.getBoolean("x", false);
                if (b) {
                    Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                    vibrator.vibrate(50);
                }

                // Switching off resets the fields to their defaults, sends the off command and
                // stores 0 in the record's model field. History is not rewritten, so it still
                // begins with "1" and the next switch-on restores the settings from before.
                if (ifOpen) {
                    closeAirControl();
                    model = 0;
                    windLevel = 0;
                    temp = 25;
                    ifOpen = false;

                    sendOpenClose(false);
                    // 重置状态
                    remoteModel.setModel(0);
                    db.update(remoteModel);
                } else {
                    // The record is marked on before anything is sent, so a later onCreate
                    // restores the screen.
                    remoteModel.setModel(1);
                    db.update(remoteModel);
                    // Four or more fields mean settings were saved earlier; they are redrawn and
                    // sent as a full command. With fewer fields, the default cold screen is drawn
                    // and the fixed open command is sent instead.
                    String[] air = remoteModel.getHistory().split(",");
                    if (air.length > 3) {
                        if (air[0].equals("1")) {
                            ifOpen = true;
                            moduleStatus.setVisibility(View.VISIBLE);
                            model = Integer.parseInt(air[1]);
                            windLevel = Integer.parseInt(air[2]);
                            temp = Integer.parseInt(air[3]);
                            if (temp == 17) {
                                tempCount.setText("自动");
                                tempCount.setTextSize(60);
                            } else {
                                tempCount.setText(temp + "");
                                tempCount.setTextSize(100);
                            }
                            if (model == 1) {
                                setColdModel();
                            }
                            if (model == 2) {
                                setHotModel();
                            }
                            if (model == 3) {
                                setAreModel();
                            }
                            if (model == 4) {
                                setVentilateModel();
                            }
                            if (model == 5) {
                                setAudoModel();
                            }
                            updateWind(model, windLevel);
                            sendInfraredData();
                        }
                    } else {
                        // No saved settings: model 1 and fan 3 match what openAirControl draws,
                        // and temp keeps its current value, 25 unless changed.
                        openAirControl();
                        model = 1;
                        windLevel = 3;

                        sendOpenClose(true);
                    }
                    // Set in both branches and then saved, so the history now starts with "1".
                    ifOpen = true;
                    saveHistory();
                }


            }
        });

        // With a command list, setStatus(1, 1) moves to the next supported mode and adjusts fan
        // and temperature to a supported combination, then the screen is redrawn from the
        // resulting fields. Without a list, modes cycle 5, 1, 2, 3, 4, 5; any other value, such as
        // 0, matches no branch and nothing is sent.
        functionButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (ifOpen) {
                    SharedPreferences sp = getSharedPreferences("x",MODE_PRIVATE);
                    boolean b=sp.getBoolean("x", false);
                    if (b) {
                        Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                        vibrator.vibrate(50);
                    }
                    if (cmdList.size() > 3) {
                        setStatus(1, 1);
                        if (model == 1) {
                            setColdModel();
                        } else if (model == 2) {
                            setHotModel();
                        } else if (model == 3) {
                            setAreModel();
                        } else if (model == 4) {
                            setVentilateModel();
                        } else {
                            setAudoModel();
                        }
                        // Redrawn because setStatus may have changed the temperature too.
                        if (temp == 17) {
                            tempCount.setText("自动");
                            tempCount.setTextSize(60);
                        } else {
                            tempCount.setText(temp + "");
                            tempCount.setTextSize(100);
                        }
                        sendInfraredData();
                        saveHistory();
                    } else {
                        if (model == 5) {
                            model = 1;
                            setColdModel();
                            sendInfraredData();
                            saveHistory();
                        } else if (model == 1) {
                            model = 2;
                            setHotModel();
                            sendInfraredData();
                            saveHistory();
                        } else if (model == 2) {
                            model = 3;
                            setAreModel();
                            sendInfraredData();
                            saveHistory();
                        } else if (model == 3) {
                            model = 4;
                            setVentilateModel();
                            sendInfraredData();
                            saveHistory();
                        } else if (model == 4) {
                            model = 5;
                            setAudoModel();
                            sendInfraredData();
                            saveHistory();
                        }

                    }
                }
            }
        });

        // With a command list and temp below 30, setStatus(3, 1) picks the next higher supported
        // temperature, wrapping from 30 to 17. At 30, or without a list, temp goes up by one and
        // is clamped, so 30 stays 30 and the same command is sent again.
        addButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (ifOpen) {
                    SharedPreferences sp = getSharedPreferences("x",MODE_PRIVATE);
                    boolean b=sp.getBoolean("x", false);
                    if (b) {
                        Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                        vibrator.vibrate(50);
                    }
                    if (cmdList.size() > 3 && temp != 30) {
                        setStatus(3, 1);
                    } else {
                        temp++;
                        if (temp > 30) {
                            temp = 30;
                        }
                    }

                    if (temp == 17) {
                        tempCount.setText("自动");
                        tempCount.setTextSize(60);
                    } else {
                        tempCount.setText(temp + "");
                        tempCount.setTextSize(100);
                    }
                    sendInfraredData();
                    saveHistory();
                }
            }
        });

        // Mirrors addButton: setStatus(3, 2) searches downward, wrapping from 17 to 30. At 17, or
        // without a list, temp drops by one but never below 17; for example, 18 becomes 17 and
        // then shows 自动.
        reduceButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (ifOpen) {
                    SharedPreferences sp = getSharedPreferences("x",MODE_PRIVATE);
                    boolean b=sp.getBoolean("x", false);
                    if (b) {
                        Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                        vibrator.vibrate(50);
                    }
                    if (cmdList.size() > 3 && temp != 17) {
                        setStatus(3, 2);
                    } else {
                        temp--;
                        if (temp < 17) {
                            temp = 17;
                        }
                    }

                    if (temp == 17) {
                        tempCount.setText("自动");
                        tempCount.setTextSize(60);
                    } else {
                        tempCount.setText(temp + "");
                        tempCount.setTextSize(100);
                    }
                    sendInfraredData();
                    saveHistory();
                }
            }
        });

        // With a list, setStatus(2, 1) picks the next supported fan level and then searches
        // temperature upward for one valid with it. Without a list, levels cycle 1, 2, 3, 4, 1.
        windButton.setOnClickListener(new OnClickListener() {

            @Override
            public void onClick(View arg0) {
                if (ifOpen) {
                    SharedPreferences sp = getSharedPreferences("x",MODE_PRIVATE);
                    boolean b=sp.getBoolean("x", false);
                    if (b) {
                        Vibrator vibrator = (Vibrator) getSystemService(Service.VIBRATOR_SERVICE);
                        vibrator.vibrate(50);
                    }
                    if (cmdList.size() > 3) {
                        setStatus(2, 1);
                    } else {
                        windLevel++;
                        if (windLevel > 4) {
                            windLevel = 1;
                        }
                    }

                    updateWind(model, windLevel);

                    if (temp == 17) {
                        tempCount.setText("自动");
                        tempCount.setTextSize(60);
                    } else {
                        tempCount.setText(temp + "");
                        tempCount.setTextSize(100);
                    }
                    sendInfraredData();
                    saveHistory();
                }
            }
        });

    }

    /**
     * Each set*Model method only redraws: the label text, the color of the label and number, the
     * indicator image and one lit mode icon, then the fan bars through updateWind. The caller must
     * set model first, because updateWind takes the bar color from it.
     */
    public void setColdModel() {
        moduleStatus.setText(getResources().getString(R.string.coldModelText));
        moduleStatus.setTextColor(getResources().getColor(R.color.air_s1));
        tempCount.setTextColor(getResources().getColor(R.color.air_s1));
        du.setBackgroundResource(R.drawable.air_du_1);
        cold.setBackgroundResource(R.drawable.air_cold_on);
        hot.setBackgroundResource(R.drawable.air_hot_off);
        are.setBackgroundResource(R.drawable.air_are_off);
        ventilate.setBackgroundResource(R.drawable.air_ventilate_off);
        autoModel.setBackgroundResource(R.drawable.air_auto_off);

        updateWind(model, windLevel);
    }

    /**
     * Hot uses the second color set for label, number and bars.
     */
    public void setHotModel() {
        moduleStatus.setText(getResources().getString(R.string.hotModelText));
        moduleStatus.setTextColor(getResources().getColor(R.color.air_s2));
        tempCount.setTextColor(getResources().getColor(R.color.air_s2));
        du.setBackgroundResource(R.drawable.air_du_2);
        cold.setBackgroundResource(R.drawable.air_cold_off);
        hot.setBackgroundResource(R.drawable.air_hot_on);
        are.setBackgroundResource(R.drawable.air_are_off);
        ventilate.setBackgroundResource(R.drawable.air_ventilate_off);
        autoModel.setBackgroundResource(R.drawable.air_auto_off);

        updateWind(model, windLevel);
    }

    /**
     * Shares the third color set with ventilate and auto; only the label and the lit icon differ.
     */
    public void setAreModel() {
        moduleStatus.setText(getResources().getString(R.string.areModelText));
        moduleStatus.setTextColor(getResources().getColor(R.color.air_s3));
        tempCount.setTextColor(getResources().getColor(R.color.air_s3));
        du.setBackgroundResource(R.drawable.air_du_3);
        cold.setBackgroundResource(R.drawable.air_cold_off);
        hot.setBackgroundResource(R.drawable.air_hot_off);
        are.setBackgroundResource(R.drawable.air_are_on);
        ventilate.setBackgroundResource(R.drawable.air_ventilate_off);
        autoModel.setBackgroundResource(R.drawable.air_auto_off);

        updateWind(model, windLevel);
    }

    /**
     * Same third color set as setAreModel, with only the ventilate icon lit.
     */
    public void setVentilateModel() {
        moduleStatus.setText(getResources().getString(R.string.ventilateText));
        moduleStatus.setTextColor(getResources().getColor(R.color.air_s3));
        tempCount.setTextColor(getResources().getColor(R.color.air_s3));
        du.setBackgroundResource(R.drawable.air_du_3);
        cold.setBackgroundResource(R.drawable.air_cold_off);
        hot.setBackgroundResource(R.drawable.air_hot_off);
        are.setBackgroundResource(R.drawable.air_are_off);
        ventilate.setBackgroundResource(R.drawable.air_ventilate_on);
        autoModel.setBackgroundResource(R.drawable.air_auto_off);

        updateWind(model, windLevel);
    }

    /**
     * Used for model 5 and, from functionButton with a command list, for any model outside 1–4.
     */
    public void setAudoModel() {
        moduleStatus.setText(getResources().getString(R.string.autoModelText));
        moduleStatus.setTextColor(getResources().getColor(R.color.air_s3));
        tempCount.setTextColor(getResources().getColor(R.color.air_s3));
        du.setBackgroundResource(R.drawable.air_du_3);
        cold.setBackgroundResource(R.drawable.air_cold_off);
        hot.setBackgroundResource(R.drawable.air_hot_off);
        are.setBackgroundResource(R.drawable.air_are_off);
        ventilate.setBackgroundResource(R.drawable.air_ventilate_off);
        autoModel.setBackgroundResource(R.drawable.air_auto_on);

        updateWind(model, windLevel);
    }

    /**
     * The mode picks the image variant: _1 for cold (1), _2 for hot (2), and _3 for every other
     * mode, 0 included. Levels 1–3 light that many bars, so level 2 in hot lights bars 1 and 2
     * with _2 images; level 4 lights only the auto icon. Any other level, such as 0, leaves the
     * icons as they were. The parameters shadow the fields of the same names.
     */
    public void updateWind(int model, int windLevel) {

        if (model == 1) { // cold
            if (windLevel == 1) {
                oneLevel.setBackgroundResource(R.drawable.air_wind1_1);
                twoLevel.setBackgroundResource(R.drawable.air_wind2_0);
                threeLevel.setBackgroundResource(R.drawable.air_wind3_0);
                autoLevel.setBackgroundResource(R.drawable.air_windauto_0);
            } else if (windLevel == 2) {
                oneLevel.setBackgroundResource(R.drawable.air_wind1_1);
                twoLevel.setBackgroundResource(R.drawable.air_wind2_1);
                threeLevel.setBackgroundResource(R.drawable.air_wind3_0);
                autoLevel.setBackgroundResource(R.drawable.air_windauto_0);
            } else if (windLevel == 3) {
                oneLevel.setBackgroundResource(R.drawable.air_wind1_1);
                twoLevel.setBackgroundResource(R.drawable.air_wind2_1);
                threeLevel.setBackgroundResource(R.drawable.air_wind3_1);
                autoLevel.setBackgroundResource(R.drawable.air_windauto_0);
            } else if (windLevel == 4) {
                oneLevel.setBackgroundResource(R.drawable.air_wind1_0);
                twoLevel.setBackgroundResource(R.drawable.air_wind2_0);
                threeLevel.setBackgroundResource(R.drawable.air_wind3_0);
                autoLevel.setBackgroundResource(R.drawable.air_windauto_1);
            }
        } else if (model == 2) { // hot
            if (windLevel == 1) {
                oneLevel.setBackgroundResource(R.drawable.air_wind1_2);
                twoLevel.setBackgroundResource(R.drawable.air_wind2_0);
                threeLevel.setBackgroundResource(R.drawable.air_wind3_0);
                autoLevel.setBackgroundResource(R.drawable.air_windauto_0);
            } else if (windLevel == 2) {
                oneLevel.setBackgroundResource(R.drawable.air_wind1_2);
                twoLevel.setBackgroundResource(R.drawable.air_wind2_2);
                threeLevel.setBackgroundResource(R.drawable.air_wind3_0);
                autoLevel.setBackgroundResource(R.drawable.air_windauto_0);
            } else if (windLevel == 3) {
                oneLevel.setBackgroundResource(R.drawable.air_wind1_2);
                twoLevel.setBackgroundResource(R.drawable.air_wind2_2);
                threeLevel.setBackgroundResource(R.drawable.air_wind3_2);
                autoLevel.setBackgroundResource(R.drawable.air_windauto_0);
            } else if (windLevel == 4) {
                oneLevel.setBackgroundResource(R.drawable.air_wind1_0);
                twoLevel.setBackgroundResource(R.drawable.air_wind2_0);
                threeLevel.setBackgroundResource(R.drawable.air_wind3_0);
                autoLevel.setBackgroundResource(R.drawable.air_windauto_2);
            }
        } else if (windLevel == 1) {
            oneLevel.setBackgroundResource(R.drawable.air_wind1_3);
            twoLevel.setBackgroundResource(R.drawable.air_wind2_0);
            threeLevel.setBackgroundResource(R.drawable.air_wind3_0);
            autoLevel.setBackgroundResource(R.drawable.air_windauto_0);
        } else if (windLevel == 2) {
            oneLevel.setBackgroundResource(R.drawable.air_wind1_3);
            twoLevel.setBackgroundResource(R.drawable.air_wind2_3);
            threeLevel.setBackgroundResource(R.drawable.air_wind3_0);
            autoLevel.setBackgroundResource(R.drawable.air_windauto_0);
        } else if (windLevel == 3) {
            oneLevel.setBackgroundResource(R.drawable.air_wind1_3);
            twoLevel.setBackgroundResource(R.drawable.air_wind2_3);
            threeLevel.setBackgroundResource(R.drawable.air_wind3_3);
            autoLevel.setBackgroundResource(R.drawable.air_windauto_0);
        } else if (windLevel == 4) {
            oneLevel.setBackgroundResource(R.drawable.air_wind1_0);
            twoLevel.setBackgroundResource(R.drawable.air_wind2_0);
            threeLevel.setBackgroundResource(R.drawable.air_wind3_0);
            autoLevel.setBackgroundResource(R.drawable.air_windauto_3);
        }
    }

    /**
     * Shows a toast saying the air conditioner has no such key when a reply contains both
     * "wan_server" and "none"; other replies are ignored.
     */
    @Override
    public void doReceive(Intent intent) {
        String result = intent.getStringExtra("msgBody");
        if (result.contains("wan_server") && result.contains("none")) {
            Toast.makeText(this, "空调无此功能键", Toast.LENGTH_SHORT).show();
        }
    }


    /**
     * Runs on its own thread, started from onCreate. It requests the command list over HTTP with
     * brand and brand type as query parameters, stores the body as the record's status and, if it
     * is non-empty, swaps it into cmdList. On any exception the stack trace is printed and
     * whatever was read, possibly "", is still stored, so an empty result leads the next onCreate
     * to fetch again.
     */
    class RequestIfrared implements Runnable {

        @Override
        public void run() {
            String result = "";
            HttpURLConnection connection = null;
            BufferedReader reader = null;
            try {
                String getURL = "http://smartplug.example:9090/IfraredServer/vendor/nimei.do?brand=" + remoteModel.getBrand() + "&brand_type="
                        + remoteModel.getBrandType();
                // Only spaces and plus signs are escaped, so brand "A B+C" becomes "A%20B%2BC";
                // other characters go into the URL unchanged.
                getURL=getURL.replace(" ","%20");
                getURL=getURL.replace("+","%2B");
                URL getUrl = new URL(getURL);
                connection = (HttpURLConnection) getUrl.openConnection();
                connection.connect();
                // 取得输入流，并使用Reader读取

                reader = new BufferedReader(new InputStreamReader(connection.getInputStream()));

                String line = "";
                // Lines are joined with no separator, so line breaks in the body are dropped
                // before the text is split on commas.
                while ((line = reader.readLine()) != null) {
                    result += line;
                }
                reader.close();
                // 断开连接
                connection.disconnect();
            } catch (Exception e) {
                e.printStackTrace();
            } finally {
                if (reader != null) {
                    try {
                        reader.close();
                    } catch (Exception e) {
                        e.printStackTrace();
                    }
                }
                if (connection != null) {
                    connection.disconnect();
                }
            }
            // Runs after the finally block whether or not the request succeeded, and writes to the
            // database from this background thread.
            remoteModel.setStatus(result);
            System.out.println(result);
            db.update(remoteModel);
            // An empty result leaves cmdList as it was, so the buttons keep their fixed cycles.
            if (!remoteModel.getStatus().equals("")) {
                String[] status = remoteModel.getStatus().split(",");
                cmdList = Arrays.asList(status);
            }
        }

    }

    /**
     * Builds the four-letter command from the current fields and sends it through XMPPUtil, along
     * with the device password looked up by mac. The message is made of %-separated fields: a
     * wan_phone tag, this phone's MAC, the device password, an operate section with fixed tokens,
     * brand & brand type and the command, and finally uart.
     */
    public void sendInfraredData() {
        DeviceModel deviceModel = DeviceDao.getDeviceByMac(this, mac);
        String sendCmd = getSendString();
        StringBuffer sb = new StringBuffer(sendCmd);
        // Index 2 holds the fan letter. 'b' (level 1) and 'd' (level 3) are exchanged before
        // sending, so fan 1 on screen goes out as 'd' and fan 3 as 'b', while 'a' and 'c' pass
        // unchanged. isExistCmd checks the unswapped letters.
        if (sendCmd.charAt(2) == 'b') {
            sb.setCharAt(2, 'd');
        } else if (sendCmd.charAt(2) == 'd') {
            sb.setCharAt(2, 'b');
        }
        String send = sb.toString();

        // This phone's MAC with colons turned into dashes and lowercased, e.g. AA:BB:CC becomes
        // aa-bb-cc.
        String hostHardMac = NetUtil.getMacAddress(this).replaceAll(":", "-").toLowerCase();
        // The device MAC forms the user part of the XMPP address.
        String to = mac + "@" + "smartplug.example";
        String msg = "wan_phone%" + hostHardMac + "%" + deviceModel.getPassword() + "%operate#3031#" + "emityun#" + remoteModel.getBrand()
                + "&" + remoteModel.getBrandType() + "#" + send + "%uart";
        XMPPUtil.getInstance(this).sendEncodeMessage(to, msg, this, new Handler(), hostHardMac, deviceModel, "", minaHandler);
    }

    /**
     * Sends a fixed command instead of the current state. "bbdi" switches on; it is what
     * getSendString yields for on, model 1, fan 3 and 25 degrees, the defaults openAirControl
     * draws. "aaaa" switches off, and brands whose name contains "+1" always get "aaaa". The
     * framing matches sendInfraredData, but there is no fan-letter swap.
     */
    public void sendOpenClose(boolean isOpen) {
        DeviceModel deviceModel = DeviceDao.getDeviceByMac(this, mac);
        String cmd = "bbdi";
        if (!isOpen) {
            cmd = "aaaa";
        }
        if (remoteModel.getBrand().contains("+1")) {
            cmd = "aaaa";
        }
        String hostHardMac = NetUtil.getMacAddress(this).replaceAll(":", "-").toLowerCase();
        String to = mac + "@" + "smartplug.example";
        String msg = "wan_phone%" + hostHardMac + "%" + deviceModel.getPassword() + "%operate#3031#" + "emityun#" + remoteModel.getBrand()
                + "&" + remoteModel.getBrandType() + "#" + cmd + "%uart";
        XMPPUtil.getInstance(this).sendEncodeMessage(to, msg, this, new Handler(), hostHardMac, deviceModel, "", minaHandler);
    }

    /**
     * Encodes the state as four letters. The first is 'b' when on, else 'a'. Mode maps 5 to 'a'
     * and 1–4 to 'b'–'e', fan maps 4 to 'a' and 1–3 to 'b'–'d', and temperature maps 17–30 to
     * 'a'–'n'. Example: on, hot (2), fan 1 and 24 degrees gives "bcbh". The helper methods below
     * compute the same letters one at a time for setStatus.
     */
    public String getSendString() {
        String pro = "b";
        if (ifOpen) {
            pro = "b";
        } else {
            pro = "a";
        }
        String oneCmd = "" + (char)((model == 5? 0:model) + 97) + "";
        String twoCmd = "" + (char) ((windLevel == 4?0:windLevel) + 97) + "";
        String threeCmd = "" + (char) (temp - 17 + 97);
        return pro + oneCmd + twoCmd + threeCmd;
    }

    /**
     * Re-reads the record so a name changed on the rename screen appears in the alternative header
     * on devices whose Build.DEVICE starts with "HM". Exceptions from the analytics resume call
     * are caught and printed.
     */
    @Override
    protected void onResume() {
        super.onResume();
        RemoteControlModel control = db.findById(airId, RemoteControlModel.class);
        if (Build.DEVICE.startsWith("HM")) {
            TextView hongmi_header_title = (TextView) findViewById(R.id.hongmi_header_title);
            hongmi_header_title.setText(control.getName());
        }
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
     * Adds one always-visible item with the more icon; selecting it toggles the popup.
     */
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        SubMenu subMenu1 = menu.addSubMenu("···").setIcon(R.drawable.device_detail_more);
        MenuItemCompat.setShowAsAction(subMenu1.getItem(), MenuItem.SHOW_AS_ACTION_ALWAYS);

        return super.onCreateOptionsMenu(menu);

    }

    /**
     * Home closes the screen, and every other item toggles the rename/delete popup at the same
     * offset the header buttons use. The item is always reported as handled.
     */
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            if (pop.isShowing()) {
                pop.dismiss();
            } else {
                DisplayMetrics dm = new DisplayMetrics();
                getWindowManager().getDefaultDisplay().getMetrics(dm);
                int screenWidth = dm.widthPixels;
                int x = screenWidth - (int) getResources().getDimension(R.dimen.scene_control_submenu_width) / 2;
                int y = (int) getResources().getDimension(R.dimen.scene_control_submenu_y);
                pop.showAsDropDown(scene_control_menu, x, y);
            }
        }
        return true;
    }

    /**
     * Called through minaHandler when a sent request gets no reply in time; it shows a timeout
     * toast.
     */
    @Override
    public void doWhenTimeOut(IoSession session) {
        Toast.makeText(this, "请求超时", Toast.LENGTH_SHORT).show();
    }

    @Override
    public void receiveMsg(Object msg) {

    }


    /**
     * Writes "on,mode,fan,temp" into the record's history and saves it, e.g. "1,1,3,25" after the
     * default switch-on. onCreate and openButton read it back by position and need at least four
     * fields.
     */
    private void saveHistory() {
        StringBuffer sBuffer = new StringBuffer();
        if (ifOpen) {
            sBuffer.append("1,");
        } else {
            sBuffer.append("0,");
        }
        sBuffer.append(model + ",");
        sBuffer.append(windLevel + ",");
        sBuffer.append(temp);
        remoteModel.setHistory(sBuffer.toString());
        db.update(remoteModel);
    }
    /**
     * Alternative header: tapping the title finishes, and so does any touch on back, including the
     * initial down event, which is consumed. The right button toggles the popup the same way
     * initCommonHeader does.
     */
    @Override
	public void initHongMiHeader() {
		TextView hongmi_header_title = (TextView) findViewById(R.id.hongmi_header_title);
		hongmi_header_title.setText(getResources().getString(R.string.air_control));
		hongmi_header_title.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				finish();
			}
		});
		ImageButton hongmi_header_back = (ImageButton) findViewById(R.id.hongmi_header_back);
		hongmi_header_back.setOnTouchListener(new OnTouchListener() {
			@Override
			public boolean onTouch(View arg0, MotionEvent arg1) {
				finish();
				return true;
			}
		});
		ImageButton hongmi_header_rightbtn = (ImageButton) findViewById(R.id.hongmi_header_rightbtn);
		hongmi_header_rightbtn.setOnClickListener(new OnClickListener() {
			@Override
			public void onClick(View arg0) {
				if (pop.isShowing()) {
					pop.dismiss();
				} else {
					DisplayMetrics dm = new DisplayMetrics();
					getWindowManager().getDefaultDisplay().getMetrics(dm);
					int screenWidth = dm.widthPixels;
					int x = screenWidth - (int) getResources().getDimension(R.dimen.scene_control_submenu_width) / 2;
					int y = (int) getResources().getDimension(R.dimen.scene_control_submenu_y);
					pop.showAsDropDown(scene_control_menu, x, y);
				}
			}
		});
	}
	
    /**
     * Moves the state to the next combination the command list supports. kind 1 steps the mode,
     * kind 2 the fan and kind 3 the temperature. A mode change then also settles fan and
     * temperature, and a fan change settles temperature. id 2 searches temperature downward and
     * any other value upward. A field keeps its value when no candidate is found.
     */
    public void setStatus(int kind, int id) {
        if (kind == 1) {
            // Tries the following modes, wrapping after 5, for up to five steps, where i = 5
            // returns to the current mode. Example: model 4 with i = 2 gives 6 - 5 = 1 (cold). A
            // mode counts as supported when any entry starts with "b" plus its letter.
            for (int i = 1; i <= 5; i++) {
                boolean flag = isExistCmd("b" + getModelChar(model + i > 5 ? model + i - 5 : model + i));
                if (flag) {
                    model = model + i > 5 ? model + i - 5 : model + i;
                    break;
                }
            }
        }

        // For kind 1, offsets start at 0, so the current fan is kept if the new mode supports it.
        // kind 2 starts at 1 to force a change, and offset 4 comes back to the same level. Levels
        // wrap after 4, e.g. level 3 + 2 = 5 becomes 1.
        if (kind == 1 || kind == 2) {
            int start = 0;
            int end = 4;
            if (kind == 2) {
                start = 1;
                end = 5;
            }

            for (int i = start; i < end; i++) {
                boolean flag = isExistCmd("b" + getModelChar(model) + getWindChar(windLevel + i > 4 ? windLevel + i - 4 : windLevel + i));
                if (flag) {
                    windLevel = windLevel + i > 4 ? windLevel + i - 4 : windLevel + i;
                    break;
                }
            }
        }

        // Temperature covers 17–30, fourteen values. Kinds 1 and 2 try offsets 0–13 and keep the
        // current value where possible; kind 3 tries 1–14, where offset 14 wraps back to the
        // starting value.
        if (kind == 1 || kind == 2 || kind == 3) {
            int start = 0;
            int end = 14;
            if (kind == 3) {
                start = 1;
                end = 15;
            }
            if (id == 2) {
                // Downward wrap: anything below 17 maps to 31 minus the shortfall, e.g. temp 17
                // with i = 1 gives 16, then 31 - 1 = 30.
                for (int i = start; i < end; i++) {
                    boolean flag = isExistCmd("b" + getModelChar(model) + getWindChar(windLevel)
                            + getTempChar(temp - i < 17 ? 31 - (17 - (temp - i)) : temp - i));
                    if (flag) {
                        temp = temp - i < 17 ? 31 - (17 - (temp - i)) : temp - i;
                        break;
                    }
                }
            } else {
                // Upward wrap: anything above 30 continues from 17, e.g. temp 30 with i = 1 gives
                // 31 - 30 + 16 = 17, and temp 29 with i = 3 gives 32, then 18.
                for (int i = start; i < end; i++) {
                    boolean flag = isExistCmd("b" + getModelChar(model) + getWindChar(windLevel)
                            + getTempChar(temp + i > 30 ? temp + i - 30 + 16 : temp + i));
                    if (flag) {

                        temp = temp + i > 30 ? temp + i - 30 + 16 : temp + i;

                        break;
                    }
                }
            }

        }

    }

    /**
     * Same mode letter as getSendString: 5 gives 'a' and 1–4 give 'b'–'e'.
     */
    public String getModelChar(int model) {
        return "" + (char)((model == 5? 0:model) + 97) + "";
    }

    /**
     * Same fan letter as getSendString, before the swap that sendInfraredData applies.
     */
    public String getWindChar(int windLevel) {
        return "" + (char) ((windLevel == 4? 0:windLevel) + 97) + "";
    }

    /**
     * 17 gives 'a' and 30 gives 'n'; values outside 17–30 fall outside that letter range.
     */
    public String getTempChar(int temp) {
        return "" + (char) (temp - 17 + 97);
    }

    /**
     * Returns true when any entry starts with cmd, so a short prefix such as "bc" matches every
     * entry for that mode; an empty list always gives false. It iterates whichever list cmdList
     * refers to at call time.
     */
    public boolean isExistCmd(String cmd) {
        boolean flag = false;
        Iterator it = cmdList.iterator();
        while (it.hasNext()) {
            String result = (String) it.next();
            if (result.startsWith(cmd)) {
                return true;
            }
        }
        return flag;
    }


    /**
     * Same check as doReceive, for replies delivered as an XmppConnectionEvent.
     */
    @Override public void XmppConnectionEvent(XmppConnectionEvent event) {
        String result = event.msg;
        if (result.contains("wan_server") && result.contains("none")) {
            Toast.makeText(this, "空调无此功能键", Toast.LENGTH_SHORT).show();
        }
    }
}
