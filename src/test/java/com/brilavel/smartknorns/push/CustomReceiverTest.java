/*
 * Broadcasts the push action with a JSON payload whose name field is set. The test then checks
 * that the app's receiver posted notification 1 with the title "Event tracker" and seven inbox
 * text lines.
 */
package com.brilavel.smartknorns.push;

import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.app.Notification;
import android.app.NotificationManager;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

@RunWith(RobolectricTestRunner.class)
public class CustomReceiverTest {

	@Test
	public void pushBroadcastPostsTheEventNotification() {
		Application app = RuntimeEnvironment.getApplication();
		app.sendBroadcast(new Intent("com.avos.UPDATE_STATUS").putExtra("com.avos.avoscloud.Data", "{\"name\":\"门磁打开\"}"));
		// The receiver runs on the main looper, so idling comes before the notification is looked
		// up.
		shadowOf(Looper.getMainLooper()).idle();
		Notification posted = shadowOf((NotificationManager) app.getSystemService(Context.NOTIFICATION_SERVICE)).getNotification(1);
		assertEquals("Event tracker", posted.extras.getString(Notification.EXTRA_TITLE));
		assertEquals(7, posted.extras.getCharSequenceArray(Notification.EXTRA_TEXT_LINES).length);
	}
}
