/*
 * Converts pixels to dp using the display density.
 */
package com.brilavel.smartknorns.commonutil;

import android.content.Context;

/**
 * 像素与dp换算
 */
public class DensityUtil {

	public static int px2dip(Context context, float pxValue) {
		float scale = context.getResources().getDisplayMetrics().density;
		// Adding 0.5 rounds to the nearest value. For example, 100 px at density 3.0 gives 33.33 +
		// 0.5, which truncates to 33.
		return (int) (pxValue / scale + 0.5f);
	}
}
