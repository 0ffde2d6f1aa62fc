/*
 * WebView with a thin horizontal progress bar at its top, driven by page-load progress from a
 * built-in chrome client. If a caller sets its own WebChromeClient, this handler is replaced and
 * the bar stops updating.
 */
package com.brilavel.smartknorns.component;

import android.content.Context;
import android.util.AttributeSet;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebView;
import android.widget.AbsoluteLayout;
import android.widget.ProgressBar;

/**
 * 顶部带加载进度条的WebView；调用者换了WebChromeClient时自己更新progressbar
 */
@SuppressWarnings("deprecation")
public class ProgressWebView extends WebView {

	public ProgressBar progressbar;

	public ProgressWebView(Context context, AttributeSet attrs) {
		super(context, attrs);
		progressbar = new ProgressBar(context, null, android.R.attr.progressBarStyleHorizontal);
		// The bar sits at (0,0), spans the full width and is 3 dp tall, so at density 2.0 it is 6
		// px.
		progressbar.setLayoutParams(new AbsoluteLayout.LayoutParams(AbsoluteLayout.LayoutParams.MATCH_PARENT,
				(int) (3 * getResources().getDisplayMetrics().density), 0, 0));
		addView(progressbar);
		setWebChromeClient(new WebChromeClient() {
			@Override
			public void onProgressChanged(WebView view, int newProgress) {
				// The bar hides at 100 and shows again for any lower value, so starting a new load
				// brings it back.
				progressbar.setVisibility(newProgress == 100 ? View.GONE : View.VISIBLE);
				progressbar.setProgress(newProgress);
				super.onProgressChanged(view, newProgress);
			}
		});
	}
}
