/*
 * Robolectric tests that drive the "me" tab's local settings screens and then check what each one
 * stored in the user and speech DAOs and in shared preferences. Each test seeds local state, opens
 * screens through the Phone rule, and idles the main looper so posted work runs before it asserts.
 * A screen opened from another is given the exact intent the first one started, so it sees the
 * same extras.
 */
package com.brilavel.smartknorns.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.net.Uri;
import android.os.Looper;
import android.view.MotionEvent;
import android.view.View;
import android.webkit.WebView;
import android.widget.EditText;
import android.widget.ImageView;
import android.widget.ListView;
import android.widget.RadioGroup;

import com.brilavel.smartknorns.MainActivity;
import com.brilavel.smartknorns.Phone;
import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.database.dao.SpeechDao;
import com.brilavel.smartknorns.database.dao.UserDao;
import com.brilavel.smartknorns.database.model.SceneModel;
import com.brilavel.smartknorns.database.model.SpeechModel;
import com.brilavel.smartknorns.database.model.UserModel;
import com.google.gson.Gson;
import com.tianmeng.smartplugcronus.R;

import net.tsz.afinal.FinalDb;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;
import org.robolectric.shadows.ShadowToast;

import java.io.ByteArrayInputStream;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The "me" tab's local settings: profile, theme, gesture lock and voice names. */
@RunWith(RobolectricTestRunner.class)
public class ProfileAndPreferencesTest {

	/**
	 * Opens activities for the tests; JUnit builds a new test object for each method, so each test
	 * gets its own rule instance.
	 */
	@Rule
	public final Phone phone = new Phone();
	/**
	 * The application context that both the DAOs and the shared-preference helpers read from.
	 */
	private final Context context = RuntimeEnvironment.getApplication();

	@Test
	public void profileEditFromTheMeTabStoresGenderAndAvatar() throws Exception {
		// The stored userid must match the saved user's id so the profile screen loads and updates
		// this row.
		LocalInfoUtil.saveValue(context, "userinfo", "userid", "10001");
		UserModel user = new UserModel();
		user.setUserId("10001");
		// Sex starts as "0" so that reading "1" later proves the man button wrote it.
		user.setSex("0");
		UserDao.saveUser(context, user);
		MainActivity main = phone.open(MainActivity.class, null);
		RadioGroup tabs = (RadioGroup) main.findViewById(R.id.main_tabs);
		tabs.check(R.id.tab_myinfo);
		// Idling runs the tab-change work the radio group posts to the main looper.
		shadowOf(Looper.getMainLooper()).idle();
		// The detour through the discover tab checks its web view's last loaded URL before the me
		// tab is shown again for the avatar click.
		tabs.check(R.id.tab_discover);
		shadowOf(Looper.getMainLooper()).idle();
		assertEquals("https://shop.vendor.example/", shadowOf((WebView) main.findViewById(R.id.webView)).getLastLoadedUrl());
		tabs.check(R.id.tab_myinfo);
		shadowOf(Looper.getMainLooper()).idle();
		main.findViewById(R.id.avatar_btn).performClick();
		// The activity that is still open keeps running, so the gender icon checked on it below
		// must be refreshed from the profile change.
		ProfileDetailActivity profile = phone.open(ProfileDetailActivity.class, shadowOf(main).getNextStartedActivity());
		profile.findViewById(R.id.profile_man).performClick();
		assertEquals("1", UserDao.getUserByUserId(context, "10001").getSex());
		ImageView gender = (ImageView) main.findViewById(R.id.gendericon);
		assertEquals(R.drawable.man_little_icon, shadowOf(gender.getDrawable()).getCreatedFromResId());

		profile.findViewById(R.id.profile_avatar_layout).performClick();
		// The avatar row starts a pick intent, and the test answers that intent itself.
		Intent pick = shadowOf(profile).getNextStartedActivity();
		assertEquals(Intent.ACTION_PICK, pick.getAction());
		Uri photo = Uri.parse("content://media/external/images/media/7");
		// Registers a three-byte stream under the picked URI so the result handler has content to
		// read.
		shadowOf(context.getContentResolver()).registerInputStream(photo, new ByteArrayInputStream(new byte[] { 1, 2, 3 }));
		shadowOf(profile).receiveResult(pick, Activity.RESULT_OK, new Intent().setData(photo));
		// The picture is copied to a file whose path is kept in the "userface" preferences; a
		// length of 3 shows every byte arrived.
		String path = LocalInfoUtil.getValueFromSP(context, "userface", "faceimage");
		assertEquals(3, Files.readAllBytes(Paths.get(path)).length);
	}

