/*
 * Lists firmware entries, one row per HashMap in the given list. It reuses row views through a
 * ViewHolder kept in the view tag. Each row shows an icon and a type label chosen by
 * "fireware_type", plus the title, old version, new version, MAC and "isNewest" texts. A red dot
 * is shown only when "isNewest" is empty.
 */
package com.brilavel.smartknorns.adapter;

import android.content.Context;
import android.content.res.Resources;
import android.graphics.drawable.Drawable;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.tianmeng.smartplugcronus.R;

import java.util.ArrayList;
import java.util.HashMap;

public class FirewareListAdapter extends BaseAdapter {

    private LayoutInflater mInflater;
    private Context context;
    private ArrayList<HashMap<String, String>> map;

    public FirewareListAdapter(Context con, ArrayList<HashMap<String, String>> map) {
        mInflater = LayoutInflater.from(con);
        this.context = con;
        this.map = map;
    }

    public int getCount() {
        return map.size();
    }

    public Object getItem(int position) {
        // Returns the position itself, not the row's map.
        return position;
    }

    public long getItemId(int position) {
        return position;
    }

    public View getView(int position, View convertView, ViewGroup parent) {
        ViewHolder vh;
        // A fresh row is inflated and its child views are cached only when no recycled view is
        // supplied. Otherwise the cached holder is read back from the tag.
        if (convertView == null) {
            vh = new ViewHolder();
            convertView = mInflater.inflate(R.layout.fireware_item, null);
            vh.fireware_title = (TextView) convertView.findViewById(R.id.fireware_title);
            vh.fireware_isnewest = (TextView) convertView.findViewById(R.id.fireware_isnewest);
            vh.fireware_new = (TextView) convertView.findViewById(R.id.fireware_new);
            vh.fireware_old = (TextView) convertView.findViewById(R.id.fireware_old);
            vh.fireware_mac = (TextView) convertView.findViewById(R.id.fireware_mac);
            vh.fireware_type = (TextView) convertView.findViewById(R.id.fireware_type);
            vh.fireware_red_point = (ImageView) convertView.findViewById(R.id.fireware_red_point);
            convertView.setTag(vh);
        } else {
            vh = (ViewHolder) convertView.getTag();
        }
        // Appending "" turns a missing key into the text "null" instead of throwing.
        String mac = map.get(position).get("fireware_mac") + "";
        String type = map.get(position).get("fireware_type") + "";
        Resources res = context.getResources();
        // Type "k2" gets the addscene_type3 icon, both "mini_w" and "mini_b" get addscene_type14,
        // and "k2pro" gets addscene_type17. Any other type sets nothing, so a recycled row keeps
        // the icon and type text from its previous item.
        if (type.equals("k2")) {
            Drawable br_icon = res.getDrawable(R.drawable.addscene_type3);
            // setCompoundDrawables draws nothing until bounds are set, so the drawable gets its
            // own minimum size first.
            br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
            vh.fireware_title.setCompoundDrawables(br_icon, null, null, null);
            vh.fireware_type.setText("k2");
        } else if (type.equals("mini_w")) {
            Drawable br_icon = res.getDrawable(R.drawable.addscene_type14);
            br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
            vh.fireware_title.setCompoundDrawables(br_icon, null, null, null);
            vh.fireware_type.setText("mini_w");
        } else if (type.equals("mini_b")) {
            Drawable br_icon = res.getDrawable(R.drawable.addscene_type14);
            br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
            vh.fireware_title.setCompoundDrawables(br_icon, null, null, null);
            vh.fireware_type.setText("mini_b");
        } else if (type.equals("k2pro")) {
            Drawable br_icon = res.getDrawable(R.drawable.addscene_type17);
            br_icon.setBounds(0, 0, br_icon.getMinimumWidth(), br_icon.getMinimumHeight());
            vh.fireware_title.setCompoundDrawables(br_icon, null, null, null);
            vh.fireware_type.setText("k2pro");
        }
        vh.fireware_mac.setText(mac);
        vh.fireware_title.setText(map.get(position).get("firewaretitle") + "");
        vh.fireware_old.setText(map.get(position).get("firewareold") + "");
        vh.fireware_new.setText(map.get(position).get("firewarenew") + "");
        String isNewest = map.get(position).get("isNewest") + "";
        // The red dot appears only for an empty "isNewest" string. A missing key becomes "null",
        // which hides the dot.
        if ("".equals(isNewest)) {
            vh.fireware_isnewest.setText(map.get(position).get("isNewest") + "");
            vh.fireware_red_point.setVisibility(View.VISIBLE);
        } else {
            vh.fireware_isnewest.setText(map.get(position).get("isNewest") + "");
            vh.fireware_red_point.setVisibility(View.GONE);
        }
        return convertView;
    }

    /**
     * Holds the child views found once per inflated row, so recycled rows skip the findViewById
     * lookups.
     */
    private static class ViewHolder {
        private TextView fireware_title;
        private TextView fireware_isnewest;
        private TextView fireware_new;
        private TextView fireware_old;
        private TextView fireware_mac;
        private TextView fireware_type;
        private ImageView fireware_red_point;
    }
}
