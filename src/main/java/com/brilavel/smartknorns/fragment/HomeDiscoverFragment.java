/*
 * Hosts a JavaScript-enabled shop page for the Discover tab, loaded from the network each time,
 * with header buttons to go back and reload. onCreateView reads the stored user id and creates a
 * Handler that routes messages to handleMessage. It inflates and sets up the view only the first
 * time and reuses rootView afterwards. handleMessage turns message codes into a payment launch,
 * WeChat or Weibo coupon shares, or a payment result alert, and each share link carries the user
 * id. When WeChat reports a successful share, onResp posts the user id to a share endpoint on a
 * background thread.
 */
package com.brilavel.smartknorns.fragment;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.net.http.SslError;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.app.FragmentActivity;
import android.view.LayoutInflater;
import android.view.MenuItem;
import android.view.MotionEvent;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.SslErrorHandler;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.brilavel.smartknorns.activity.AliPayActivity;
import com.brilavel.smartknorns.base.SuperBaseFragment;
import com.brilavel.smartknorns.commonutil.AlertUtil;
import com.brilavel.smartknorns.commonutil.HttpUtil;
import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.commonutil.PayResult;
import com.brilavel.smartknorns.commonutil.ShareUtil;
import com.brilavel.smartknorns.component.ProgressWebView;
import com.brilavel.smartknorns.event.WebLoadEvent;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tianmeng.smartplugcronus.R;

import de.greenrobot.event.EventBus;

import org.json.JSONException;
import org.json.JSONObject;