	@Test
	public void themeChoiceIsKept() {
		// The choice is made in one instance and read back in a second one, so it must have been
		// persisted.
		phone.open(ThemeSelectActivity.class, null).findViewById(R.id.theme2_button).performClick();
		ThemeSelectActivity again = phone.open(ThemeSelectActivity.class, null);
		assertEquals(2, LocalInfoUtil.getIntValueFromSP(context, "setinfo", "theme_icon"));
		// The chosen theme shows its label in place of its button.
		assertTrue(again.findViewById(R.id.theme2_text).isShown());
		assertTrue(!again.findViewById(R.id.theme2_button).isShown());
	}

	@Test
	public void gestureLockSetInSettingsIsAskedAtStart() {
		SettingActivity settings = phone.open(SettingActivity.class, null);
		View lockSwitch = settings.findViewById(R.id.set_pwd_sbt);
		// The switch is driven by raw touch events: a down at time 0 and an up at time 10, both at
		// point (5, 5).
		lockSwitch.dispatchTouchEvent(MotionEvent.obtain(0, 0, MotionEvent.ACTION_DOWN, 5, 5, 0));
		lockSwitch.dispatchTouchEvent(MotionEvent.obtain(0, 10, MotionEvent.ACTION_UP, 5, 5, 0));
		shadowOf(Looper.getMainLooper()).idle();
		GestureEditActivity edit = phone.open(GestureEditActivity.class, shadowOf(settings).getNextStartedActivity());
		// The pattern is drawn twice, once to enter it and once to confirm it, after which the
		// edit screen finishes.
		for (int round = 0; round < 2; round++) {
			// Java's split("") yields the single-digit tags 1, 2, 5 and 8, each a cell of the
			// grid.
			for (String point : "1258".split("")) {
				edit.findViewById(R.id.gesture_grid).findViewWithTag(point).performClick();
			}
			edit.commonheaderrightbtn.performClick();
		}
		assertTrue(edit.isFinishing());
		// Turning on AUTO_ISCHECK makes the start screen start gesture verification, which is the
		// intent opened next.
		context.getSharedPreferences("KSmartLoginInfo", Context.MODE_PRIVATE).edit().putBoolean("AUTO_ISCHECK", true).commit();
		Activity start = phone.open(LoginOrRegistActivity.class, null);
		GestureVerifyActivity lock = phone.open(GestureVerifyActivity.class, shadowOf(start).getNextStartedActivity());
		// The first four points, 1 2 5 9, differ from the stored 1 2 5 8 at the last point, so the
		// error toast shows and nothing starts; the next four points match.
		for (String point : "12591258".split("")) {
			lock.findViewById(R.id.gesture_grid).findViewWithTag(point).performClick();
			if (point.equals("9")) {
				assertEquals("手势密码错误，请重试", ShadowToast.getTextOfLatestToast());
				assertNull(shadowOf(lock).getNextStartedActivity());
			}
		}
		// Only the correct pattern makes the lock screen start MainActivity.
		assertEquals(MainActivity.class.getName(), shadowOf(lock).getNextStartedActivity().getComponent().getClassName());
	}

	@Test
	public void voiceNameIsSavedForItsScene() {
		// a deleted scene's name is still stored: the row tapped is not the speech at that position
		SpeechDao.saveSpeech(context, new Gson().fromJson("{relationId:'2',speechName:'出门',speechType:'1'}", SpeechModel.class));
		// saveWithId keeps id 3, so the renamed speech can be checked to point at this scene. No
		// scene row exists for relation 2.
		FinalDb.create(context).saveWithId(new Gson().fromJson("{id:3,sceneName:'回家'}", SceneModel.class));
		SpeechSetActivity screen = phone.open(SpeechSetActivity.class, null);
		ListView list = (ListView) screen.findViewById(R.id.speech_list);
		// A long press on row 0 opens the rename dialog, whose view is the text field filled in
		// below.
		list.getOnItemLongClickListener().onItemLongClick(list, null, 0, 0);
		AlertDialog dialog = (AlertDialog) ShadowAlertDialog.getLatestAlertDialog();
		((EditText) shadowOf(dialog).getView()).setText("我回来了");
		dialog.getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		shadowOf(Looper.getMainLooper()).idle();
		// Rows show the speech name followed by its scene's name in parentheses.
		assertEquals("我回来了(回家)", list.getAdapter().getItem(0));
		// the widget's voice button looks the heard words up by this name (FirstWidgetProviderTest)
		assertEquals("3", SpeechDao.getSpeechBySpeechName(context, "我回来了").getRelationId());
		// The earlier speech for relation 2 keeps its name.
		assertEquals("出门", SpeechDao.getSpeechByrelationId(context, "2").getSpeechName());
	}
}
