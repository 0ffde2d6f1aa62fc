/*
 * Drives a home-screen widget that shows one stored device and lets the user step through the
 * device list, toggle the device or its light, or start speech. Every button gets a broadcast
 * PendingIntent back to this provider, with a "custom:N" data URI where N is the button code.
 * onReceive reads N from that URI. It sends toggle and speech requests to WidgetService, or opens
 * SpeechSetActivity. The selected device's position lives under "macIndex" in the "widgetValue"
 * preferences, which both onReceive and updateAppWidget read.
 */
package com.brilavel.smartknorns.provider;

import android.app.PendingIntent;
import android.appwidget.AppWidgetManager;
import android.appwidget.AppWidgetProvider;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.RemoteViews;

import com.brilavel.smartknorns.activity.SpeechSetActivity;
import com.brilavel.smartknorns.commonutil.LogUtil;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.dao.ShortcutDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.database.model.ShortCutModel;
import com.brilavel.smartknorns.service.WidgetService;
import com.tianmeng.smartplugcronus.R;

import java.util.List;

public class FirstWidgetProvider extends AppWidgetProvider {
	/**
	 * Layout that the provider methods fill in and then push to the widget manager; initView
	 * writes into whatever instance is current.
	 */
	private RemoteViews rv;
	/**
	 * Device list kept on the instance; onReceive loads it only when still null, while
	 * updateAppWidget reloads it on each call.
	 */
	private List<DeviceModel> devices;
	private DeviceModel dm;

	/**
	 * Button codes carried in the click URI; each one selects one branch in onReceive.
	 */
	private final int CLICK_DEVICE = 0;
	private final int CLICK_LIGHT = 1;
	private final int CLICK_UP = 2;
	private final int CLICK_LOW = 3;
	private final int CLICK_SPEECH = 4;
	private final int CLICK_SPEECHSET = 5;

	/**
	 * 每次widget显示都会启动一次这个方法
	 */
	@Override
	public void onUpdate(Context context, AppWidgetManager appWidgetManager,
			int[] appWidgetIds) {

		final int N = appWidgetIds.length;
		for (int i = 0; i < N; i++) {
			int appWidgetId = appWidgetIds[i];
			// Each widget id is rebuilt on its own with fresh views and click handlers.
			updateAppWidget(context, appWidgetManager, appWidgetId);
		}
		LogUtil.logMsg(context, "!!!!!!!!!!!!!!!!!!===onUpdate");
	}

