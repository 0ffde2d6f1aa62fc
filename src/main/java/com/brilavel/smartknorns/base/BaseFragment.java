package com.brilavel.smartknorns.base;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.content.IntentFilter;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilavel.smartknorns.database.model.DeviceModel;

/**
 * Registers a receiver for "norvoro.basebroadcast" and passes every such broadcast to doReceive.
 */
public abstract class BaseFragment extends Fragment{
	private String actionFilterName;
	private BaseReceiver baseReceiver;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		// Registered on the first view creation only and unregistered in onDestroy. This returns a null
		// view, so subclasses must return their own.
		if(baseReceiver==null){
			baseReceiver = new BaseReceiver();
			IntentFilter intentFilter = new IntentFilter();
			intentFilter.addAction("norvoro.basebroadcast");
			getActivity().registerReceiver(baseReceiver,intentFilter);
		}
		super.onCreate(savedInstanceState);
		return null;
	}

	private class BaseReceiver extends BroadcastReceiver{
		@Override
		public void onReceive(Context context, Intent intent) {
			doReceive(intent);	//由子类实现此接口
		}
	}

	public BaseReceiver getBaseReceiver() {
		return baseReceiver;
	}

	public void setBaseReceiver(BaseReceiver baseReceiver) {
		this.baseReceiver = baseReceiver;
	}

	public String getActionFilterName() {
		return actionFilterName;
	}

	public void setActionFilterName(String actionFilterName) {
		this.actionFilterName = actionFilterName;
	}

	@Override
	public void onDestroy() {
		if(baseReceiver!=null){
			// getActivity must still be attached here, or this call fails.
			getActivity().unregisterReceiver(baseReceiver);
			}
		super.onDestroy();
	}

	/**
	 * 此接口为处理广播接收到的消息，此方法为抽象方法，由子类实现，处理每个子类不同的功能
	 * @param intent
	 */
	public  abstract void doReceive(Intent intent);
	/**
	 * 处理设备开关的显示，此方法为抽象方法，由子类实现
	 * @param device 被点击的实体
	 */
	public abstract void showSwitch(DeviceModel device);

}
