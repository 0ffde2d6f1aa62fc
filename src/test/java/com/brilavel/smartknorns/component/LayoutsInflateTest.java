package com.brilavel.smartknorns.component;

import static org.junit.Assert.assertTrue;

import android.view.ContextThemeWrapper;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;

import com.tianmeng.smartplugcronus.R;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;

/** Every layout that names one of the project's own views (or DragSortListView) inflates, and the view is there. */
@RunWith(RobolectricTestRunner.class)
public class LayoutsInflateTest {

	@Test
	public void layoutsNamingCustomViewsInflate() {
		int[] layouts = {R.layout.add_delay_mini, R.layout.auto_blackout, R.layout.auto_blackout_detail,
				R.layout.body_response, R.layout.device_detail, R.layout.device_detail_info, R.layout.energy_count,
				R.layout.home_discover_pannel, R.layout.humiture_temp, R.layout.index_fragment,
				R.layout.mc_advance_setting, R.layout.mc_listview, R.layout.night_light, R.layout.plc_main,
				R.layout.scene_detail, R.layout.scene_linkage_set, R.layout.scene_list, R.layout.setinfo,
				R.layout.timerlistitem, R.layout.timersetting, R.layout.web_layout,
				R.layout.wificonfigure_new_fragment, R.layout.yg_listview};
		LayoutInflater inflater = LayoutInflater.from(new ContextThemeWrapper(RuntimeEnvironment.getApplication(), R.style.AppTheme));
		for (int layout : layouts) {
			View root = inflater.inflate(layout, null);
			assertTrue(RuntimeEnvironment.getApplication().getResources().getResourceEntryName(layout), countOwnViews(root) > 0);
		}
	}

	private int countOwnViews(View v) {
		String name = v.getClass().getName();
		int n = name.startsWith("com.brilavel.") || name.startsWith("com.mobeta.") ? 1 : 0;
		if (v instanceof ViewGroup && !(v instanceof android.widget.AdapterView)) {
			for (int i = 0; i < ((ViewGroup) v).getChildCount(); i++) {
				n += countOwnViews(((ViewGroup) v).getChildAt(i));
			}
		}
		return n;
	}
}
