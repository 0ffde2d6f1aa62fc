/*
 * Each test adds one message to the World's accounts, opens the message screen and waits until its
 * list adapter is set. The first test expects three entries, with the added message at position 2
 * and its title in that row. The second taps the same row and expects WebActivity to be started
 * with the message's link as the url extra.
 */
package com.brilavel.smartknorns.activity;

import static com.brilavel.smartknorns.Phone.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.content.Intent;
import android.widget.ListView;
import android.widget.TextView;

import com.brilavel.smartknorns.Phone;
import com.tianmeng.smartplugcronus.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;

/** System messages: the list shows the cloud's messages (getMessage). */
@RunWith(RobolectricTestRunner.class)
public class MessageActivityTest {

	@Rule
	public final Phone phone = new Phone();

	@Test
	public void listsTheCloudsMessages() throws Exception {
		phone.world().accounts.addMessage("新功能", "场景可以联动了", "1", "");
		MessageActivity screen = phone.open(MessageActivity.class, null);
		ListView list = screen.findViewById(R.id.msglist);
		await(() -> list.getAdapter() != null);
		// Two entries besides the one just added are expected, and the added one sits last.
		assertEquals(3, list.getAdapter().getCount());
		// getView builds the row on demand without a layout pass, which is enough to read its
		// title view.
		TextView title = list.getAdapter().getView(2, null, list).findViewById(R.id.msgtitle);
		assertEquals("新功能", title.getText().toString());
	}

	@Test
	public void tappingAMessageOpensItsPage() throws Exception {
		phone.world().accounts.addMessage("新功能", "场景可以联动了", "1", "http://www.vendor.example/news");
		MessageActivity screen = phone.open(MessageActivity.class, null);
		ListView list = screen.findViewById(R.id.msglist);
		await(() -> list.getAdapter() != null);
		// The row view, position and id all point at position 2, the message added above.
		list.performItemClick(list.getAdapter().getView(2, null, list), 2, 2);
		Intent page = shadowOf(screen).getNextStartedActivity();
		assertEquals(WebActivity.class.getName(), page.getComponent().getClassName());
		assertEquals("http://www.vendor.example/news", page.getStringExtra("url"));
	}
}
