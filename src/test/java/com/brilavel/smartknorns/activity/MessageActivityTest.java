package com.brilavel.smartknorns.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.os.Looper;
import android.widget.ListView;
import android.widget.TextView;

import com.tianmeng.smartplugcronus.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;

import standin.World;

/** System messages: the list shows the cloud's messages (getMessage). */
@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {

	@After
	public void stopWorld() {
		World.stop();
	}

	@Test
	public void listsTheCloudsMessages() throws Exception {
		World.start().accounts.addMessage("新功能", "场景可以联动了", "1", "");
		MessageActivity screen = Robolectric.buildActivity(MessageActivity.class).setup().get();
		ListView list = screen.findViewById(R.id.msglist);
		for (int i = 0; list.getAdapter() == null; i++) {
			assertTrue(i < 200);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertEquals(3, list.getAdapter().getCount());
		TextView title = list.getAdapter().getView(2, null, list).findViewById(R.id.msgtitle);
		assertEquals("新功能", title.getText().toString());
	}
}
