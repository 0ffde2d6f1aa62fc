/*
 * Opens VideoActivity for a plug with its MAC and password and waits until the video ImageView
 * shows a bitmap. By then the plug has recorded the handshake as connect. The frame is checked by
 * size, 160 by 120, and by two sample pixels: white near the left and red further right.
 * Destroying the screen must make the plug record close.
 */
package com.brilavel.smartknorns.activity;

import static com.brilavel.smartknorns.Phone.await;
import static org.junit.Assert.assertEquals;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.widget.ImageView;

import com.brilavel.smartknorns.Phone;
import com.tianmeng.smartplugcronus.R;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import standin.Plug;

/** Camera video: the handshake over XMPP with the plug's camera, then frames from the native transport. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoActivityTest {

	@Rule
	public final Phone phone = new Phone();

	@Test
	public void showsTheCamerasFrames() throws Exception {
		Plug plug = phone.world().plugs.find("28:d9:8a:00:00:02");
		phone.logIn("13800000010");
		Intent intent = new Intent(phone.app, VideoActivity.class).putExtra("devicemac", plug.mac).putExtra("devicepwd", plug.password);
		ActivityController<VideoActivity> screen = phone.screen(VideoActivity.class, intent);
		ImageView view = screen.get().findViewById(R.id.videoview);
		await(() -> view.getDrawable() instanceof BitmapDrawable);
		assertEquals("connect", plug.video);
		Bitmap frame = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertEquals(160, frame.getWidth());
		assertEquals(120, frame.getHeight());
		// Real pixel values are readable only because the class runs in native graphics mode.
		assertEquals(Color.WHITE, frame.getPixel(5, 50));
		assertEquals(Color.RED, frame.getPixel(105, 50));
		screen.destroy();
		await(() -> plug.video.equals("close"));
	}
}
