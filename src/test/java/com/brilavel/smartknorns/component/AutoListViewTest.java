/*
 * Checks AutoListView's load-more rule. With a result size of ten and the list idle at its bottom,
 * onLoad runs once, and a second idle before onLoadComplete adds nothing. After a result size of
 * four, an idle at the bottom loads no more.
 */
package com.brilavel.smartknorns.component;

import static org.junit.Assert.assertEquals;

import android.view.View;
import android.widget.AbsListView;
import android.widget.ArrayAdapter;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

import java.util.ArrayList;
import java.util.List;

@RunWith(RobolectricTestRunner.class)
public class AutoListViewTest {

	@Test
	public void loadsNextPageAtBottomUntilAShortPageComes() {
		AutoListView lv = new AutoListView(RuntimeEnvironment.getApplication(), null);
		List<String> rows = new ArrayList<String>();
		for (int i = 0; i < 10; i++) rows.add("row" + i);
		lv.setAdapter(new ArrayAdapter<String>(RuntimeEnvironment.getApplication(), android.R.layout.simple_list_item_1, rows));
		final int[] loads = {0};
		lv.setOnLoadListener(new AutoListView.OnLoadListener() {
			@Override
			public void onLoad() {
				loads[0]++;
			}
		});
		// A 5000 px tall layout holds all ten rows, so the last row is on screen when the idle
		// scroll states are sent.
		lv.measure(View.MeasureSpec.makeMeasureSpec(480, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(5000, View.MeasureSpec.EXACTLY));
		lv.layout(0, 0, 480, 5000);

		lv.setResultSize(10);
		lv.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		lv.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE); // still loading
		assertEquals(1, loads[0]);
		lv.onLoadComplete();
		lv.setResultSize(4);
		lv.onScrollStateChanged(lv, AbsListView.OnScrollListener.SCROLL_STATE_IDLE);
		assertEquals(1, loads[0]);
	}
}
