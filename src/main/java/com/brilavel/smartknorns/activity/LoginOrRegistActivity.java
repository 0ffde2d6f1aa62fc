/*
 * Entry screen that offers registration or login over a slowly scrolling background, unless a
 * saved auto-login flag sends the user on at once. It publishes itself in the static lra field, so
 * LoginActivity can close it after a successful login.
 */
package com.brilavel.smartknorns.activity;

import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v7.app.ActionBarActivity;
import android.view.View;
import android.view.ViewGroup;
import android.view.animation.TranslateAnimation;
import android.widget.ImageView;
import android.widget.TextView;

import com.tianmeng.smartplugcronus.R;

public class LoginOrRegistActivity extends ActionBarActivity implements View.OnClickListener {
	/**
	 * Holds the live instance. onDestroy clears it only while it still points to this instance, so
	 * a newer instance keeps its entry.
	 */
	public static LoginOrRegistActivity lra;
	private int imageWidth = 0;
	private TextView regist_btn, login_btn;
	private ImageView imageView;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		getSupportActionBar().hide();
		lra = this;
		setContentView(R.layout.login);
		SharedPreferences sp = getSharedPreferences("KSmartLoginInfo", MODE_PRIVATE);
		boolean isAutoCheck = sp.getBoolean("AUTO_ISCHECK", false);
		if (isAutoCheck) {
			boolean hasPwd = sp.getBoolean("hasPwd", false);
			// Without a gesture password, LoginActivity opens and its own onCreate completes the
			// auto-login.
			if (!hasPwd) {
				Intent intent = new Intent(LoginOrRegistActivity.this, LoginActivity.class);
				startActivity(intent);
				finish();
				return;
			} else {
				Intent intent = new Intent(LoginOrRegistActivity.this, GestureVerifyActivity.class);
				startActivity(intent);
				// This branch has no return, so initView still runs on the finishing activity.
				finish();
			}
		}
		initView();
	}

	protected void initView() {
		regist_btn = (TextView) findViewById(R.id.regist_btn);
		login_btn = (TextView) findViewById(R.id.login_btn);
		imageView = (ImageView) findViewById(R.id.bg);
		regist_btn.setOnClickListener(this);
		login_btn.setOnClickListener(this);
		int width = getWindowManager().getDefaultDisplay().getWidth();
		imageWidth = getBgSize();
		ViewGroup.LayoutParams para = imageView.getLayoutParams();
		para.width = imageWidth;
		imageView.setLayoutParams(para);
		// Slides the image left by the amount it is wider than the screen. For example, a
		// 1080-pixel screen and a 1600-pixel image move it to -520 over 20 seconds, and fillAfter
		// holds that final position.
		TranslateAnimation translateShow = new TranslateAnimation(0.0f, width - imageWidth, 0.0f, 0.0f);
		translateShow.setDuration(20000);
		translateShow.setFillAfter(true);
		imageView.setAnimation(translateShow);
		translateShow.startNow();
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.regist_btn:
			Intent intent = new Intent(LoginOrRegistActivity.this, RegisterStep1Activity.class);
			startActivityForResult(intent, 0);
			break;
		case R.id.login_btn:
			Intent intent2 = new Intent(LoginOrRegistActivity.this, LoginActivity.class);
			startActivityForResult(intent2, 0);
			break;
		default:
			break;
		}
	}

	public int getBgSize() {
		BitmapFactory.Options options = new BitmapFactory.Options();
		// Reads only the dimensions without allocating pixels; outWidth already includes the
		// density scaling that decodeResource applies.
		options.inJustDecodeBounds = true;
		BitmapFactory.decodeResource(getResources(), R.drawable.login_bg, options);
		int imageWidth = options.outWidth;
		return imageWidth;
	}

	@Override
	protected void onDestroy() {
		if (lra == this) {
			lra = null;
		}
		super.onDestroy();
	}
}
