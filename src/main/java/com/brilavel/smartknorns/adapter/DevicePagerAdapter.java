/*
 * Supplies the device screen's pager with a new fragment per page.
 */
package com.brilavel.smartknorns.adapter;

import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentPagerAdapter;

import com.brilavel.smartknorns.fragment.DeviceFragment;
import com.brilavel.smartknorns.fragment.InfraredRayFragment;

/**
 * 设备列表的三页，顺序同DeviceListAcitivty的标签：设备(DeviceFragment，设备列表)、遥控器和其他
 * (InfraredRayFragment，遥控器列表，暂无插件时显示敬请期待)
 */
public class DevicePagerAdapter extends FragmentPagerAdapter {

	public DevicePagerAdapter(FragmentManager fm) {
		super(fm);
	}

	@Override
	public Fragment getItem(int position) {
		// Only page 0 is a DeviceFragment. Pages 1 and 2 both get a fresh InfraredRayFragment,
		// since getCount reports 3.
		if (position == 0) {
			return new DeviceFragment();
		}
		return new InfraredRayFragment();
	}

	@Override
	public int getCount() {
		return 3;
	}
}
