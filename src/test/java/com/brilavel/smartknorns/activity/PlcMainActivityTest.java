package com.brilavel.smartknorns.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.commonutil.MD5Util;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.XMPPUtil;
import com.brilavel.smartknorns.component.SwitchButton;
import com.brilavel.smartknorns.database.dao.DeviceDao;
import com.brilavel.smartknorns.database.model.DeviceModel;
import com.brilavel.smartknorns.event.XmppReloginEvent;
import com.tianmeng.smartplugcronus.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;

import java.util.concurrent.Callable;

import de.greenrobot.event.EventBus;
import standin.Plug;
import standin.World;

/** The powerline adapter's screen against the stand-in PLC: its Wi-Fi state, attached devices, Wi-Fi off. */
@RunWith(RobolectricTestRunner.class)
public class PlcMainActivityTest {

	@After
	public void stopWorld() {
		World.stop();
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; !condition.call(); i++) {
			assertTrue(i < 300);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	@Test
	public void showsTheAdaptersStateAndTurnsItsWifiOff() throws Exception {
		World world = World.start();
		Context context = RuntimeEnvironment.getApplication();
		world.accounts.sendCheckCode("13800000011");
		world.accounts.checkCode("13800000011", world.accounts.codeFor("13800000011"));
		world.accounts.register("13800000011", MD5Util.MD5("123456"), "13800000011", "0");
		LocalInfoUtil.saveValue(context, "userinfo", "username", "13800000011");
		LocalInfoUtil.saveValue(context, "userinfo", "userpwd", MD5Util.MD5("123456"));
		XMPPUtil.getInstance(context);
		EventBus.getDefault().post(new XmppReloginEvent());
		await(NetUtil::isNetConnect);
		Plug plc = world.plugs.find("28:d9:8a:00:00:06");
		DeviceModel device = new DeviceModel();
		device.setMac(plc.mac);
		device.setName(plc.name);
		device.setVersion(plc.version);
		device.setPassword(plc.password);
		DeviceDao.saveDevice(context, device);
		Intent intent = new Intent(context, PlcMainActivity.class).putExtra("mac", plc.mac);
		ActivityController<PlcMainActivity> controller = Robolectric.buildActivity(PlcMainActivity.class, intent).setup();
		PlcMainActivity screen = controller.get();
		try {
			switchWifiOff(screen, plc);
		} finally {
			controller.pause().stop().destroy(); // it listens on EventBus for set-up events
		}
	}

	private void switchWifiOff(PlcMainActivity screen, Plug plc) throws Exception {
		SwitchButton wifi = screen.findViewById(R.id.plc_wifi_en);
		ListView devices = screen.findViewById(R.id.plc_device_list);
		await(() -> wifi.getChecked() && devices.getAdapter() != null && devices.getAdapter().getCount() == 2);
		TextView first = devices.getAdapter().getView(0, null, devices).findViewById(R.id.scene_data_title);
		assertEquals("小K", first.getText().toString());
		wifi.performClick();
		await(() -> plc.brmode.equals("close"));
		assertEquals(false, wifi.getChecked());
	}
}
