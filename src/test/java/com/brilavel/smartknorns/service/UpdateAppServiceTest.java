package com.brilavel.smartknorns.service;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.os.Looper;

import com.brilavel.smartknorns.activity.LoadingActivity;

import org.junit.After;
import org.junit.Before;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.util.concurrent.Callable;

import standin.World;

/** The app's update check, started by the loading screen, against the stand-in update server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateAppServiceTest {

	private UpdateAppService service;

	@Before
	public void startCheck() throws Exception {
		World.start();
		Robolectric.buildActivity(LoadingActivity.class).setup();
		Intent check = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedService();
		assertEquals(UpdateAppService.ACTION, check.getAction());
		service = Robolectric.buildService(UpdateAppService.class, check).create().startCommand(0, 1).get();
	}

	@After
	public void stopWorld() {
		World.stop();
	}

	private static void await(Callable<Boolean> condition) throws Exception {
		for (int i = 0; !condition.call(); i++) {
			assertTrue(i < 200);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
	}

	private static String latestMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	@Test
	public void theCheckOffersTheNewerVersion() throws Exception {
		await(() -> "发现新版本，".equals(latestMessage()));
		assertEquals("立即更新", ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).getText());
	}

	@Test
	public void aPackageNotSignedLikeTheAppIsNotInstalled() throws Exception {
		await(() -> "发现新版本，".equals(latestMessage()));
		ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE).performClick();
		await(() -> "下载失败，请检查网络".equals(latestMessage()));
		assertEquals(Files.size(Paths.get("target/resources.ap_")), new File(service.getFilesDir(), "norvoro.apk").length());
		for (Intent next; (next = shadowOf(RuntimeEnvironment.getApplication()).getNextStartedActivity()) != null;) {
			assertNotEquals(Intent.ACTION_VIEW, next.getAction());
		}
	}
}
