/*
 * Starts an endless fade-in-and-out blink on a view to show that configuration is running.
 */
package com.brilavel.smartknorns.commonutil.handler;

import android.content.Context;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;

/**
 * 界面动画
 */
public class AnimationHandler {

	/**
	 * 配网中的按钮一直明暗闪烁，表示正在配置
	 */
	public static void showConfigureAnimation(Context context, View view) {
		// Fades from full to 30% opacity in 800 ms and back again, repeating until the view's
		// animation is cleared or replaced.
		Animation blink = new AlphaAnimation(1.0f, 0.3f);
		blink.setDuration(800);
		blink.setRepeatCount(Animation.INFINITE);
		blink.setRepeatMode(Animation.REVERSE);
		view.startAnimation(blink);
	}
}
