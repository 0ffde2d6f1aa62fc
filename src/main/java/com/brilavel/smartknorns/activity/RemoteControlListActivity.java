/*
 * Shows the list of remote controls stored for one device, which the caller picks by the "mac" and
 * "flag" extras in the intent. onCreate loads the device row, builds a popup menu and fills
 * adapterList through loadData. onResume calls loadData again so that controls added or renamed on
 * other screens appear when the user comes back. Tapping a row opens the control screen chosen by
 * the row's numeric type, and a long press deletes the row after a confirmation dialog. Before the
 * local row is removed, emitDelete sends a delete command for that control to the device through
 * XMPPUtil.
 */
package com.brilavel.smartknorns.activity;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;
import android.os.Build;
import android.os.Bundle;
import android.os.Handler;
import android.support.v4.view.MenuItemCompat;
import android.util.DisplayMetrics;
import android.view.LayoutInflater;
import android.view.Menu;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.SubMenu;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ImageButton;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.brilavel.smartknorns.adapter.RemoteControlAdapter;
import com.brilavel.smartknorns.base.SuperBaseActivity;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.XMPPUtil;
import com.brilavel.smartknorns.commonutil.mina.MinaHandler;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.dao.RemoteControlDao;
import com.brilavel.smartknorns.database.dao.ShortcutDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.RemoteControlModel;
import com.brilavel.smartknorns.database.model.ShortCutModel;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;
import com.umeng.analytics.MobclickAgent;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;

public class RemoteControlListActivity extends SuperBaseActivity {
    /**
     * Created in onCreate and used to read every DeviceModel and to delete RemoteControlModel rows
     * by id.
     */
    FinalDb db;
    /**
     * Rows for the adapter, one map per control with keys "id", "deviceName", "text", "image" and
     * "type". The adapter is built on this same list object, so loadData clears and refills it in
     * place rather than replacing it.
     */
    List<Map<String, Object>> adapterList = new ArrayList<Map<String, Object>>();
    private DeviceModel deviceModel;
    private String mac = "";
    /**
     * Overwritten in onCreate by the "flag" extra. Any value other than "ir_module" is handled as
     * the RF case by every branch below.
     */
    private String flag = "ir_module";
    private RemoteControlAdapter adapter;
    /**
     * Shortcut for this mac and flag, fetched again on each onResume; its title is passed to the
     * rename screen as "name".
     */
    private ShortCutModel shortModel;

