/*
 * Shows a three-page ViewPager (devices, remote controls, other) with a tab button and label for
 * each page, plus a highlight image that slides under the active tab. Tapping a tab selects its
 * page. Each page selection returns every tab to its normal look, then animates the highlight
 * between three x positions. When that animation ends, the chosen tab is highlighted and the
 * header title changes. The x positions and currIndex are shared between InitImageView and the
 * page listener.
 */
package com.brilavel.smartknorns.activity;

import android.content.Intent;
import android.graphics.BitmapFactory;
import android.os.Bundle;
import android.support.v4.app.FragmentManager;
import android.support.v4.view.ViewPager;
import android.view.View;
import android.view.animation.AlphaAnimation;
import android.view.animation.Animation;
import android.view.animation.AnimationSet;
import android.view.animation.ScaleAnimation;
import android.view.animation.TranslateAnimation;
import android.widget.ImageButton;
import android.widget.ImageView;
import android.widget.RelativeLayout;
import android.widget.TextView;

import com.brilavel.smartknorns.adapter.DevicePagerAdapter;
import com.brilavel.smartknorns.base.SuperBaseActivity;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tianmeng.smartplugcronus.R;

import net.tsz.afinal.FinalDb;

public class DeviceListAcitivty extends SuperBaseActivity {

	private ViewPager viewPager;
	private FragmentManager fragmentManager;
	private MenuActivity ma;
	private ImageView imageView;
	/**
	 * bmpW is the highlight bitmap's width in pixels. currIndex holds the last selected page,
	 * which onPageSelected reads to pick the direction of the slide into page 1.
	 */
	private int bmpW, offset = 0, currIndex = 0;
	/**
	 * These are highlight x offsets: left edge, centred and right edge. For a 250px layout and a
	 * 50px bitmap, middle is 100 and end is 200.
	 */
	private int begin = 0, middle, end;
	private RelativeLayout shadowlayer;
	private FinalDb db = null;

	/**
	 * The null check makes this and hideShadePopWindow do nothing while shadowlayer is unassigned.
	 */
	public void showShadePopWindow() {
		if (null != shadowlayer) {
			shadowlayer.setVisibility(View.VISIBLE);
		}
	}

	public void hideShadePopWindow() {
		if (null != shadowlayer) {
			shadowlayer.setVisibility(View.GONE);
		}
	}

