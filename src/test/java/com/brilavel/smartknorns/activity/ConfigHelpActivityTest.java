/*
 * Walks the plug-adding help chain one screen at a time. Each screen is opened from the intent the
 * previous one started, not from a hand-built intent, so the extras each screen forwards are
 * checked on the way. The last part has the set-up screen's help return a result that switches
 * that screen from smart configuration to AP mode.
 */
package com.brilavel.smartknorns.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.content.Intent;
import android.widget.TextView;

import com.brilavel.smartknorns.Phone;
import com.tianmeng.smartplugcronus.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowActivity;
import org.robolectric.shadows.ShadowToast;

/** The help pages of adding a plug, opened from their buttons. */
@RunWith(RobolectricTestRunner.class)
public class ConfigHelpActivityTest {

	@Rule
	public final Phone phone = new Phone();

	/**
	 * Every hop goes through here. The started intent must name the expected class and still carry
	 * devicetype "k2", so a screen that drops or alters the extra fails at the hop where that
	 * happens.
	 */
	private <T extends Activity> T open(Class<T> type, Intent intent) {
		assertEquals(type.getName(), intent.getComponent().getClassName());
		assertEquals("k2", intent.getStringExtra("devicetype"));
		return phone.open(type, intent);
	}

	@Test
	public void helpPagesLeadToSetUpWhoseHelpSwitchesToApMode() {
		// the device tab's "add K2" entry
		ConfigHelpActivity first = open(ConfigHelpActivity.class,
				new Intent(RuntimeEnvironment.getApplication(), ConfigHelpActivity.class).putExtra("devicetype", "k2"));
		first.findViewById(R.id.mini_config_next).performClick();
		ConfigHelp2Activity second = open(ConfigHelp2Activity.class, shadowOf(first).getNextStartedActivity());
		second.findViewById(R.id.alreadyConenction).performClick();
		// With no Wi-Fi connection the button only shows a toast and starts nothing. The next
		// click, after phone.onWifi(), is expected to move on.
		assertEquals("没有连接WLAN", ShadowToast.getTextOfLatestToast());
		phone.onWifi();
		second.findViewById(R.id.alreadyConenction).performClick();
		DeviceConfigureNewActivity setUp = open(DeviceConfigureNewActivity.class, shadowOf(second).getNextStartedActivity());
		assertEquals("智能配置", setUp.commonheadertitle.getText().toString());

		setUp.commonheaderrightbtn.performClick();
		setUp.pop.getContentView().findViewById(R.id.scene_control_menu_edit).performClick();
		// The help screen is started for a result, so its answer can be routed back to this
		// pending request.
		ShadowActivity.IntentForResult forHelp = shadowOf(setUp).getNextStartedActivityForResult();
		HelpActivity help = open(HelpActivity.class, forHelp.intent);
		assertEquals(help.getString(R.string.config_help_ap), ((TextView) help.findViewById(R.id.config_help_text)).getText().toString());
		help.findViewById(R.id.config_help_ap_btn).performClick();
		assertEquals(Activity.RESULT_OK, shadowOf(help).getResultCode());
		// The help screen's own result code and intent are handed back to the set-up screen's
		// request, and that is what changes its title and its devicetype to ap.
		shadowOf(setUp).receiveResult(forHelp.intent, shadowOf(help).getResultCode(), shadowOf(help).getResultIntent());
		assertEquals("AP配置", setUp.commonheadertitle.getText().toString());
		assertEquals("ap", setUp.devicetype);
	}
}
