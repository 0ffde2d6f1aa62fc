/*
 * Decodes drawable resources into Bitmaps with a lower-memory pixel format.
 */
package com.brilavel.smartknorns.commonutil;

import android.content.res.Resources;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;

/**
 * 省内存地读取大背景图
 */
public class BitmapUtil {

	/**
	 * 按RGB_565读取图片资源，比默认的ARGB_8888少占一半内存
	 */
	public static Bitmap makeBitMap(Resources res, int resId) {
		BitmapFactory.Options opt = new BitmapFactory.Options();
		// RGB_565 stores 2 bytes per pixel and has no alpha channel, so transparent areas do not
		// survive.
		opt.inPreferredConfig = Bitmap.Config.RGB_565;
		return BitmapFactory.decodeResource(res, resId, opt);
	}
}