@SuppressLint("SetJavaScriptEnabled")
public class HomeDiscoverFragment extends SuperBaseFragment implements
		Handler.Callback, IWXAPIEventHandler {

	/**
	 * fa, handler and userid are reassigned on every onCreateView; handleMessage and afterShared
	 * read them.
	 */
	private ProgressWebView webView;
	private FragmentActivity fa;
	private Handler handler;
	private String userid;

	/**
	 * Registers this fragment on the default EventBus, naming WebLoadEvent as the receiving method
	 * for WebLoadEvent posts; any exception thrown here is printed and ignored.
	 */
	private void initEvent() {
		try {

			EventBus.getDefault().register(this, "WebLoadEvent",
					WebLoadEvent.class);
		} catch (Exception e) {
			e.printStackTrace();
		}
	}

	/**
	 * Receives the WebLoadEvent posts set up in initEvent; it takes no action.
	 */
	public void WebLoadEvent(WebLoadEvent event) {
	}

	private void initView() {

		webView = (ProgressWebView) rootView.findViewById(R.id.webView);
		// Every page load goes to the network instead of the WebView cache.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		// Requests focus on touch down and up so that page input fields can take focus and the
		// keyboard. Returning false leaves the touch for the WebView to handle as usual.
		webView.setOnTouchListener(new View.OnTouchListener() {
			@Override
			public boolean onTouch(View v, MotionEvent event) {
				switch (event.getAction()) {
				case MotionEvent.ACTION_DOWN:
				case MotionEvent.ACTION_UP:
					v.requestFocusFromTouch();
					break;
				}
				return false;
			}
		});
		webView.getSettings().setJavaScriptEnabled(true);
		// On any certificate error the load is cancelled, so that page does not show.
		webView.setWebViewClient(new WebViewClient() {

			@Override
			public void onReceivedSslError(WebView view, SslErrorHandler handler, SslError error) {
				handler.cancel();
			}

		});
		String url = "https://shop.vendor.example/";
		webView.loadUrl(url);
	}

	private void afterShared() {

		// The post runs on a new thread because Android does not allow network calls on the main
		// thread; its response is not read.
		new Thread() {
			@Override
			public void run() {
				super.run();
				String shareurl = "http://credit.vendor.example/KCredit/index.php/Home/Share/doShare";
				HttpUtil.post(shareurl, "userid=" + userid);
			}
		}.start();
	}

	@Override
	public void initCommonHeader(String content) {
		super.initCommonHeader(content);
		Bitmap bm = BitmapFactory.decodeResource(getResources(),
				R.drawable.index_topbar);
		int headerheight = bm.getHeight();
		commonheaderleftbtn.setVisibility(View.INVISIBLE);// 隐藏返回
		// The back button stays hidden but keeps its icon and a goBack handler, so showing it
		// later only needs a visibility change.
		commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
		commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				webView.goBack();
			}

		});
		// The right button gets a transparent background, a white refresh label, and reloads the
		// current page.
		commonheaderrightbtn
				.setBackgroundColor(getResources().getColor(R.color.none_color));
		commonheaderrightbtn.setText("刷新");
		commonheaderrightbtn.setTextSize(18);
		commonheaderrightbtn.setTextColor(getResources().getColor(R.color.white));
		commonheaderrightbtn.setOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				webView.reload();
			}

		});

	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {

		super.onCreateView(inflater, container, savedInstanceState);
		initEvent();
		fa = getActivity();
		// userid comes from the userinfo shared preferences; it is used in the share links and in
		// afterShared.
		userid = LocalInfoUtil.getValueFromSP(fa, "userinfo", "userid");

		// The Handler is built on the calling thread's looper, the main thread here, with this
		// fragment as its callback.
		handler = new Handler(this);

		// rootView is kept between calls, so the layout, web view and header are set up only once,
		// and later calls keep the loaded page.
		if (rootView == null) {
			rootView = inflater.inflate(R.layout.home_discover_pannel,
					container, false);
			initView();
			initCommonHeader("发现");
		}

		ViewGroup parent = (ViewGroup) rootView.getParent();

		// A reused rootView may still be attached to an earlier container, and adding a view that
		// already has a parent throws, so it is detached first.
		if (parent != null) {
			parent.removeView(rootView);
		}

		return rootView;
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {

		// Home goes back one page only if there is history, close does nothing, and refresh
		// reloads. True is returned for every item, which marks it handled.
		if (item.getItemId() == android.R.id.home) {
			if (webView.canGoBack()) {
				webView.goBack();
			}
		} else if (item.getTitle().equals(
				getResources().getString(R.string.close))) {
		} else if (item.getTitle().equals(
				getResources().getString(R.string.refresh))) {
			webView.reload();
		}
		return true;
	}

	@Override
	public boolean handleMessage(Message msg) {
		// msg.obj is turned into text by concatenation, so a null obj becomes the string "null"
		// and fails JSON parsing in the cases that parse it.
		String jstr = msg.obj + "";
		JSONObject jo;

		switch (msg.what) {
		// Code 1 carries an order reply. A result of fail shows a retry toast; otherwise the
		// payment screen starts with productid, payamt and orderid joined by bars, so p1, 9.90 and
		// o7 give p1|9.90|o7. A missing key or bad JSON also shows the retry toast.
		case 1:
			String str = msg.obj + "";

			try {
				jo = new JSONObject(str);
				if (jo.getString("result").equals("fail")) {
					Toast.makeText(fa, "请重试", Toast.LENGTH_SHORT).show();
				} else {
					Intent intent = new Intent(fa, AliPayActivity.class);
					intent.putExtra("payparam", jo.getString("productid") + "|"
							+ jo.getString("payamt") + "|"
							+ jo.getString("orderid"));
					fa.startActivityForResult(intent, 0);
				}
			} catch (JSONException e) {
				e.printStackTrace();
				Toast.makeText(fa, "请重试!", Toast.LENGTH_SHORT).show();
			}
			break;
		// Codes 4 and 6 share the same coupon link, title and content to WeChat and differ only in
		// the final flag; code 5 shares it to Weibo. Parse or share failures are printed and
		// skipped.
		case 4:
			try {
				jo = new JSONObject(jstr);
				ShareUtil.getInstance(fa).shareWeChatWeb(
						fa,
						"http://credit.vendor.example/KCredit/index.php/Home"
								+ "/Coupon?userid=" + userid
								+ "&isBonus=yes", jo.getString("title"),
						jo.getString("content"), true);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 6:
			try {
				jo = new JSONObject(jstr);
				ShareUtil.getInstance(fa).shareWeChatWeb(
						fa,
						"http://credit.vendor.example/KCredit/index.php/Home"
								+ "/Coupon?userid=" + userid
								+ "&isBonus=yes", jo.getString("title"),
						jo.getString("content"), false);
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		case 5:
			try {
				jo = new JSONObject(jstr);
				ShareUtil.getInstance(fa).shareWebWeibo(
						fa,
						"http://credit.vendor.example/KCredit/index.php/Home"
								+ "/Coupon?userid=" + userid
								+ "&isBonus=yes", jo.getString("title"),
						jo.getString("content"));
			} catch (Exception e) {
				e.printStackTrace();
			}
			break;
		// Code 100001 expects a PayResult object rather than JSON and shows its result and status
		// in an alert.
		case 100001:
			PayResult pr = (PayResult) msg.obj;
			AlertUtil.nomalAlert("提示", "支付成功" + pr.getResult() + "  !!"
					+ pr.getResultStatus(), fa);
			break;
		}
		// Returning false lets the Handler also run its own handleMessage after this one.
		return false;
	}

	@Override
	public void onReq(BaseReq arg0) {
	}

	@Override
	public void onResp(BaseResp resp) {
		// Only a successful share reports to the server; cancel, auth denial and any other code do
		// nothing.
		switch (resp.errCode) {
		case BaseResp.ErrCode.ERR_OK:
			afterShared();
			break;
		case BaseResp.ErrCode.ERR_USER_CANCEL:
			break;
		case BaseResp.ErrCode.ERR_AUTH_DENIED:
			break;
		}
	}

}
