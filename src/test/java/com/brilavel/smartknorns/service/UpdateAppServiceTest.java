/*
 * Opens LoadingActivity and takes the service start it makes. The setup asserts the start's action
 * is UpdateAppService.ACTION and starts the service with that intent. The test waits for the
 * new-version dialog, clicks its positive button and waits for the download-failure message. It
 * then checks that the file saved under the service's files dir has the size of
 * target/resources.ap_, and that no started activity uses ACTION_VIEW.
 */
package com.brilavel.smartknorns.service;

import static com.brilavel.smartknorns.Phone.await;
import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNotEquals;
import static org.robolectric.Shadows.shadowOf;

import android.app.AlertDialog;
import android.content.DialogInterface;
import android.content.Intent;
import android.widget.Button;

import com.brilavel.smartknorns.Phone;
import com.brilavel.smartknorns.activity.LoadingActivity;

import org.junit.Before;
import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.shadows.ShadowAlertDialog;

import java.io.File;
import java.nio.file.Files;
import java.nio.file.Paths;

/** The app's update check, started by the loading screen, against the stand-in update server. */
@RunWith(RobolectricTestRunner.class)
public class UpdateAppServiceTest {

	@Rule
	public final Phone phone = new Phone();
	private UpdateAppService service;

	@Before
	public void startCheck() throws Exception {
		phone.world();
		phone.open(LoadingActivity.class, null);
		Intent check = shadowOf(phone.app).getNextStartedService();
		assertEquals(UpdateAppService.ACTION, check.getAction());
		service = phone.service(UpdateAppService.class, check).get();
	}

	private static String latestMessage() {
		AlertDialog dialog = ShadowAlertDialog.getLatestAlertDialog();
		// Returning null while no dialog exists lets await keep polling instead of throwing;
		// String.valueOf turns the CharSequence message into a String.
		return dialog == null ? null : String.valueOf(shadowOf(dialog).getMessage());
	}

	@Test
	public void theCheckOffersTheNewerVersionButAPackageNotSignedLikeTheAppIsNotInstalled() throws Exception {
		await(() -> "发现新版本，".equals(latestMessage()));
		Button update = ShadowAlertDialog.getLatestAlertDialog().getButton(DialogInterface.BUTTON_POSITIVE);
		assertEquals("立即更新", update.getText());
		update.performClick();
		await(() -> "下载失败，请检查网络".equals(latestMessage()));
		// The file was written in full, so the failure message here comes after the download
		// itself completed.
		assertEquals(Files.size(Paths.get("target/resources.ap_")), new File(service.getFilesDir(), "norvoro.apk").length());
		// Drains every started activity, so an ACTION_VIEW start anywhere in the queue fails the
		// test.
		for (Intent next; (next = shadowOf(phone.app).getNextStartedActivity()) != null;) {
			assertNotEquals(Intent.ACTION_VIEW, next.getAction());
		}
	}
}
