package com.brilavel.smartknorns.activity;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertTrue;
import static org.robolectric.Shadows.shadowOf;

import android.content.Context;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.Color;
import android.graphics.drawable.BitmapDrawable;
import android.os.Looper;
import android.widget.ImageView;

import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.commonutil.MD5Util;
import com.brilavel.smartknorns.commonutil.NetUtil;
import com.brilavel.smartknorns.commonutil.XMPPUtil;
import com.brilavel.smartknorns.event.XmppReloginEvent;
import com.tianmeng.smartplugcronus.R;

import org.junit.After;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.robolectric.Robolectric;
import org.robolectric.RobolectricTestRunner;
import org.robolectric.RuntimeEnvironment;
import org.robolectric.android.controller.ActivityController;
import org.robolectric.annotation.GraphicsMode;

import de.greenrobot.event.EventBus;
import standin.Plug;
import standin.World;

/** Camera video: the handshake over XMPP with the plug's camera, then frames from the native transport. */
@RunWith(RobolectricTestRunner.class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
public class VideoActivityTest {

	@After
	public void stopWorld() {
		World.stop();
	}

	@Test
	public void showsTheCamerasFrames() throws Exception {
		World world = World.start();
		Context context = RuntimeEnvironment.getApplication();
		world.accounts.sendCheckCode("13800000010");
		world.accounts.checkCode("13800000010", world.accounts.codeFor("13800000010"));
		world.accounts.register("13800000010", MD5Util.MD5("123456"), "13800000010", "0");
		LocalInfoUtil.saveValue(context, "userinfo", "username", "13800000010");
		LocalInfoUtil.saveValue(context, "userinfo", "userpwd", MD5Util.MD5("123456"));
		XMPPUtil.getInstance(context);
		EventBus.getDefault().post(new XmppReloginEvent());
		Plug plug = world.plugs.find("28:d9:8a:00:00:02");
		Intent intent = new Intent(context, VideoActivity.class).putExtra("devicemac", plug.mac).putExtra("devicepwd", plug.password);
		ActivityController<VideoActivity> screen = Robolectric.buildActivity(VideoActivity.class, intent).setup();
		ImageView view = screen.get().findViewById(R.id.videoview);
		for (int i = 0; !(view.getDrawable() instanceof BitmapDrawable); i++) {
			assertTrue(i < 300);
			Thread.sleep(50);
			shadowOf(Looper.getMainLooper()).idle();
		}
		assertTrue(NetUtil.isNetConnect());
		assertEquals("connect", plug.video);
		Bitmap frame = ((BitmapDrawable) view.getDrawable()).getBitmap();
		assertEquals(160, frame.getWidth());
		assertEquals(120, frame.getHeight());
		assertEquals(Color.WHITE, frame.getPixel(5, 50));
		assertEquals(Color.RED, frame.getPixel(105, 50));
		screen.destroy();
		for (int i = 0; !plug.video.equals("close"); i++) {
			assertTrue(i < 100);
			Thread.sleep(50);
		}
	}
}