	/**
	 * 当点击widget中按钮时会触发这个方法
	 */
	@Override
	public void onReceive(Context context, Intent intent) {
		LogUtil.logMsg(context, "!!!!!!!!!!!!!!!!!!===onReceive");
		super.onReceive(context, intent);
		
		// The superclass call runs first, so on an update broadcast onUpdate may already have
		// filled the list and this load is skipped.
		if (devices == null)devices = DeviceDao.getAllDeviceForWidget(context);
		
		SharedPreferences sp = context.getSharedPreferences("widgetValue",
				Context.MODE_PRIVATE);
		// Defaults to 0 when no device has been picked yet; an index past the list size falls
		// back to 0.
		int macIndex = sp.getInt("macIndex", 0);
		// With no devices nothing is drawn or pushed, and any button click is ignored.
		if (devices.isEmpty()) return;
		if (macIndex >= devices.size()) macIndex = 0;
		dm = devices.get(macIndex);
		LogUtil.logMsg(context, "!!!!!!!!!!!!!!!!!!===onReceive");
		
		
		// Views are created here only when none exist yet; they get click handlers because the
		// update below replaces the whole layout, and without handlers the buttons would stop
		// responding.
		if(rv == null) {
			rv = new RemoteViews(context.getPackageName(),
					R.layout.widget_layout);
			setClickIntents(context);
		}
		
		
		// 处理按钮点击
		if (intent.hasCategory(Intent.CATEGORY_ALTERNATIVE)) {
			Uri data = intent.getData();
			// The scheme-specific part is the digits after "custom:", for example "custom:2" gives
			// 2 (CLICK_UP).
			int buttonID = Integer.parseInt(data.getSchemeSpecificPart());
			if (buttonID == CLICK_DEVICE) {
				Bundle bd = new Bundle();
				bd.putString("type", "device");
				bd.putString("mac", dm.getMac());
				Intent it = new Intent(context, WidgetService.class);
				it.putExtras(bd);
				context.startService(it);
				
				// The loading text takes the place of the controls while the service handles the
				// toggle.
				rv.setViewVisibility(R.id.loading_txt,View.VISIBLE);
				rv.setViewVisibility(R.id.main_layout,View.GONE);
			}
			if (buttonID == CLICK_LIGHT) {
				Bundle bd = new Bundle();
				bd.putString("type", "light");
				bd.putString("mac", dm.getMac());
				Intent it = new Intent(context, WidgetService.class);
				it.putExtras(bd);
				context.startService(it);
				
				rv.setViewVisibility(R.id.loading_txt,View.VISIBLE);
				rv.setViewVisibility(R.id.main_layout,View.GONE);
			}
			if (buttonID == CLICK_UP) {
				// 切换选中的设备
				macIndex++;
				if (macIndex == devices.size())
					macIndex = 0;
				// commit() writes at once, so the next click reads the new index.
				sp.edit().putInt("macIndex", macIndex).commit();
			}
			if (buttonID == CLICK_LOW) {
				// 切换选中的设备
				macIndex--;
				if (macIndex == -1)
					macIndex = devices.size()-1;
				sp.edit().putInt("macIndex", macIndex).commit();
			}
			if (buttonID == CLICK_SPEECH) {
				Bundle bd = new Bundle();
				bd.putString("type", "speech");
				Intent it = new Intent(context, WidgetService.class);
				it.putExtras(bd);
				context.startService(it);

			}
			if (buttonID == CLICK_SPEECHSET) {
				Intent it = new Intent(context, SpeechSetActivity.class);
				it.setFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
				context.startActivity(it);
			}
		}

		// The device is looked up again because the up and down buttons may have just changed
		// macIndex.
		dm = devices.get(macIndex);
		rv.setTextViewText(R.id.widgetButton, dm.getName() + "\n(" + dm.getMac() + ")");
		initView(dm);
		
		// 更新 widget  
		AppWidgetManager appWidgetManger = AppWidgetManager.getInstance(context);
		// Every placed instance of this widget gets the same views, so all of them show the same
		// device.
		int[] appIds = appWidgetManger.getAppWidgetIds(new ComponentName(context,
						FirstWidgetProvider.class));
		appWidgetManger.updateAppWidget(appIds, rv);

	}

	public void updateAppWidget(Context context, AppWidgetManager appWidgeManger, int appWidgetId) {
		LogUtil.logMsg(context, "!!!!!!!!!!!!!!!!!!===updateAppWidget");
		// Each call starts from a fresh layout, so nothing left over from onReceive carries into
		// it.
		rv = new RemoteViews(context.getPackageName(),R.layout.widget_layout);

		SharedPreferences sp = context.getSharedPreferences("widgetValue",Context.MODE_PRIVATE);
		int macIndex = sp.getInt("macIndex", 0);
		devices = DeviceDao.getAllDeviceForWidget(context);
		// A stored index past the end of a shorter list falls back to the first device.
		if (!devices.isEmpty()) initView(devices.get(macIndex < devices.size() ? macIndex : 0));
		
		// 设置点击按钮事件
		PendingIntent pendingIntent = getPendingIntent(context, CLICK_DEVICE);
		rv.setOnClickPendingIntent(R.id.device_state, pendingIntent);
		rv.setOnClickPendingIntent(R.id.device_btn, pendingIntent);
		
		PendingIntent pendingRightIntent = getPendingIntent(context,CLICK_LIGHT);
		rv.setOnClickPendingIntent(R.id.lightstate, pendingRightIntent);
		rv.setOnClickPendingIntent(R.id.light_btn, pendingRightIntent);
		
		PendingIntent pendingUpIntent = getPendingIntent(context, CLICK_UP);
		rv.setOnClickPendingIntent(R.id.up_btn,pendingUpIntent);
		
		PendingIntent pendingLowIntent = getPendingIntent(context, CLICK_LOW);
		rv.setOnClickPendingIntent(R.id.low_btn, pendingLowIntent);
		
		PendingIntent pendingSpeechIntent = getPendingIntent(context, CLICK_SPEECH);
		rv.setOnClickPendingIntent(R.id.speech_btn, pendingSpeechIntent);
		
		PendingIntent pendingSpeechSetIntent = getPendingIntent(context, CLICK_SPEECHSET);
		rv.setOnClickPendingIntent(R.id.speech_set_btn, pendingSpeechSetIntent);
		
		// 更新 widget
		appWidgeManger.updateAppWidget(appWidgetId, rv);

	}

