/*
 * Holds one timer row's child views, so an adapter can look each child up once per row instead of
 * calling findViewById on every bind. Each getter searches baseView the first time it is called
 * and returns the stored reference afterwards. A cache belongs to the single row it was built
 * with, so one must be created per inflated row and not shared between rows.
 */
package com.brilavel.smartknorns.cache;

import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;

import com.brilavel.smartknorns.component.SwitchButton;
import com.tianmeng.smartplugcronus.R;

/**
 * 定时列表一行（timerlistitem）的控件缓存：放在行的 tag 里，控件第一次取时查找一次
 */
public class TimerCache {

	/**
	 * The row whose children are searched. It is fixed at construction, so every cached view
	 * belongs to this row.
	 */
	private View baseView;
	private TextView onTime;
	private TextView offTime;
	private TextView open_realtime;
	private TextView close_realtime;
	private TextView openText;
	private TextView closeText;
	private TextView repeat_date;
	private TextView timerid;
	private TextView openen;
	private TextView closeen;
	private ImageView timer_img;
	private SwitchButton timeset_en;

	/**
	 * No lookups happen here. Each child stays null until its getter is first called.
	 */
	public TimerCache(View baseView) {
		this.baseView = baseView;
	}

	public TextView getOnTime() {
		// null means not looked up yet. If the layout has no such id, findViewById keeps returning
		// null and the lookup is repeated on each call.
		if (onTime == null) {
			onTime = (TextView) baseView.findViewById(R.id.onTime);
		}
		return onTime;
	}

	public TextView getOffTime() {
		if (offTime == null) {
			offTime = (TextView) baseView.findViewById(R.id.offTime);
		}
		return offTime;
	}

	public TextView getOpen_realtime() {
		if (open_realtime == null) {
			open_realtime = (TextView) baseView.findViewById(R.id.open_realtime);
		}
		return open_realtime;
	}

	public TextView getClose_realtime() {
		if (close_realtime == null) {
			close_realtime = (TextView) baseView.findViewById(R.id.close_realtime);
		}
		return close_realtime;
	}

	public TextView getOpenText() {
		if (openText == null) {
			openText = (TextView) baseView.findViewById(R.id.openText);
		}
		return openText;
	}

	public TextView getCloseText() {
		if (closeText == null) {
			closeText = (TextView) baseView.findViewById(R.id.closeText);
		}
		return closeText;
	}

	public TextView getRepeat_date() {
		if (repeat_date == null) {
			repeat_date = (TextView) baseView.findViewById(R.id.repeat_date);
		}
		return repeat_date;
	}

	public TextView getTimerid() {
		if (timerid == null) {
			timerid = (TextView) baseView.findViewById(R.id.timerid);
		}
		return timerid;
	}

	public TextView getOpenen() {
		if (openen == null) {
			openen = (TextView) baseView.findViewById(R.id.openen);
		}
		return openen;
	}

	public TextView getCloseen() {
		if (closeen == null) {
			closeen = (TextView) baseView.findViewById(R.id.closeen);
		}
		return closeen;
	}

	/**
	 * Only this getter and getTimeset_en return a type other than TextView. The casts require the
	 * layout's views to be of these exact kinds.
	 */
	public ImageView getTimer_img() {
		if (timer_img == null) {
			timer_img = (ImageView) baseView.findViewById(R.id.timer_img);
		}
		return timer_img;
	}

	public SwitchButton getTimeset_en() {
		// The cast to the custom SwitchButton throws ClassCastException on first use if the
		// timeset_en view is any other type.
		if (timeset_en == null) {
			timeset_en = (SwitchButton) baseView.findViewById(R.id.timeset_en);
		}
		return timeset_en;
	}
}
