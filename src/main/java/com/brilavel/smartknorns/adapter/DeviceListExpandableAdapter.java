/*
 * Builds one list row per device from itemList, where each entry is a map read through the keys
 * "mac", "title", "status", "isNew", "versionK" and "shareFlag". getView draws the device icon,
 * the online state and two plugin buttons. The button labels come from the DevicePluginModel list
 * passed to setPlugModels, matched to the row by MAC. That list should be set before the rows are
 * drawn, or every button shows its placeholder label. On a click, a button's current text picks
 * which activity opens, so the labels written in getView also decide the navigation. Any exception
 * while building a row is caught, and that position gets null instead of a view.
 */
package com.brilavel.smartknorns.adapter;

import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.ImageView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.brilavel.smartknorns.activity.AuthDeviceListActivity;
import com.brilavel.smartknorns.activity.BodyInductionActivity;
import com.brilavel.smartknorns.activity.HumitureActivity;
import com.brilavel.smartknorns.activity.RemoteControlListActivity;
import com.brilavel.smartknorns.activity.RemoteControlPanelIRActivity;
import com.brilavel.smartknorns.activity.RemoteControlPanelRFActivity;
import com.brilavel.smartknorns.activity.VideoActivity;
import com.brilavel.smartknorns.activity.YgHistoryActivity;
import com.brilavel.smartknorns.commonutil.EncryptUtil;
import com.brilavel.smartknorns.commonutil.ShowDialogUtil;
import com.brilavel.smartknorns.commonutil.XMPPUtil;
import com.brilavel.smartknorns.component.SuperProgressDialog;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.dao.RemoteControlDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.DevicePluginModel;
import com.brilavel.smartknorns.database.model.RemoteControlModel;
import com.tianmeng.smartplugcronus.R;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import net.tsz.afinal.FinalDb;

public class DeviceListExpandableAdapter extends BaseAdapter {
    private Context context;
    private LayoutInflater mInflater;
    /**
     * Backing data for getCount, getItem and getView. The constructor replaces it with the
     * caller's list reference, so later changes to that list show up after the next redraw.
     */
    private List<Map<String, Object>> itemList = new ArrayList<Map<String, Object>>();
    private SuperProgressDialog progressDialog;
    private FinalDb db;

    public DeviceListExpandableAdapter(Context context, List<String> groupList, List<Map<String, Object>> itemList) {
        this.context = context;
        mInflater = LayoutInflater.from(context);
        this.itemList = itemList;
        db = FinalDb.create(context);
    }

    /**
     * Plugins of every device in one flat list, filtered per row by MAC inside getView. Empty
     * until setPlugModels is called.
     */
    private List<DevicePluginModel> pluginModels = new ArrayList<DevicePluginModel>();

    public void setPlugModels(List<DevicePluginModel> models) {
        this.pluginModels = models;
    }

    /**
     * Maps a plugin name to its display string. Any name other than the five listed, for example
     * "ir_module" or an unknown name, falls through to the ir_module resource. The click handlers
     * compare button text back against these same resources.
     */
    private String getPlugTitle(String plugname) {
        return plugname.equals("rt_module") ? context.getResources().getString(R.string.rt_module) :
                plugname.equals("rf_module") ? context.getResources().getString(R.string.rf_module) :
                        plugname.equals("tp_module") ? context.getResources().getString(R.string.tp_module) :
                                plugname.equals("vd_module") ? context.getResources().getString(R.string.vd_module) :
                                        plugname.equals("yg_module") ? context.getResources().getString(R.string.yg_module) : context.getResources().getString(R.string.ir_module);
    }

    public int getCount() {
        return itemList.size();
    }

    public Object getItem(int position) {
        return itemList.get(position);
    }

    public long getItemId(int position) {
        // Every row reports id 0.
        return 0;
    }