	/**
	 * 监听的点击事件
	 */
	private PendingIntent getPendingIntent(Context context, int buttonId) {
		Intent intent = new Intent();
		intent.setClass(context, FirstWidgetProvider.class);
		intent.addCategory(Intent.CATEGORY_ALTERNATIVE);
		intent.setData(Uri.parse("custom:" + buttonId));
		// All of these share request code 0. They stay separate PendingIntents only because their
		// data URIs differ, and intent matching compares data.
		PendingIntent pi = PendingIntent.getBroadcast(context, 0, intent, 0);
		return pi;
	}

	private void setClickIntents(Context context) {
		PendingIntent deviceIntent = getPendingIntent(context, CLICK_DEVICE);
		rv.setOnClickPendingIntent(R.id.device_state, deviceIntent);
		rv.setOnClickPendingIntent(R.id.device_btn, deviceIntent);
		PendingIntent lightIntent = getPendingIntent(context, CLICK_LIGHT);
		rv.setOnClickPendingIntent(R.id.lightstate, lightIntent);
		rv.setOnClickPendingIntent(R.id.light_btn, lightIntent);
		rv.setOnClickPendingIntent(R.id.up_btn, getPendingIntent(context, CLICK_UP));
		rv.setOnClickPendingIntent(R.id.low_btn, getPendingIntent(context, CLICK_LOW));
		rv.setOnClickPendingIntent(R.id.speech_btn, getPendingIntent(context, CLICK_SPEECH));
		rv.setOnClickPendingIntent(R.id.speech_set_btn, getPendingIntent(context, CLICK_SPEECHSET));
	}

	@Override
	public void onEnabled(Context context) {
		
		LogUtil.logMsg(context, "!!!!!!!!!!!!!!!!!!===onEnabled");
		// Nothing to show while the shortcut list is empty.
		List<ShortCutModel> dms = ShortcutDao.getShortDeviceList(context, 1);
		if (dms.isEmpty()) return;

		//第一次使用窗口小部件时，显示快捷方式列表中的第一个设备
		rv = new RemoteViews(context.getPackageName(),R.layout.widget_layout);
		
		// The shortcut entry supplies only a MAC; the full device record is looked up by it.
		DeviceModel dm = DeviceDao.getDeviceByMac(context, dms.get(0).getDeviceMac());
		initView(dm);
		rv.setTextViewText(R.id.widgetButton, dm.getName() + "\n(" + dm.getMac() + ")");

		super.onEnabled(context);
	}

	private void initView(DeviceModel dm){
		// Versions 2 and 5 show the light row, and 1, 3 and 4 hide it. Any other version leaves
		// the image and light row as they were.
		if (dm.getVersion() == 1) {
			rv.setViewVisibility(R.id.light_layout, View.GONE);
			rv.setImageViewResource(R.id.device_img,R.drawable.addscene_type2);
		} else if (dm.getVersion() == 2) {
			rv.setViewVisibility(R.id.light_layout, View.VISIBLE);
			rv.setImageViewResource(R.id.device_img,R.drawable.addscene_type3);
		} else if (dm.getVersion() ==3) {
			rv.setViewVisibility(R.id.light_layout, View.GONE);
			rv.setImageViewResource(R.id.device_img,R.drawable.addscene_type14);
		} else if (dm.getVersion() ==4) {
			rv.setViewVisibility(R.id.light_layout, View.GONE);
			rv.setImageViewResource(R.id.device_img,R.drawable.addscene_type14);
		} else if (dm.getVersion() ==5) {
			rv.setViewVisibility(R.id.light_layout, View.VISIBLE);
			rv.setImageViewResource(R.id.device_img,R.drawable.addscene_type17);
		}

		// Only the exact string "open" counts as on; null or any other status shows the off icon
		// and text.
		if ("open".equals(dm.getStatus())) {
			rv.setImageViewResource(R.id.device_state,R.drawable.widget_smart_plug_on);
			rv.setTextViewText(R.id.device_btn, "插座ON");
		} else {
			rv.setImageViewResource(R.id.device_state,R.drawable.widget_smart_plug_off);
			rv.setTextViewText(R.id.device_btn, "插座OFF");
		}

		// The light follows the same rule, using the light status.
		if ("open".equals(dm.getLightStatus())) {
			rv.setImageViewResource(R.id.lightstate,R.drawable.widget_light_on);
			rv.setTextViewText(R.id.light_btn, "小夜灯ON");
		} else {
			rv.setImageViewResource(R.id.lightstate,R.drawable.widget_light_off);
			rv.setTextViewText(R.id.light_btn, "小夜灯OFF");
		}
	}
}