	@Override
	public void initCommonHeader(String title) {
		super.initCommonHeader(title);

		commonheaderleftbtn
				.setBackgroundResource(R.drawable.header_return_icon);
		commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				finish();
			}
		});

		// INVISIBLE, unlike GONE, keeps the button's space in the header layout.
		commonheaderrightbtn.setVisibility(View.INVISIBLE);

	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.device);
		initCommonHeader("设备列表");
		db = FinalDb.create(this);

		ImageButton button = (ImageButton) findViewById(R.id.about_back);
		// The buttons and labels must exist before any page is selected, because resetImage and
		// the animation callback use them.
		InitTextView();
		InitViewPager();
		InitImageView();

	}

	private TextView deviceList_title;

	/**
	 * 初始化viewPager
	 */
	private void InitViewPager() {
		viewPager = (ViewPager) findViewById(R.id.vPager);
		fragmentManager = getSupportFragmentManager();
		viewPager.setAdapter(new DevicePagerAdapter(fragmentManager));
		// The listener is attached after this call, so the first page gets no onPageSelected. Its
		// highlighted state comes from InitTextView instead.
		viewPager.setCurrentItem(0);
		viewPager.setOnPageChangeListener(new DevicePageChangeListener());
	}

	private ImageButton deviceButton;
	private ImageButton controlButton;
	private ImageButton infraredButton;

	private TextView controlText;
	private TextView deviceText;
	private TextView infraredText;

	private void InitTextView() {
		deviceButton = (ImageButton) findViewById(R.id.deviceButton);
		controlButton = (ImageButton) findViewById(R.id.remoteControlButton);
		infraredButton = (ImageButton) findViewById(R.id.infraredButton);

		deviceText = (TextView) findViewById(R.id.deviceText);
		controlText = (TextView) findViewById(R.id.remoteControlText);
		infraredText = (TextView) findViewById(R.id.infraredText);
		deviceList_title = (TextView) findViewById(R.id.deviceList_title);

		// Each listener's index is the ViewPager page it selects: 0 devices, 1 remote control, 2
		// other.
		deviceButton.setOnClickListener(new MyOnClickListener(0));
		controlButton.setOnClickListener(new MyOnClickListener(1));
		infraredButton.setOnClickListener(new MyOnClickListener(2));

		deviceButton.setBackgroundResource(R.drawable.devicelist_device_press);
		deviceText.setTextColor(getResources().getColor(
				R.color.device_text_press));
	}

	private class MyOnClickListener implements View.OnClickListener {
		private int index = 0;

		public MyOnClickListener(int position) {
			index = position;
		}

		@Override
		public void onClick(View v) {
			viewPager.setCurrentItem(index);

		}
	}

	/**
	 * 设置图片状态
	 */
	private void resetImage() {
		// onPageSelected calls this first, and only the animation's end re-highlights a tab. So
		// all tabs look normal during the 300 ms slide.
		deviceButton
				.setBackgroundResource(R.drawable.devicelist_device_normal);
		controlButton
				.setBackgroundResource(R.drawable.devicelist_remotecontrol_normal);
		infraredButton
				.setBackgroundResource(R.drawable.devicelist_other_normal);

		deviceText.setTextColor(getResources()
				.getColor(R.color.device_text_normal));
		controlText.setTextColor(getResources().getColor(
				R.color.device_text_normal));
		infraredText.setTextColor(getResources().getColor(
				R.color.device_text_normal));
	}

	/**
	 * 初始化ImageView
	 */
	private void InitImageView() {
		imageView = (ImageView) findViewById(R.id.devicelist_move);
		bmpW = BitmapFactory.decodeResource(getResources(),
				R.drawable.devicelist_move_bg).getWidth();
		int layoutwidth = (int) getResources().getDimension(
				R.dimen.dimen_size_s250);
		// Both values are in pixels, because getDimension converts the dimension resource to
		// pixels.
		middle = layoutwidth / 2 - bmpW / 2;
		end = layoutwidth - bmpW;
	}

	public class DevicePageChangeListener implements ViewPager.OnPageChangeListener {
		int one = offset * 2 + bmpW;
		int two = one * 2;

		@Override
		public void onPageScrollStateChanged(int arg0) {

		}

		@Override
		public void onPageScrolled(int arg0, float arg1, int arg2) {

		}

		@Override
		public void onPageSelected(int arg0) {
			resetImage();
			int b = 0, e = 0;

			// This picks the slide's start (b) and end (e). Page 0 slides middle to begin and page
			// 2 slides middle to end. Page 1 starts from begin or end, depending on which page was
			// current.
			if (0 == arg0) {
				b = middle;
				e = begin;
			}

			if (1 == arg0) {
				if (0 == currIndex) {
					b = begin;
					e = middle;
				}
				if (2 == currIndex) {
					b = end;
					e = middle;
				}
			}
			if (2 == arg0) {
				b = middle;
				e = end;
			}

			System.out.println("b :" + b + " e:" + e);
			Animation animation = new TranslateAnimation(b, e, 0, 0);

			Animation animation2 = new AlphaAnimation(0.1f, 1.0f);

			// The highlight grows vertically from zero height about its centre while its alpha
			// fades up from 0.1.
			ScaleAnimation animation3 = new ScaleAnimation(1, 1, 0, 1,
					Animation.RELATIVE_TO_SELF, 0.5f,
					Animation.RELATIVE_TO_SELF, 0.5f);

			// This is updated before the animation starts, so the next selection knows where the
			// highlight came from.
			currIndex = arg0;

			final int index = arg0;
			animation.setAnimationListener(new Animation.AnimationListener() {

				@Override
				public void onAnimationStart(Animation arg0) {

				}

				@Override
				public void onAnimationRepeat(Animation arg0) {

				}

				@Override
				public void onAnimationEnd(Animation arg0) {
					// Only the tab for the selected page is switched to its pressed look, and the
					// header text is set to that page's string.
					if (0 == index) {
						deviceText.setTextColor(getResources().getColor(
								R.color.device_text_press));
						deviceButton
								.setBackgroundResource(R.drawable.devicelist_device_press);
						commonheadertitle.setText(getResources().getString(
								R.string.deviceList));
					}
					if (1 == index) {
						controlText.setTextColor(getResources().getColor(
								R.color.device_text_press));
						controlButton
								.setBackgroundResource(R.drawable.devicelist_remotecontrol_press);
						commonheadertitle.setText(getResources().getString(
								R.string.remoteControlList));
					}
					if (2 == index) {
						infraredText.setTextColor(getResources().getColor(
								R.color.device_text_press));
						infraredButton
								.setBackgroundResource(R.drawable.devicelist_infrared_press);
						// This second call replaces the background set just above, so
						// devicelist_other_press is what shows.
						infraredButton
								.setBackgroundResource(R.drawable.devicelist_other_press);

						commonheadertitle.setText(getResources().getString(
								R.string.others));
					}

				}
			});

			// The 300 ms duration applies to all three child animations. fillAfter keeps the
			// highlight drawn at e, since the view's layout position never moves.
			AnimationSet set = new AnimationSet(true);
			set.setDuration(300);
			set.setFillAfter(true);
			set.addAnimation(animation);
			set.addAnimation(animation2);
			set.addAnimation(animation3);
			imageView.startAnimation(set);
		}

	}

	/**
	 * The activity ignores broadcasts, XMPP connection events and this header hook.
	 */
	@Override
	public void doReceive(Intent intent) {

	}

	@Override
	public void XmppConnectionEvent(XmppConnectionEvent xmppConnectionEvent) {

	}

	@Override
	public void initHongMiHeader() {

	}
}
