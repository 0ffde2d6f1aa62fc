/*
 * Hosts the four home tabs: checking a button in the main_tabs group calls showTab. In one
 * transaction, showTab detaches every other tab's fragment and adds or reattaches the chosen one
 * under the tag "tab<i>". onCreate also starts the XMPP connection and the LAN broadcast service
 * before it selects the device tab.
 */
package com.brilavel.smartknorns;

import android.content.Intent;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.support.v4.app.FragmentManager;
import android.support.v4.app.FragmentTransaction;
import android.widget.RadioGroup;

import com.brilavel.smartknorns.base.SuperBaseActivity;
import com.brilavel.smartknorns.commonutil.XMPPUtil;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.brilavel.smartknorns.fragment.HomeDeviceFragment;
import com.brilavel.smartknorns.fragment.HomeDiscoverFragment;
import com.brilavel.smartknorns.fragment.HomeMyInfoFragment;
import com.brilavel.smartknorns.fragment.HomeSceneFragment;
import com.brilavel.smartknorns.service.BaseUdpBroadcastService;
import com.tianmeng.smartplugcronus.R;

/**
 * 主界面：底部四个标签(设备、场景、发现、我)，各显示一个Fragment。切换标签时隐去的Fragment被detach
 * (保留实例，再显示时重新onCreateView)。根视图R.id.mainview供Fragment定位弹出窗口，userid(父类)供Fragment读取。
 */
public class MainActivity extends SuperBaseActivity {

	/**
	 * 各标签的Fragment，顺序同tabIds
	 */
	private final Class<?>[] tabFragments = {
			HomeDeviceFragment.class,
			HomeSceneFragment.class,
			HomeDiscoverFragment.class,
			HomeMyInfoFragment.class,
	};

	/**
	 * Radio button ids; index i here pairs with tabFragments[i] and with the fragment tag "tab"+i,
	 * so both arrays must keep the same length and order.
	 */
	private final int[] tabIds = { R.id.tab_device, R.id.tab_scene, R.id.tab_discover, R.id.tab_myinfo };

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.main_tab);
		// 登录后连上云端的XMPP(帐号来自userinfo)，设备命令才能走外网
		XMPPUtil.getInstance(this);
		startService(new Intent(this, BaseUdpBroadcastService.class)); // 局域网心跳，发现插座
		RadioGroup tabs = (RadioGroup) findViewById(R.id.main_tabs);
		tabs.setOnCheckedChangeListener(new RadioGroup.OnCheckedChangeListener() {
			@Override
			public void onCheckedChanged(RadioGroup group, int checkedId) {
				showTab(checkedId);
			}
		});
		// Checking the default tab fires the listener, which builds the first fragment; without
		// this call the content area would stay empty.
		tabs.check(R.id.tab_device);
	}

	/**
	 * Fragments are looked up by tag rather than held in fields, so after the activity is
	 * recreated the manager's restored instances are reused. Example: for tab_scene the loop
	 * reaches i=1; tab0, if present, is detached; tab1 is null on the first visit and is
	 * instantiated into realtabcontent; on later visits it is only attached.
	 */
	private void showTab(int tabId) {
		FragmentManager fm = getSupportFragmentManager();
		FragmentTransaction ft = fm.beginTransaction();
		for (int i = 0; i < tabIds.length; i++) {
			Fragment fragment = fm.findFragmentByTag("tab" + i);
			if (tabIds[i] != tabId) {
				if (fragment != null) {
					ft.detach(fragment);
				}
			} else if (fragment == null) {
				ft.add(R.id.realtabcontent, Fragment.instantiate(this, tabFragments[i].getName()), "tab" + i);
			} else {
				ft.attach(fragment);
			}
		}
		ft.commitNow(); // 立即执行：check()回调两次，第二次须找到第一次加的Fragment
	}

	/**
	 * The base class's event, broadcast and header hooks do nothing on this screen.
	 */
	@Override
	public void XmppConnectionEvent(XmppConnectionEvent xmppConnectionEvent) {
	}

	@Override
	public void doReceive(Intent intent) {
	}

	@Override
	public void initHongMiHeader() {
	}
}
