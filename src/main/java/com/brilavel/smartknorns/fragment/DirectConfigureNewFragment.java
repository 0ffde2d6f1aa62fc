/*
 * Shows the direct-configuration page: one button opens the system Wi-Fi settings and flags that
 * configuring began, and the other has the host activity switch configuration mode.
 */
package com.brilavel.smartknorns.fragment;

import android.content.Intent;
import android.os.Bundle;
import android.provider.Settings;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.brilavel.smartknorns.activity.DeviceConfigureNewActivity;
import com.tianmeng.smartplugcronus.R;

/**
 * 直连配置：手机直接连插座自己的热点(0K_SP3_xxxxxx)，不经路由器控制插座。连上后由BaseUdpBroadcastService
 * 的心跳找到插座(直连时发往插座地址)并加到首页。可切回无线配置
 */
public class DirectConfigureNewFragment extends Fragment {

	/**
	 * Public so the host can read it; it is set to true before the Wi-Fi settings open and is
	 * never reset in this class.
	 */
	public boolean isStartedConfigure = false;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container, Bundle savedInstanceState) {
		View rootView = inflater.inflate(R.layout.directconfigure_new_fragment, container, false);
		rootView.findViewById(R.id.direct_wifi_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				isStartedConfigure = true;
				startActivity(new Intent(Settings.ACTION_WIFI_SETTINGS));
			}
		});
		// The cast ties this fragment to DeviceConfigureNewActivity; if any other activity hosts
		// it, the click throws ClassCastException.
		rootView.findViewById(R.id.direct_back_btn).setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				((DeviceConfigureNewActivity) getActivity()).changeNetConfigure();
			}
		});
		return rootView;
	}
}
