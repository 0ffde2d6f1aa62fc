/*
 * Builds, but does not show, a popup with a title, a message and a list whose taps go to the
 * caller's listener. The caller must position it with showAtLocation and dismiss it, usually from
 * inside the listener.
 */
package com.brilavel.smartknorns.commonutil;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.ListView;
import android.widget.PopupWindow;
import android.widget.TextView;

import com.tianmeng.smartplugcronus.R;

/**
 * 弹出框工具
 */
public class DialogUtil {

	/**
	 * 标题、说明和一列选项的弹出框，点选项回调listener；由调用者showAtLocation和dismiss
	 */
	public static PopupWindow initPop(Context context, String title, String msg,
			AdapterView.OnItemClickListener listener, ArrayAdapter<String> adapter) {
		// Inflated with no parent because the popup supplies the window. Root layout params in the
		// XML are therefore ignored, and the width and height below apply.
		View view = LayoutInflater.from(context).inflate(R.layout.dialog_pop, null);
		((TextView) view.findViewById(R.id.pop_title)).setText(title);
		((TextView) view.findViewById(R.id.pop_msg)).setText(msg);
		ListView list = (ListView) view.findViewById(R.id.pop_list);
		list.setAdapter(adapter);
		list.setOnItemClickListener(listener);
		// Full width and content height. Focusable is true, so the popup's list receives touch and
		// key input while it is shown.
		return new PopupWindow(view, ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.WRAP_CONTENT, true);
	}
}
