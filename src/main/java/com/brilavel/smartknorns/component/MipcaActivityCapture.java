/*
 * Reads a picture file named by a system property in place of a camera frame, shows it, and
 * decodes it with zxing on a worker thread. The result is posted back to the main thread. Text
 * that is found finishes the page with RESULT_OK and the text under "result"; when nothing is
 * found a toast is shown and the page stays.
 */
package com.brilavel.smartknorns.component;

import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.os.Handler;
import android.view.View;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.Toast;

import com.brilavel.smartknorns.base.RootActivity;
import com.brilavel.smartknorns.commonutil.LogUtil;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.google.zxing.BinaryBitmap;
import com.google.zxing.MultiFormatReader;
import com.google.zxing.NotFoundException;
import com.google.zxing.RGBLuminanceSource;
import com.google.zxing.common.HybridBinarizer;
import com.tianmeng.smartplugcronus.R;

import java.io.FileInputStream;
import java.io.IOException;

/**
 * 扫描二维码(zxing)。摄像头的取景换成运行时给的一张图片：系统属性smartplug.camera.picture所指的图片文件，
 * 识别在后台线程里真实进行。识别出内容即以extra "result"返回RESULT_OK并关闭；图片里没有二维码时提示扫描失败，
 * 没有图片时提示没有摄像头画面，都停在本页
 */
public class MipcaActivityCapture extends RootActivity {

	/**
	 * System property that holds the picture file's path.
	 */
	public static final String PICTURE = "smartplug.camera.picture";

	/**
	 * Created with the activity, so its posts run on the main thread, where the views and finish
	 * are used.
	 */
	private final Handler handler = new Handler();

	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.capture);
		initCommonHeader(getString(R.string.capture_title));
		commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		commonheaderrightbtn.setVisibility(View.INVISIBLE);
		Bitmap bitmap = null;
		// An unset property or an unreadable file throws and is logged, and a file that is not an
		// image decodes to null; either way the page shows the no-camera text.
		try (FileInputStream in = new FileInputStream(System.getProperty(PICTURE, ""))) {
			bitmap = BitmapFactory.decodeStream(in);
		} catch (IOException e) {
			LogUtil.logMsg(this, "no camera picture: " + e);
		}
		final Bitmap picture = bitmap;
		if (picture == null) {
			((TextView) findViewById(R.id.txt)).setText(R.string.capture_no_camera);
			return;
		}
		((ImageView) findViewById(R.id.image)).setImageBitmap(picture);
		new Thread() {
			@Override
			public void run() {
				final String result = decode(picture);
				handler.post(new Runnable() {
					@Override
					public void run() {
						handleDecode(result);
					}
				});
			}
		}.start();
	}

	private static String decode(Bitmap bitmap) {
		int width = bitmap.getWidth();
		int height = bitmap.getHeight();
		// width * height ARGB pixels with a row stride of width, the layout RGBLuminanceSource
		// takes.
		int[] pixels = new int[width * height];
		bitmap.getPixels(pixels, 0, width, 0, 0, width, height);
		try {
			// HybridBinarizer turns luminance into black and white, and MultiFormatReader tries
			// each format it knows.
			return new MultiFormatReader().decode(new BinaryBitmap(new HybridBinarizer(new RGBLuminanceSource(width, height, pixels)))).getText();
		} catch (NotFoundException e) {
			// null means no code was found in the picture; handleDecode turns it into the failure
			// toast.
			return null;
		}
	}

	private void handleDecode(String result) {
		// An empty decode counts as a failure too.
		if (result == null || result.equals("")) {
			Toast.makeText(this, getString(R.string.capture_fail), Toast.LENGTH_SHORT).show();
			return;
		}
		Bundle bundle = new Bundle();
		bundle.putString("result", result);
		setResult(RESULT_OK, new Intent().putExtras(bundle));
		finish();
	}

	@Override
	public void XmppConnectionEvent(XmppConnectionEvent xmppConnectionEvent) {
	}

	@Override
	public void doReceive(Intent intent) {
	}

	@Override
	public void initHongMiHeader() {
	}
}
