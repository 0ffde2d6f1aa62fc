package com.brilavel.smartknorns.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.ConnectivityManager;
import android.net.NetworkInfo;
import android.widget.TextView;

import com.tianmeng.smartplugcronus.R;

import java.util.ArrayList;
import java.util.List;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowNetworkInfo;
import org.robolectric.shadows.ShadowToast;

/** The help pages of adding a plug, opened from their buttons. */
@RunWith(RobolectricTestRunner.class)
public class ConfigHelpActivityTest {

	private final List<ActivityController<?>> screens = new ArrayList<ActivityController<?>>();

	@After
	public void close() {
		for (ActivityController<?> screen : screens) {
			screen.pause().stop().destroy();
		}
	}

	private <T extends Activity> T open(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		assertEquals("k2", intent.getStringExtra("devicetype"));
		ActivityController<T> screen = Robolectric.buildActivity(type, intent).setup();
		screens.add(screen);
		return screen.get();
	}

	@Test
	public void helpPagesLeadToSetUpWhoseHelpSwitchesToApMode() {
		// the device tab's "add K2" entry
		ConfigHelpActivity first = open(ConfigHelpActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ConfigHelpActivity.class).putExtra("devicetype", "k2"));
		first.findViewById(R.id.mini_config_next).performClick();
		ConfigHelp2Activity second = open(ConfigHelp2Activity.class, shadowOf(first).getNextStartedActivity());
		second.findViewById(R.id.alreadyConenction).performClick();
		assertEquals("没有连接WLAN", ShadowToast.getTextOfLatestToast());
		shadowOf((ConnectivityManager) second.getSystemService(Context.CONNECTIVITY_SERVICE)).setNetworkInfo(ConnectivityManager.TYPE_WIFI,
				ShadowNetworkInfo.newInstance(NetworkInfo.DetailedState.CONNECTED, ConnectivityManager.TYPE_WIFI, 0, true, NetworkInfo.State.CONNECTED));
		second.findViewById(R.id.alreadyConenction).performClick();
		DeviceConfigureNewActivity setUp = open(DeviceConfigureNewActivity.class, shadowOf(second).getNextStartedActivity());
		assertEquals("智能配置", setUp.commonheadertitle.getText().toString());

		setUp.commonheaderrightbtn.performClick();
		setUp.pop.getContentView().findViewById(R.id.scene_control_menu_edit).performClick();
		ShadowActivity.IntentForResult forHelp = shadowOf(setUp).getNextStartedActivityForResult();
		HelpActivity help = open(HelpActivity.class, forHelp.intent);
		assertEquals(help.getString(R.string.config_help_ap), ((TextView) help.findViewById(R.id.config_help_text)).getText().toString());
		help.findViewById(R.id.config_help_ap_btn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(help).getResultCode());
		shadowOf(setUp).receiveResult(forHelp.intent, shadowOf(help).getResultCode(), shadowOf(help).getResultIntent());
		assertEquals("AP配置", setUp.commonheadertitle.getText().toString());
		assertEquals("ap", setUp.devicetype);
	}
}