    @Override
    public void initHongMiHeader() {
        TextView hongmi_header_title = (TextView) findViewById(R.id.hongmi_header_title);
        hongmi_header_title.setText(getResources().getString(R.string.remoteControlList));
        hongmi_header_title.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                finish();
            }

        });
        ImageButton hongmi_header_back = (ImageButton) findViewById(R.id.hongmi_header_back);
        hongmi_header_back.setOnTouchListener(new View.OnTouchListener() {
            @Override
            public boolean onTouch(View arg0, MotionEvent arg1) {
                finish();
                return true;
            }
        });

        // Device version 4 has no popup step: the right button opens the IR or RF panel directly.
        // Other versions toggle the popup that holds the add and rename entries.
        ImageButton hongmi_header_rightbtn = (ImageButton) findViewById(R.id.hongmi_header_rightbtn);
        hongmi_header_rightbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (pop.isShowing()) {
                    pop.dismiss();
                } else {
                    if (deviceModel.getVersion() == 4) {
                        if (flag.equals("ir_module")) {
                            Intent intent = new Intent(RemoteControlListActivity.this, RemoteControlPanelIRActivity.class);
                            intent.putExtra("mac", mac);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(RemoteControlListActivity.this, RemoteControlPanelRFActivity.class);
                            intent.putExtra("mac", mac);
                            startActivity(intent);
                        }
                    } else {
                        DisplayMetrics dm = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(dm);
                        // The cast binds before the division, so only the submenu width is halved.
                        // For example, widthPixels 1080 and a submenu width of 300 give 1080 - 150
                        // = 930 as the x offset.
                        int screenWidth = dm.widthPixels - ((int) getResources().getDimension(R.dimen.scene_control_submenu_width)) / 2;
                        pop.showAsDropDown(scene_control_menu, screenWidth, (int) getResources().getDimension(R.dimen.scene_control_submenu_y));
                    }
                }
            }
        });
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.remotecontrol_list2);
        // Both lookups depend on this extra, and deviceModel is read by the header buttons and the
        // options menu to branch on getVersion.
        mac = getIntent().getStringExtra("mac");
        deviceModel = DeviceDao.getDeviceByMac(this, mac);
        flag = getIntent().getStringExtra("flag");
        scene_control_menu = (ImageButton) findViewById(R.id.scene_control_menu);

        LayoutInflater inflater = getLayoutInflater();
        // The inflated view is reused for the popup created below, so the two menu rows must be
        // looked up on this view, not on the activity layout.
        View popupWidow = inflater.inflate(R.layout.scene_control_menu, null);
        scene_control_menu_edit = (TextView) popupWidow.findViewById(R.id.scene_control_menu_edit);
        scene_control_menu_edit.setText(getResources().getString(R.string.addRemoteControl));
        scene_control_menu_edit.setClickable(true);
        scene_control_menu_edit.setFocusable(true);

        scene_control_menu_info = (TextView) popupWidow.findViewById(R.id.scene_control_menu_update);
        scene_control_menu_info.setText(getResources().getString(R.string.ddinfo_menu_update));
        scene_control_menu_info.setClickable(true);
        scene_control_menu_info.setFocusable(true);

        Drawable drawable = getResources().getDrawable(R.drawable.add_button);
        // setCompoundDrawables draws nothing unless the drawable has bounds, so the bounds are set
        // to its intrinsic minimum size first.
        drawable.setBounds(0, 0, drawable.getMinimumWidth(), drawable.getMinimumHeight());
        scene_control_menu_edit.setCompoundDrawables(drawable, null, null, null);

        Drawable drawable2 = getResources().getDrawable(R.drawable.scene_control_menu_update_icon);
        drawable2.setBounds(0, 0, drawable2.getMinimumWidth(), drawable2.getMinimumHeight());
        scene_control_menu_info.setCompoundDrawables(drawable2, null, null, null);

        // The focusable flag, together with a non-null background and outside touches, lets a tap
        // outside the popup or the back key dismiss it.
        pop = new PopupWindow(popupWidow, ViewGroup.LayoutParams.WRAP_CONTENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
        pop.setBackgroundDrawable(new BitmapDrawable());
        pop.setOutsideTouchable(true);
        pop.setFocusable(true);

        scene_control_menu_info.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (pop.isShowing()) {
                    pop.dismiss();
                }
                // The rename screen receives the device mac as "title" and the flag as "type".
                // "name" is added only when a shortcut title exists, so the rename screen may get
                // no current name.
                Bundle bundle = new Bundle();
                bundle.putString("title", mac);
                bundle.putString("type", flag);
                if (shortModel != null && shortModel.getTitle() != null) {
                    bundle.putString("name", shortModel.getTitle());
                }
                Intent intent = new Intent();
                intent.setClass(RemoteControlListActivity.this, UpdateTitleActivity.class);
                intent.putExtras(bundle);
                startActivity(intent);
            }
        });

        scene_control_menu_edit.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View arg0) {
                if (pop.isShowing()) {
                    pop.dismiss();
                }

                // The add entry sends the mac to the IR panel when the flag is "ir_module" and to
                // the RF panel otherwise, for every device version.
                if (flag.equals("ir_module")) {
                    Intent intent = new Intent(RemoteControlListActivity.this, RemoteControlPanelIRActivity.class);
                    intent.putExtra("mac", mac);
                    startActivity(intent);
                } else {
                    Intent intent = new Intent(RemoteControlListActivity.this, RemoteControlPanelRFActivity.class);
                    intent.putExtra("mac", mac);
                    startActivity(intent);
                }
            }
        });
        ShortCutModel tempShortModel;
        // In the IR case the title starts from the string resource and is replaced by the shortcut
        // title when one exists. In the RF case it keeps its previous value when no shortcut
        // exists.
        if (flag.equals("ir_module")) {
            tempShortModel = ShortcutDao.getShortcutModelByMacAndPluginType(RemoteControlListActivity.this, mac, "ir_module");
            title = this.getResources().getString(R.string.ir_module);
            if (tempShortModel != null) {
                title = tempShortModel.getTitle();
            }
        } else {
            tempShortModel = ShortcutDao.getShortcutModelByMacAndPluginType(RemoteControlListActivity.this, mac, "rf_module");
            if (tempShortModel != null) {
                title = tempShortModel.getTitle();
            }
        }
        db = FinalDb.create(this);
        // Runs before the adapter is built, so the list is already full when it is first drawn.
        loadData();
        ListView listView = (ListView) findViewById(R.id.devicelist);
        adapter = new RemoteControlAdapter(RemoteControlListActivity.this, adapterList);
        listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {
            @Override
            public void onItemClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // The cast needs "type" to hold an Integer, which loadData stores from
                // model.getType. Types 1 to 12 each map to one activity; any other value leaves
                // intent null, and the tap does nothing.
                int type = (Integer) adapterList.get(position).get("type");
                Intent intent = null;
                if (type == 1) {// open the control page that matches the remote control type
                    intent = new Intent(RemoteControlListActivity.this, AirControlActivity.class);
                } else if (type == 2) {
                    intent = new Intent(RemoteControlListActivity.this, TvControlActivity.class);
                } else if (type == 3) {
                    intent = new Intent(RemoteControlListActivity.this, CurtainControlActivity.class);
                } else if (type == 4) {
                    intent = new Intent(RemoteControlListActivity.this, ShowMasterRCActivity.class);
                } else if (type == 5) {
                    intent = new Intent(RemoteControlListActivity.this, TmallControlActivity.class);
                } else if (type == 6) {
                    intent = new Intent(RemoteControlListActivity.this, RadioControlActivity.class);
                } else if (type == 7) {
                    intent = new Intent(RemoteControlListActivity.this, MiControlActivity.class);
                } else if (type == 8) {
                    intent = new Intent(RemoteControlListActivity.this, AppleTvControlActivity.class);
                } else if (type == 9) {
                    intent = new Intent(RemoteControlListActivity.this, GarageControlActivity.class);
                } else if (type == 10) {
                    intent = new Intent(RemoteControlListActivity.this, GhControlActivity.class);
                } else if (type == 11) {
                    intent = new Intent(RemoteControlListActivity.this, McHistoryActivity.class);
                } else if (type == 12) {
                    intent = new Intent(RemoteControlListActivity.this, MagicControlActivity.class);
                }
                if (intent != null) {
                    // The receiving screen gets the control id as a String, although the map
                    // stores it as a number.
                    intent.putExtra("controlId", adapterList.get(position).get("id").toString());
                    startActivity(intent);
                }
            }
        });

        //remove the device option
        listView.setOnItemLongClickListener(new AdapterView.OnItemLongClickListener() {

            @Override
            public boolean onItemLongClick(AdapterView<?> arg0, View arg1, int position, long arg3) {
                // The id is read before the dialog opens and is kept final so the button handler
                // can use it after the list changes.
                final int id = (Integer) adapterList.get(position).get("id");
                new AlertDialog.Builder(RemoteControlListActivity.this).setTitle("确认")
                        .setMessage("删除选中设备？").setPositiveButton("确定", new DialogInterface.OnClickListener() {

                            @Override
                            public void onClick(DialogInterface dialog, int which) {

                                // The order matters. The control's shortcut goes first, then the
                                // model is read while its row still exists because emitDelete
                                // needs its mac, port and dname, and only then is the row deleted
                                // and the list reloaded.
                                ShortcutDao.deleteShortcutByControlId(RemoteControlListActivity.this, id);
                                RemoteControlModel model = RemoteControlDao.getControlById(RemoteControlListActivity.this, id);
                                emitDelete(model);
                                db.deleteById(RemoteControlModel.class, id);
                                loadData();
                                adapter.notifyDataSetChanged();
                            }
                        }).setNegativeButton("取消", null).show();
                return true;
            }
        });
        listView.setAdapter(adapter);
        // Runs last in onCreate, after pop, deviceModel, mac and flag are set, because the header
        // button handlers read all of them.
        initCommonHeader("遥控列表");
    }

    @Override
    public void initCommonHeader(String commonHeaderTitle) {
        super.initCommonHeader(commonHeaderTitle);
        commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
        commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View view) {
                RemoteControlListActivity.this.finish();
            }
        });
        // Uses the same branching as the Hongmi header's right button: direct panel launch for
        // version 4, popup toggle otherwise.
        commonheaderrightbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                if (pop.isShowing()) {
                    pop.dismiss();
                } else {
                    if (deviceModel.getVersion() == 4) {
                        if (flag.equals("ir_module")) {
                            Intent intent = new Intent(RemoteControlListActivity.this, RemoteControlPanelIRActivity.class);
                            intent.putExtra("mac", mac);
                            startActivity(intent);
                        } else {
                            Intent intent = new Intent(RemoteControlListActivity.this, RemoteControlPanelRFActivity.class);
                            intent.putExtra("mac", mac);
                            startActivity(intent);
                        }
                    } else {
                        DisplayMetrics dm = new DisplayMetrics();
                        getWindowManager().getDefaultDisplay().getMetrics(dm);
                        int screenWidth = dm.widthPixels - ((int) (getResources().getDimension(R.dimen.scene_control_submenu_width))) / 2;
                        pop.showAsDropDown(scene_control_menu, screenWidth, (int) (getResources().getDimension(R.dimen.scene_control_submenu_y)));
                    }
                }
            }
        });
    }

    @Override
    public void doReceive(Intent intent) {
    }

    /**
     * Builds one text command and sends it to the device's chat address. That address is the
     * control's mac followed by a fixed domain. getDeviceByMac must find a device for
     * model.getMac(), because its password goes into the message.
     */
    public void emitDelete(RemoteControlModel model) {
        DeviceModel dModel = DeviceDao.getDeviceByMac(this, model.getMac());
        // The phone's own MAC, with colons changed to hyphens and lowercased, identifies the
        // sender. It is used both in the message and as an argument to sendEncodeMessage.
        String wrap_ID = NetUtil.getMacAddress(this).replaceAll(":", "-")
                .toLowerCase();
        String macName = model.getMac() + "@kankun-smartplug.com";
        int controlIndex = model.getPort();
        String dName = model.getDname();
        // Percent signs split the fields and hash signs split the operation parts. For a control
        // on port 2 named "tv", the middle part is "operate#2#delete#tv".
        String msg = "wan_phone%" + wrap_ID + "%" + dModel.getPassword() + "%operate#" + controlIndex + "#delete#" + dName + "%uart";
        XMPPUtil.getInstance(this).sendEncodeMessage(macName, msg, this, new Handler(), wrap_ID, dModel, "", new MinaHandler());
    }

    /**
     * Rebuilds adapterList from the database for the current mac and flag. The caller must call
     * notifyDataSetChanged afterwards, as the delete handler and onResume do.
     */
    private void loadData() {
        adapterList.clear();
        List<RemoteControlModel> list = RemoteControlDao.getListByMacAndFlag(this, mac, flag);
        // All devices are loaded once, outside the loop, so each control is matched against an
        // in-memory list instead of running a query per row.
        List<DeviceModel> devicelist = db.findAll(DeviceModel.class);
        for (RemoteControlModel model : list) {
            // Rows whose mac differs from the current device are skipped, so only this device's
            // controls are listed.
            if (!model.getMac().equals(mac)) {
                continue;
            }
            Map<String, Object> map = new HashMap<String, Object>();
            map.put("id", model.getId());
            // Used as the name when no stored device has a matching mac. Otherwise the first match
            // wins and the loop stops there.
            String deviceName = getResources().getString(R.string.smartPlug);
            for (DeviceModel dModel : devicelist) {
                if (dModel.getMac().equals(model.getMac())) {
                    deviceName = dModel.getName();
                    break;
                }
            }
            map.put("deviceName", deviceName);
            map.put("text", model.getName());
            map.put("image", model.getPhoto());
            map.put("type", model.getType());
            adapterList.add(map);
        }
    }

    @Override
    public void XmppConnectionEvent(XmppConnectionEvent event) {
    }

    @Override
    protected void onResume() {
        // Read again on each resume so a title changed on the rename screen is shown, and is
        // passed on by the rename entry next time.
        ShortCutModel tempShortModel = ShortcutDao.getShortcutModelByMacAndPluginType(RemoteControlListActivity.this, mac, flag);
        shortModel = tempShortModel;
        // The Hongmi header title is replaced only when a shortcut title exists and Build.DEVICE
        // starts with "HM".
        if (shortModel != null && shortModel.getTitle() != null && Build.DEVICE.startsWith("HM")) {
            TextView hongmi_header_title = (TextView) findViewById(R.id.hongmi_header_title);
            hongmi_header_title.setText("" + shortModel.getTitle());
        }
        super.onResume();
        // Reloads the list on every resume, including the first one right after onCreate, so
        // returning from an add or edit screen shows the current rows.
        loadData();
        adapter.notifyDataSetChanged();
        // An exception from the analytics call is printed and ignored, so it cannot stop the
        // screen from resuming.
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

    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // Both branches add a single "···" submenu that is always shown in the action bar. Only
        // the icon depends on whether the device version is 4.
        if (deviceModel.getVersion() == 4) {
            SubMenu subMenu = menu.addSubMenu("···").setIcon(R.drawable.timerlist_addtimer_selector);
            MenuItem subMenuItem = subMenu.getItem();
            MenuItemCompat.setShowAsAction(subMenuItem, MenuItem.SHOW_AS_ACTION_ALWAYS);
            return super.onCreateOptionsMenu(menu);
        } else {
            SubMenu submenu = menu.addSubMenu("···").setIcon(R.drawable.device_detail_more);
            MenuItem item = submenu.getItem();
            MenuItemCompat.setShowAsAction(item, MenuItem.SHOW_AS_ACTION_ALWAYS);
            return super.onCreateOptionsMenu(menu);
        }
    }

    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button closes the screen. Any other item runs the same version-4 panel launch
        // or popup toggle as the header buttons.
        if (item.getItemId() == android.R.id.home) {
            finish();
        } else {
            if (pop.isShowing()) {
                pop.dismiss();
            } else {
                if (deviceModel.getVersion() == 4) {
                    if (flag.equals("ir_module")) {
                        Intent intent = new Intent(this, RemoteControlPanelIRActivity.class);
                        intent.putExtra("mac", mac);
                        startActivity(intent);
                    } else {
                        Intent intent = new Intent(this, RemoteControlPanelRFActivity.class);
                        intent.putExtra("mac", mac);
                        startActivity(intent);
                    }
                } else {
                    DisplayMetrics dm = new DisplayMetrics();
                    getWindowManager().getDefaultDisplay().getMetrics(dm);
                    int screenWidth = dm.widthPixels - (int) (getResources().getDimension(R.dimen.scene_control_submenu_width)) / 2;
                    pop.showAsDropDown(scene_control_menu, screenWidth, (int) (getResources().getDimension(R.dimen.scene_control_submenu_y)));
                }
            }
        }
        // Returns true for every item, so no selection is passed on to the superclass.
        return true;
    }

    /**
     * Set in onCreate from the shortcut title or the IR string resource.
     */
    String title = "";
    PopupWindow pop;
    private TextView scene_control_menu_info;
    /**
     * Anchor view for showAsDropDown. It is looked up in the activity layout in onCreate.
     */
    private ImageButton scene_control_menu;
    private TextView scene_control_menu_edit;
}
