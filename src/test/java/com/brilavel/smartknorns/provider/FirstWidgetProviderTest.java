/*
 * Places FirstWidgetProvider's widget on Robolectric's home screen and drives it by clicking views
 * in the widget's inflated layout. A click can start a service; tap() forwards that start to one
 * WidgetService controller, created on first need, with start ids 1, 2, 3 and so on. The
 * HomeScreen shadow is installed through @Config so that updates addressed to the provider reach
 * the views returned by getViewFor. The voice test sets the recognizer's heard text through a
 * system property, which @After clears.
 */
package com.brilavel.smartknorns.provider;

import static com.brilavel.smartknorns.Phone.await;
import static org.junit.Assert.assertEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.Application;
import android.appwidget.AppWidgetManager;
import android.content.ComponentName;
import android.content.Context;
import android.content.Intent;
import android.os.Looper;
import android.view.View;
import android.widget.RemoteViews;
import android.widget.TextView;

import com.brilavel.smartknorns.Phone;
import com.brilavel.smartknorns.database.dao.SpeechDao;
import com.brilavel.smartknorns.database.model.SceneDetailModel;
import com.brilavel.smartknorns.database.model.SpeechModel;
import com.brilavel.smartknorns.service.WidgetService;
import com.iflytek.cloud.SpeechRecognizer;
import com.tianmeng.smartplugcronus.R;

import net.tsz.afinal.FinalDb;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ServiceController;
import org.robolectric.annotation.Config;
import org.robolectric.annotation.Implementation;
import org.robolectric.annotation.Implements;
import org.robolectric.shadows.ShadowAppWidgetManager;


import standin.Plug;
import standin.World;

/** The home-screen widget with the two stand-in plugs: it shows them in turn, its button switches them, its voice button runs a scene. */
@RunWith(RobolectricTestRunner.class)
@Config(shadows = FirstWidgetProviderTest.HomeScreen.class)
public class FirstWidgetProviderTest {

	/** Robolectric's home screen, also taking the updates the app sends to all its widgets at once. */
	@Implements(AppWidgetManager.class)
	public static class HomeScreen extends ShadowAppWidgetManager {
		@Implementation
		protected void updateAppWidget(ComponentName provider, RemoteViews views) {
			// Sends the views to every widget id of this provider, so the placed widget's views
			// change when the app updates by ComponentName.
			updateAppWidget(getAppWidgetIds(provider), views);
		}
	}

	@Rule
	public final Phone phone = new Phone();
	private final Application app = RuntimeEnvironment.getApplication();
	private Plug k2, k1;
	private ServiceController<WidgetService> service;
	/**
	 * Counts forwarded starts so each startCommand gets a new start id.
	 */
	private int starts;

	@After
	public void forgetTheVoice() {
		// Clearing the property keeps a phrase heard in one test from reaching the next test in
		// the same JVM.
		System.clearProperty(SpeechRecognizer.HEARD);
	}

	/** Taps a view of the widget and hands the widget service the start the tap asks for, if any. */
	private void tap(View widget, int id) {
		widget.findViewById(id).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		Intent start = shadowOf(app).getNextStartedService();
		// A tap may start no service, for example paging with no plugs, and then nothing is
		// forwarded.
		if (start != null) {
			// One controller is reused so that every tap reaches the same service instance.
			service = service == null ? phone.service(WidgetService.class, null) : service;
			service.withIntent(start).startCommand(0, ++starts);
		}
	}

	/** A logged-in user whose two stand-in plugs are stored as set-up stores them, and the widget placed. */
	private View placeWidget() throws Exception {
		World world = phone.world();
		phone.account("13800000018");
		k2 = world.plugs.find("28:d9:8a:00:00:02");
		k1 = world.plugs.find("00:15:61:00:00:01");
		phone.store(k2);
		phone.store(k1);
		ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));
		// createWidget returns the new widget id, and getViewFor returns the view tree the home
		// screen holds for it.
		return home.getViewFor(home.createWidget(FirstWidgetProvider.class, R.layout.widget_layout));
	}

	@Test
	public void showsTheTwoPlugsAndSwitchesThem() throws Exception {
		View widget = placeWidget();
		TextView name = widget.findViewById(R.id.widgetButton);
		TextView state = widget.findViewById(R.id.device_btn);
		assertEquals("living room 2K\n(28:d9:8a:00:00:02)", name.getText().toString());
		tap(widget, R.id.device_btn);
		// The plug's state and the widget's text change asynchronously, so the test waits for
		// both.
		await(() -> k2.state.equals("open") && state.getText().toString().equals("插座ON"));
		// Paging shows the other plug, which reads OFF until it is switched.
		tap(widget, R.id.up_btn);
		assertEquals("bedroom 1K\n(00:15:61:00:00:01)", name.getText().toString());
		assertEquals("插座OFF", state.getText().toString());
		tap(widget, R.id.device_btn);
		await(() -> k1.state.equals("open") && state.getText().toString().equals("插座ON"));
	}

	@Test
	public void aWidgetPlacedBeforeAnyPlugIsAddedTakesATap() throws Exception {
		phone.world();
		phone.account("13800000019");
		ShadowAppWidgetManager home = shadowOf(AppWidgetManager.getInstance(app));
		View widget = home.getViewFor(home.createWidget(FirstWidgetProvider.class, R.layout.widget_layout));
		tap(widget, R.id.up_btn);
		// Because 0 is also the default, this holds whether the tap wrote 0 or wrote nothing.
		assertEquals(0, app.getSharedPreferences("widgetValue", Context.MODE_PRIVATE).getInt("macIndex", 0));
	}

	@Test
	public void aVoiceCommandRunsItsScene() throws Exception {
		View widget = placeWidget();
		SpeechModel speech = new SpeechModel();
		speech.setSpeechName("回家");
		// Relation id "7" ties the phrase to scene 7, whose only step opens k2.
		speech.setRelationId("7");
		SpeechDao.saveSpeech(app, speech);
		SceneDetailModel step = new SceneDetailModel();
		step.setSceneId(7);
		step.setType(3);
		step.setMac(k2.mac);
		FinalDb.create(app).save(step);
		phone.connect();
		// The recognizer returns this phrase when the speech button is tapped.
		System.setProperty(SpeechRecognizer.HEARD, "回家");
		tap(widget, R.id.speech_btn);
		await(() -> k2.state.equals("open"));
	}
}
