/*
 * Wraps an ImageView so that its reported width and height are both multiplied by a scale factor
 * and truncated to int.
 */
package com.nostra13.universalimageloader.core.imageaware;

import android.widget.ImageView;

public class ScaleImageViewAware extends ImageViewAware {

	private final float mScale;

	public ScaleImageViewAware(ImageView imageview) {
		this(imageview, 1.0f);
	}

	public ScaleImageViewAware(ImageView imageview, float scale) {
		super(imageview);
		mScale = scale;
	}

	@Override
	public int getHeight() {
		// With scale 0.5 and a height of 301, the product 150.5 truncates to 150.
		return (int) (super.getHeight() * mScale);
	}

	@Override
	public int getWidth() {
		return (int) (super.getWidth() * mScale);
	}

}
