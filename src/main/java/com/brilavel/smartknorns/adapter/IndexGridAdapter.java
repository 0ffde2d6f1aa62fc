/*
 * Binds the home grid's shortcut maps to cells. It fills the icon and title, writes the type and
 * id into views that click handlers read back, and toggles the state dot, offline overlay and
 * selection mark from the map's flags.
 */
package com.brilavel.smartknorns.adapter;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tianmeng.smartplugcronus.R;

import java.util.List;
import java.util.Map;

/**
 * 首页设备格子：每格一个快捷方式(HomeDeviceFragment.loadData的map：item_image图标、item_text名称、id、
 * shortcutType、isOn、isOnline、isselected等)。插座格子角上的圆点标开(绿)关(灰)；离线(isOnline为"0")时
 * 图标盖上离线遮罩、不标开关；删除模式下选中(isselected为"1")的格子打勾。隐藏的id、shortcutType供点击时读取，
 * ikair格子的id是它的ikair设备号(deviceMac)
 */
public class IndexGridAdapter extends BaseAdapter {

    private final LayoutInflater inflater;
    private List<Map<String, Object>> list;

    public IndexGridAdapter(Context context, List<Map<String, Object>> list) {
        inflater = LayoutInflater.from(context);
        this.list = list;
    }

    /**
     * Swaps in a new list reference and redraws. Later edits to the old list no longer affect the
     * grid.
     */
    public void refreshData(List<Map<String, Object>> list) {
        this.list = list;
        notifyDataSetChanged();
    }

    @Override
    public int getCount() {
        return list.size();
    }

    @Override
    public Object getItem(int position) {
        return list.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        if (convertView == null) {
            convertView = inflater.inflate(R.layout.index_grid_item, parent, false);
        }
        Map<String, Object> map = list.get(position);
        // A missing type becomes the text "null", which matches neither "ikair" nor "device".
        String shortcutType = map.get("shortcutType") + "";
        ((ImageView) convertView.findViewById(R.id.image)).setImageResource((Integer) map.get("item_image"));
        ((TextView) convertView.findViewById(R.id.title)).setText(map.get("item_text") + "");
        ((TextView) convertView.findViewById(R.id.shortcutType)).setText(shortcutType);
        ((TextView) convertView.findViewById(R.id.id)).setText(map.get(shortcutType.equals("ikair") ? "deviceMac" : "id") + "");

        // Only the text "0" counts as offline, so a missing isOnline is treated as online.
        boolean offline = "0".equals(map.get("isOnline") + "");
        ImageView badge = (ImageView) convertView.findViewById(R.id.item_badge);
        badge.setImageResource("open".equals(map.get("isOn")) ? R.drawable.home_state_on : R.drawable.home_state_off);
        // The dot's image is always set, but it is shown only for online "device" cells. Any isOn
        // value other than "open" shows the off dot.
        badge.setVisibility(shortcutType.equals("device") && !offline ? View.VISIBLE : View.GONE);
        convertView.findViewById(R.id.offlineoverlay).setVisibility(offline ? View.VISIBLE : View.GONE);
        convertView.findViewById(R.id.selectimg).setVisibility("1".equals(map.get("isselected")) ? View.VISIBLE : View.GONE);
        return convertView;
    }
}
