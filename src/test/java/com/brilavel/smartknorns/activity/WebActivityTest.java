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

/** The in-app browser loads the page its caller gives (here the stand-in's message page). */
@RunWith(RobolectricTestRunner.class)
public class WebActivityTest {

	@Rule
	public final Phone phone = new Phone();

	@Test
	public void loadsTheGivenPage() {
		String url = "http://credit.vendor.example/KCredit/index.php/Home/Message/index?userid=10001";
		Intent intent = new Intent(RuntimeEnvironment.getApplication(), WebActivity.class).putExtra("url", url);
		WebActivity web = phone.open(WebActivity.class, intent);
		WebView view = web.findViewById(R.id.webView);
		assertEquals(url, shadowOf(view).getLastLoadedUrl());
		web.findViewById(R.id.commonheaderrightbtn).performClick();
		assertEquals(1, shadowOf(view).getReloadInvocations());
	}
}