    public View getView(final int position, View convertView, ViewGroup parent) {

        // A new row is inflated on every call and convertView is not used.
        View v = null;
        try {
            String mac = itemList.get(position).get("mac").toString();
            Map<String, Object> map = itemList.get(position);
            v = mInflater.inflate(R.layout.device_list_item, null);
            // Tags the row view with the device MAC through its content description.
            v.setContentDescription(mac);

            ImageView lineView = (ImageView) v.findViewById(R.id.lineView);
            ImageView deviceStatusImage = (ImageView) v.findViewById(R.id.deviceStatusImage);
            ImageView deviceOffImage = (ImageView) v.findViewById(R.id.deviceOffImage);
            ImageView deviceNew = (ImageView) v.findViewById(R.id.devicenew);
            TextView textView = (TextView) v.findViewById(R.id.title);

            ImageView deviceSImage = (ImageView) v.findViewById(R.id.deviceSImage);
            TextView deviceSText = (TextView) v.findViewById(R.id.statusText);

            LinearLayout buttonLayout = (LinearLayout) v.findViewById(R.id.layout2);
            Button button1 = (Button) v.findViewById(R.id.button1);
            Button button2 = (Button) v.findViewById(R.id.button2);

            final Object isNew = map.get("isNew");
            Object status = map.get("status");
            // versionK is compared with boxed Integers below. A value stored as a Long or a String
            // never matches, and a null value throws, which sends the row to the catch block.
            final Object versionK = map.get("versionK");

            // Only device types 2 to 5 get the share/authorization entry. Type 6 keeps the plugin
            // buttons but gets no share entry.
            if (versionK.equals(2) || versionK.equals(3)||versionK.equals(4)||versionK.equals(5)) {
                //分享授权列表入口

                Object shareFlag = map.get("shareFlag");
                RelativeLayout rbutton = (RelativeLayout) v.findViewById(R.id.shareN);
                // shareY replaces the default shareN only when shareFlag is exactly "yes". A
                // missing or different flag shows the shareN entry.
                if (shareFlag != null && shareFlag.equals("yes")) {
                    rbutton = (RelativeLayout) v.findViewById(R.id.shareY);
                }
                rbutton.setVisibility(View.VISIBLE);
                rbutton.setOnClickListener(new View.OnClickListener() {

                    public void onClick(View v) {
                        Bundle sb = new Bundle();
                        sb.putString("devicemac", mac);
                        // The device type travels as a string, for example "3", under the key
                        // "flag".
                        sb.putString("flag", versionK.toString());
                        Intent intent = new Intent();
                        intent.setClass(context, AuthDeviceListActivity.class);
                        intent.putExtras(sb);
                        context.startActivity(intent);
                    }
                });
            }

            //设备类型
            if (versionK.equals(2)) {
                deviceStatusImage.setBackgroundResource(R.drawable.addscene_type3);
            } else if (versionK.equals(5)) {
                deviceStatusImage.setBackgroundResource(R.drawable.addscene_type17);
            } else if (versionK.equals(6)) {
                deviceStatusImage.setBackgroundResource(R.drawable.device_plc);
            } else {
                // Types 1, 3, 4 and any unlisted value land here. An unlisted value such as 7 gets
                // no icon but still has its button row collapsed.
                if (versionK.equals(1)) {
                    deviceStatusImage.setBackgroundResource(R.drawable.addscene_type2);
                } else if (versionK.equals(3) || versionK.equals(4)) {
                    deviceStatusImage.setBackgroundResource(R.drawable.addscene_type14);
                }
                // The button row is shrunk to the dimen_size_s10 height and hidden rather than
                // removed, and a divider line is shown in its place.
                RelativeLayout.LayoutParams params = (RelativeLayout.LayoutParams) buttonLayout.getLayoutParams();
                params.height = context.getResources().getDimensionPixelOffset(R.dimen.dimen_size_s10);
                buttonLayout.setLayoutParams(params);
                buttonLayout.setVisibility(View.INVISIBLE);
                lineView.setVisibility(View.VISIBLE);
            }

            textView.setText(itemList.get(position).get("title").toString());

            List<String> plugsList = new ArrayList<String>();
            // Collects this device's plugin names in list order. Only the first two are ever
            // shown.
            for (DevicePluginModel model : pluginModels) {
                if (model.getMac().equals(mac)) {
                    plugsList.add(model.getPluginName());
                }
            }
            System.out.println(mac + "===abcd===" + status);
            // Only the exact string "online" counts. A null status or any other value is treated
            // as offline.
            if (status != null && status.equals("online")) {
                deviceSImage.setBackgroundResource(R.drawable.devicelist_online);
                deviceSText.setText(R.string.online);
                deviceSText.setTextColor(context.getResources().getColor(R.color.device_online_font));
                // With no plugins, both buttons keep the off background and the USB placeholder
                // labels, so their clicks do nothing.
                if (plugsList.size() == 0) {
                    button1.setBackgroundResource(R.drawable.devicelist_item_button_off);
                    button2.setBackgroundResource(R.drawable.devicelist_item_button_off);
                    button1.setText(context.getResources().getString(R.string.usb1));
                    button2.setText(context.getResources().getString(R.string.usb2));
                } else if (plugsList.size() == 1) {
                    button1.setBackgroundResource(R.drawable.devicelist_item_button_on);
                    button1.setText(getPlugTitle(plugsList.get(0)));
                    button2.setBackgroundResource(R.drawable.devicelist_item_button_off);
                    button2.setText(context.getResources().getString(R.string.usb2));
                } else {
                    button1.setBackgroundResource(R.drawable.devicelist_item_button_on);
                    button2.setBackgroundResource(R.drawable.devicelist_item_button_on);
                    String plug1 = plugsList.get(0);
                    String plug2 = plugsList.get(1);
                    //射频、温湿度、视频插件排在左侧，其余插件排在右侧
                    if (plug1.equals("rf_module") || plug1.equals("tp_module") || plug1.equals("vd_module")) {
                        button1.setText(getPlugTitle(plug1));
                        button2.setText(getPlugTitle(plug2));
                    } else {
                        button1.setText(getPlugTitle(plug2));
                        button2.setText(getPlugTitle(plug1));
                    }

                }
            } else {
                // Offline rows show placeholder labels whatever plugins are stored, so neither
                // button opens anything.
                deviceSImage.setBackgroundResource(R.drawable.devicelist_off);
                deviceSText.setText(R.string.offline);
                deviceSText.setTextColor(context.getResources().getColor(R.color.device_button_font));
                deviceOffImage.setVisibility(View.VISIBLE);
                button1.setBackgroundResource(R.drawable.devicelist_item_button_off);
                button2.setBackgroundResource(R.drawable.devicelist_item_button_off);
                button1.setText(context.getResources().getString(R.string.usb1));
                button2.setText(context.getResources().getString(R.string.usb2));
            }
            // Going through toString accepts both a Boolean true and the String "true".
            if (isNew != null && isNew.toString().equals("true")) {
                deviceNew.setVisibility(View.VISIBLE);
            } else {
                deviceNew.setVisibility(View.GONE);
            }
            button1.setOnClickListener(new View.OnClickListener() {

                @Override
                public void onClick(View v) {
                    DeviceModel deviceModel;
                    Button button = (Button) v;
                    String value = button.getText().toString();
                    // A label starting with "USB" is handled as an empty slot and nothing happens.
                    // Any other label is matched against the module titles that getPlugTitle
                    // produces.
                    if (value.startsWith("USB")) {
                    } else {
                        Intent intent;
                        // The device record is looked up before dispatch because the password is
                        // added at the end for the activities that share the common path.
                        deviceModel = DeviceDao.getDeviceByMac(context, mac);

                        if (value.equals(context.getString(R.string.rt_module))) {
                            intent = new Intent(context, BodyInductionActivity.class);
                        } else if (value.equals(context.getString(R.string.rf_module))) {
                            // If this device has no saved RF remotes, the RF panel opens straight
                            // away with only the MAC. Otherwise the remote list opens with the
                            // flag, MAC and password.
                            List<RemoteControlModel> rcms = RemoteControlDao.getListByMacAndFlag(context, mac, "rf_module");
                            if (rcms == null || rcms.size() == 0) {
                                Intent intent2 = new Intent(context, RemoteControlPanelRFActivity.class);
                                intent2.putExtra("mac", mac);
                                context.startActivity(intent2);
                                return;
                            } else {
                                intent = new Intent(context, RemoteControlListActivity.class);
                                intent.putExtra("flag", "rf_module");
                            }
                        } else if (value.equals(context.getString(R.string.ir_module))) {
                            List<RemoteControlModel> rcms = RemoteControlDao.getListByMacAndFlag(context, mac, "ir_module");
                            if (rcms == null || rcms.size() == 0) {
                                Intent intent2 = new Intent(context, RemoteControlPanelIRActivity.class);
                                intent2.putExtra("mac", mac);
                                context.startActivity(intent2);
                                return;
                            } else {
                                intent = new Intent(context, RemoteControlListActivity.class);
                                intent.putExtra("flag", "ir_module");
                            }
                        } else if (value.equals(context.getString(R.string.vd_module))) {
                            Intent intent2 = new Intent(context, VideoActivity.class);
                            intent2.putExtra("devicemac", mac);
                            intent2.putExtra("devicepwd", DeviceDao.getDeviceByMac(context, mac).getPassword());
                            context.startActivity(intent2);
                            return;
                        } else if (value.equals("气感插件")) {
                            String devicemac = deviceModel.getMac();
                            Intent intent2 = new Intent(context, YgHistoryActivity.class);
                            intent2.putExtra("mac", devicemac);
                            context.startActivity(intent2);
                            return;
                        } else {
                            intent = new Intent(context, HumitureActivity.class);
                        }
                        intent.putExtra("mac", mac);
                        intent.putExtra("pwd", deviceModel.getPassword());
                        context.startActivity(intent);
                    }
                }
            });

            // Dispatches the same way as button1, except for the video plugin label.
            button2.setOnClickListener(new View.OnClickListener() {
                @Override
                public void onClick(View v) {
                    DeviceModel deviceModel;
                    Button button = (Button) v;
                    String value = button.getText().toString();
                    if (value.startsWith("USB")) {
                    } else {
                        Intent intent;
                        deviceModel = DeviceDao.getDeviceByMac(context, mac);

                        if (value.equals(context.getString(R.string.rt_module))) {
                            intent = new Intent(context, BodyInductionActivity.class);
                        } else if (value.equals(context.getString(R.string.rf_module))) {
                            List<RemoteControlModel> rcms = RemoteControlDao.getListByMacAndFlag(context, mac, "rf_module");
                            if (rcms == null || rcms.size() == 0) {
                                Intent intent2 = new Intent(context, RemoteControlPanelRFActivity.class);
                                intent2.putExtra("mac", mac);
                                context.startActivity(intent2);
                                return;
                            } else {
                                intent = new Intent(context, RemoteControlListActivity.class);
                                intent.putExtra("flag", "rf_module");
                            }
                        } else if (value.equals(context.getString(R.string.ir_module))) {
                            List<RemoteControlModel> rcms = RemoteControlDao.getListByMacAndFlag(context, mac, "ir_module");
                            if (rcms == null || rcms.size() == 0) {
                                Intent intent2 = new Intent(context, RemoteControlPanelIRActivity.class);
                                intent2.putExtra("mac", mac);
                                context.startActivity(intent2);
                                return;
                            } else {
                                intent = new Intent(context, RemoteControlListActivity.class);
                                intent.putExtra("flag", "ir_module");
                            }
                        } else if (value.equals(context.getString(R.string.vd_module))) {
                            // Unlike button1, the video label does not open VideoActivity here. It
                            // sends a request over XMPP and waits on a progress dialog.
                            String devicemac = deviceModel.getMac();
                            // 请求设备的用户IP，超时则提示
                            String message = "wan_phone%mac%nopassword%" + devicemac + "%getUserIp";
                            XMPPUtil.getInstance(context).sendMessage("xx@getUserIp.smartplug.example", EncryptUtil.encode(message));
                            // The dialog times out after 5000 ms and shows a timeout toast. It is
                            // stored in the adapter field, so a later click on any row replaces
                            // the reference.
                            progressDialog = ShowDialogUtil.showSuperProgressDiaglog(context, context.getResources().getString(R.string.title_alert), context.getResources().getString(R.string.loading), 5000, new SuperProgressDialog.OnTimeOutListener() {
                                @Override
                                public void onTimeOut(SuperProgressDialog dialog) {
                                    Toast.makeText(context, context.getResources().getString(R.string.timeout), Toast.LENGTH_LONG).show();
                                }
                            });
                            return;
                        } else if (value.equals("气感插件")) {
                            String devicemac = deviceModel.getMac();
                            Intent intent2 = new Intent(context, YgHistoryActivity.class);
                            intent2.putExtra("mac", devicemac);
                            context.startActivity(intent2);
                            return;
                        } else {
                            intent = new Intent(context, HumitureActivity.class);
                        }
                        intent.putExtra("mac", mac);
                        intent.putExtra("pwd", deviceModel.getPassword());
                        context.startActivity(intent);
                    }
                }
            });
        } catch (Exception e) {
            e.printStackTrace();
            // A failing row returns null from getView.
            return null;
        }

        return v;
    }
}
