/*
 * Makes a rounded copy of a bitmap. It first draws a rounded rectangle as a mask, then draws the
 * bitmap with SRC_IN, so only pixels inside the mask remain.
 */
package com.brilavel.smartknorns.commonutil;

import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.Paint;
import android.graphics.PorterDuff;
import android.graphics.PorterDuffXfermode;
import android.graphics.RectF;

/**
 * 头像图片处理
 */
public class ImageUtil {

	/**
	 * 圆角（圆角半径为短边的一半，正方形图即成圆形）的头像副本
	 */
	public static Bitmap getRoundedCornerBitmap(Bitmap bitmap) {
		Bitmap output = Bitmap.createBitmap(bitmap.getWidth(), bitmap.getHeight(), Bitmap.Config.ARGB_8888);
		Canvas canvas = new Canvas(output);
		Paint paint = new Paint(Paint.ANTI_ALIAS_FLAG);
		RectF rect = new RectF(0, 0, bitmap.getWidth(), bitmap.getHeight());
		// The radius is half the shorter side, so a 100x60 image gets radius 30 and its short ends
		// become full semicircles.
		float roundPx = Math.min(bitmap.getWidth(), bitmap.getHeight()) / 2f;
		canvas.drawRoundRect(rect, roundPx, roundPx, paint);
		// The mask must be drawn before this mode is set, because SRC_IN keeps source pixels only
		// where the canvas already has alpha.
		paint.setXfermode(new PorterDuffXfermode(PorterDuff.Mode.SRC_IN));
		canvas.drawBitmap(bitmap, 0, 0, paint);
		return output;
	}
}
