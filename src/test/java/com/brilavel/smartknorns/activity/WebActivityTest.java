package com.brilavel.smartknorns.activity;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.webkit.WebView;

import com.brilavel.smartknorns.Phone;
import com.tianmeng.smartplugcronus.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowToast;

/** The in-app browser loads the page its caller gives (here the stand-in's message page) and shares the points page. */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

	@Rule
	public final Phone phone = new Phone();

	@Test
	public void loadsTheGivenPageAndSharesItToWeChat() throws Exception {
		phone.world();
		String url = "http://credit.vendor.example/KCredit/index.php/Home/Message/index?userid=10001";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("url", url);
		WebActivity web = phone.open(WebActivity.class, intent);
		WebView view = web.findViewById(R.id.webView);
		assertEquals(url, shadowOf(view).getLastLoadedUrl());
		web.findViewById(R.id.commonheaderrightbtn).performClick();
		assertEquals(1, shadowOf(view).getReloadInvocations());
		// the page's WeChat share reads the share text, then WeChat (not installed here) refuses it
		shadowOf(view).getWebViewClient().shouldOverrideUrlLoading(view, "doshare://wechat");
		Phone.await(() -> web.getString(R.string.share_no_wechat).equals(ShadowToast.getTextOfLatestToast()));
	}
}
