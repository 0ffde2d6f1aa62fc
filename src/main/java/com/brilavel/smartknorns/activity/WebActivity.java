package com.brilavel.smartknorns.activity;

import android.annotation.SuppressLint;
import android.content.Intent;
import android.content.SharedPreferences;
import android.graphics.Bitmap;
import android.net.Uri;
import android.os.Bundle;
import android.os.Handler;
import android.os.Message;
import android.support.v4.view.MenuItemCompat;
import android.view.Menu;
import android.view.MenuItem;
import android.view.SubMenu;
import android.view.View;
import android.webkit.WebChromeClient;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

import com.brilavel.smartknorns.base.SuperBaseActivity;
import com.brilavel.smartknorns.commonutil.AlertUtil;
import com.brilavel.smartknorns.commonutil.HttpUtil;
import com.brilavel.smartknorns.commonutil.IkairUtil;
import com.brilavel.smartknorns.commonutil.LocalInfoUtil;
import com.brilavel.smartknorns.commonutil.PayResult;
import com.brilavel.smartknorns.commonutil.ShareUtil;
import com.brilavel.smartknorns.component.ProgressWebView;
import com.brilavel.smartknorns.event.XmppConnectionEvent;
import com.tencent.mm.sdk.openapi.BaseReq;
import com.tencent.mm.sdk.openapi.BaseResp;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tianmeng.smartplugcronus.R;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * Implements Handler.Callback so worker threads can hand results to handleMessage on the main
 * thread, and the event handler interface so share responses arrive in onResp.
 */
@SuppressLint("SetJavaScriptEnabled")
public class WebActivity extends SuperBaseActivity implements Handler.Callback,IWXAPIEventHandler{

    /**
     * Looked up in initView; its progressbar field is driven directly by the chrome client.
     */
    private ProgressWebView webView;
    /**
     * Created in onCreate on the main thread with this activity as its Callback, so every message
     * the worker threads send is handled on the main thread.
     */
    private Handler handler;

    @Override
    public void initCommonHeader() {
        super.initCommonHeader();
        commonheaderleftbtn.setBackgroundResource(R.drawable.header_return_icon);
        commonheaderleftbtn.setOnClickListener(new View.OnClickListener() {
            @Override
            public void onClick(View v) {
                // Steps back through the page history first and closes the activity only once
                // there is nothing left to go back to.
                if (webView.canGoBack()) {
                    webView.goBack();
                }else {
                    finish();
                }
            }
        });
        commonheaderrightbtn.setBackgroundColor(getResources().getColor(R.color.none_color));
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

    private void initView() {
        webView = (ProgressWebView) findViewById(R.id.webView);
        // Pages are always fetched from the network, so a reload shows current server data rather
        // than a cached copy.
        webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		WebChromeClient chromeClient;
        webView.setWebChromeClient(chromeClient = new WebChromeClient(){
            @Override
            public void onProgressChanged(WebView view, int newProgress) {
                // Hides the bar when loading completes; any lower value makes the bar visible
                // again if it was hidden and moves it to that percentage.
                if(newProgress == 100){
                    webView.progressbar.setVisibility(View.GONE);
                }else{
                    if(webView.progressbar.getVisibility() == View.GONE)
                        webView.progressbar.setVisibility(View.VISIBLE);
                    webView.progressbar.setProgress(newProgress);
                }
                super.onProgressChanged(view, newProgress);
            }
            @Override
            public void onReceivedTitle(WebView view, String title) {
                super.onReceivedTitle(view, title);
                // Keeps the header short: an 8-character title such as "ABCDEFGH" becomes
                // "ABCDEF...", while titles of 6 or fewer characters are shown whole.
                if (title.length() > 6) {
                    commonheadertitle.setText(title.substring(0, 6)+"...");
                }else {
                    commonheadertitle.setText(title);
                }
            }
        });
		webView.getSettings().setJavaScriptEnabled(true);
        webView.setWebViewClient(new WebViewClient(){
            
            @Override
            public boolean shouldOverrideUrlLoading(WebView view,
                    String url) {
                System.out.println("url is!!~"+url);
                
                if (url.startsWith("dopay://")) {
                    final String orderid = url.split("://")[1];
                    Thread t = new Thread(){
                        @Override
                        public void run() {
                            super.run();
                            // The blocking HTTP call runs off the main thread; the raw reply
                            // travels as msg.obj under code 1, which handleMessage parses.
                            String res = HttpUtil.post( "http://points.vendor.example/Points/index.php/Home/Order/getOrderInfo" , "orderid=" + orderid);
                            Message msg = new Message();
                            msg.what = 1;
                            msg.obj = res;
                            handler.sendMessage(msg);
                        }
                    };
                    t.start();
                    // Returning true stops the WebView from trying to load the custom scheme
                    // itself; the false at the end lets ordinary URLs load normally.
                    return true;
                }else if (url.startsWith("doshare://")) {
                    String type = url.split("://")[1];
                    afterShared(type);
                    return true;
                }
                     
                return false;
                
            }
            private void afterShared(final String type2) {
                Thread t = new Thread(){
                    @Override
                    public void run() {
                        super.run();
                        String res = HttpUtil.doGet( "http://points.vendor.example/Points/index.php/Home/Share/getShareContent" ,"" );
                        Message message = Message.obtain();
                        // Maps "timeline" to 4, "weibo" to 5 and "wechat" to 6; any other type
                        // leaves what at 0, which handleMessage matches to no case, so nothing is
                        // shared.
                        if (type2.equals("timeline")) {
                            message.what = 4;
                        }else if(type2.equals("weibo")){
                            message.what = 5;
                        }else if(type2.equals("wechat")){
                            message.what = 6;
                        }
                        message.obj = res;
                        handler.sendMessage(message);
                    }
                };
                t.start();
            }

            @Override
            public void onPageFinished(WebView view, String url) {

                System.out.println(url);
                //关于页面隐藏刷新按钮
                if (url.startsWith("http://points.vendor.example/Points/index.php/Home/StaticPage/phoneabout")) {
                    commonheaderrightbtn.setVisibility(View.INVISIBLE);
                }else{
                    commonheaderrightbtn.setVisibility(View.VISIBLE);
                    //处理ikair授权回调
                    Uri uri = Uri.parse(url);
                    // The host is compared case-insensitively and the path exactly; only this
                    // callback page carries the tokens as query parameters.
                    if ("oauth.ikair.com".equalsIgnoreCase(uri.getHost()) && "/success.htm".equals(uri.getPath())) {
                        String access_token = uri.getQueryParameter("access_token");
                        String client_id = uri.getQueryParameter("client_id");
                        String title = uri.getQueryParameter("title");
                        String refresh_token = uri.getQueryParameter("refresh_token");
                        System.out.println(client_id+" "+title);
                        // Each of the four values is written in its own edit and committed
                        // synchronously before the list request and finish run.
                        SharedPreferences sp = getSharedPreferences("ikairinfo", MODE_PRIVATE);
                        sp.edit().putString("access_token", access_token).commit();
                        sp.edit().putString("client_id", client_id).commit();
                        sp.edit().putString("title", title).commit();
                        sp.edit().putString("refresh_token", refresh_token).commit();
                        IkairUtil.getIkairList(access_token,client_id);
                        // Closing here returns the user to the screen that opened the
                        // authorization page.
                        finish();
                    }
                
                    // The superclass hook runs only for pages other than the about page.
                    super.onPageFinished(view, url);
                }
                
            }

            @Override
            public void onPageStarted(WebView view, String url, Bitmap favicon) {
                super.onPageStarted(view, url, favicon);
            }
            
        });
        // The start page is whatever the caller put in the "url" extra.
        String url = getIntent().getStringExtra("url");
        webView.loadUrl(url);
    }
    
    /**
     * Reports a completed share for the stored user id on a worker thread; the server reply is not
     * read.
     */
    private void afterShared(){
        Thread t = new Thread(){
            @Override
            public void run() {
                super.run();
                String userid = LocalInfoUtil.getValueFromSP(WebActivity.this, "userinfo", "userid");
                HttpUtil.post("http://points.vendor.example/Points/index.php/Home/Share/doShare", "userid=" + userid);
            }
        };
        t.start();
    }

    @Override
    public void doReceive(Intent intent) {
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        // The Handler must exist before initView loads the page, because link clicks on that page
        // start threads that send to it.
        handler = new Handler(this);
        setContentView(R.layout.web_layout);
        initCommonHeader();
        initView();
    }

    @Override
    public void initHongMiHeader() {
    }
    
    @Override
    public boolean onCreateOptionsMenu(Menu menu) {
        // onOptionsItemSelected tells these two items apart by title text, not by id, so the
        // titles must stay equal to the refresh and close string resources.
        SubMenu refresh = menu.addSubMenu(getResources().getString(R.string.refresh));
        MenuItem subItem1 = refresh.getItem();
        MenuItemCompat.setShowAsAction(subItem1, MenuItem.SHOW_AS_ACTION_ALWAYS);
        
        SubMenu close = menu.addSubMenu(getResources().getString(R.string.close));
        MenuItem subItem2 = close.getItem();
        MenuItemCompat.setShowAsAction(subItem2, MenuItem.SHOW_AS_ACTION_ALWAYS);
        return super.onCreateOptionsMenu(menu);
    }
    
    @Override
    public boolean onOptionsItemSelected(MenuItem item) {
        // The home button behaves like the header back button: it goes back in history when
        // possible, otherwise it closes the activity.
        if (item.getItemId() == android.R.id.home) {
            if (webView.canGoBack()) {
                webView.goBack();
            }
            else {
                finish();
            }
        }else {
            if(item.getTitle().equals(getResources().getString(R.string.close))){
                finish();
            }else if(item.getTitle().equals(getResources().getString(R.string.refresh))){
                webView.reload();
            }
        }
        return true;
    }

    @Override
    public boolean handleMessage(Message message) {
        // Concatenating with "" turns a null obj into "null", which fails JSON parsing and lands
        // in the catch blocks rather than crashing.
        String jsonStr = "" + message.obj;
        String userid = LocalInfoUtil.getValueFromSP(this, "userinfo", "userid");
        switch (message.what) {
        case 1:
            String response = "" + message.obj;
            try {
                JSONObject jo = new JSONObject(response);
                // A "fail" result shows a retry toast and stops; any missing key among productid,
                // payamt and orderid throws JSONException, which shows the retry toast instead.
                if (jo.getString("result").equals("fail")) {
                    Toast.makeText(this, "请重试", Toast.LENGTH_SHORT).show();
                    return false;
                }
                Intent intent = new Intent(WebActivity.this , AliPayActivity.class);
                // The three fields are joined with '|', for example "P7|9.90|1024", which
                // AliPayActivity receives as the payparam extra.
                intent.putExtra("payparam", jo.getString("productid")+"|"+jo.getString("payamt")+"|"+jo.getString("orderid"));
                // The request code is 0, but onActivityResult ignores the request code and
                // switches only on resultCode.
                startActivityForResult(intent, 0);
                
            } catch (JSONException e) {
                e.printStackTrace();
                Toast.makeText(this, "请重试!", Toast.LENGTH_SHORT).show();
            }
            break;
        // 支付结果
        case 100001:
            // Expects obj to be a PayResult and shows its result text and status in an alert.
            PayResult pr = (PayResult)message.obj;
            AlertUtil.nomalAlert("提示", "支付成功" + pr.getResult() + "  !!" + pr.getResultStatus(),this);
            break;
            case 4 : try{
                JSONObject jo = new JSONObject(jsonStr);
                // The shared link carries the user id and isBonus=yes; the final true is the only
                // difference from the call in case 6, which passes false.
                ShareUtil.getInstance(this).shareWeChatWeb(this,"http://points.vendor.example/Points/index.php/Home/Coupon?userid="+userid+"&isBonus=yes",jo.getString("title"),jo.getString("content"),true);
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                break;
            case 5 : try{
                    JSONObject jo = new JSONObject(jsonStr);
                    ShareUtil.getInstance(this).shareWebWeibo(this,"http://points.vendor.example/Points/index.php/Home/Coupon?userid="+userid+"&isBonus=yes",jo.getString("title"),jo.getString("content"));
                    }catch(Exception e){
                        e.printStackTrace();
                    }
                    break;
            case 6 : try{
                    JSONObject jo = new JSONObject(jsonStr);
                    ShareUtil.getInstance(this).shareWeChatWeb(this,"http://points.vendor.example/Points/index.php/Home/Coupon?userid="+userid+"&isBonus=yes",jo.getString("title"),jo.getString("content"),false);
                        }catch(Exception e){
                            e.printStackTrace();
                        }
                        break;
        }
        // Returning false lets the Handler's own handleMessage run as well, which does nothing for
        // a plain Handler.
        return false;
    }
    
    @Override
    protected void onActivityResult(int requestCode, int resultCode,
    		 Intent data) {
        // Without result data, for example when the pay screen closes without setting a result,
        // nothing happens.
        if (data != null) {
            
			switch (resultCode) {
			case 0:
				String result = data.getStringExtra("result");
				String orderid = data.getStringExtra("orderid");
				String userid = LocalInfoUtil.getValueFromSP(WebActivity.this, "userinfo", "userid");
				
				// "success" and "processing" both load the success page for the returned order id,
				// "fail" loads the cancel page for the stored user id, and any other value loads
				// nothing.
				if (result.equals("success")) {
					Toast.makeText(this, "支付成功", Toast.LENGTH_SHORT).show();
					webView.loadUrl("http://points.vendor.example/Points/index.php/Home/PaySuccessed/index/orderid/"+orderid+"/paysts/success");
				}else if(result.equals("processing")){
					Toast.makeText(this, "正在处理中", Toast.LENGTH_SHORT).show();
					webView.loadUrl("http://points.vendor.example/Points/index.php/Home/PaySuccessed/index/orderid/"+orderid+"/paysts/success");
				}else if(result.equals("fail")){
				    Toast.makeText(this, "支付失败", Toast.LENGTH_SHORT).show();
                    webView.loadUrl("http://points.vendor.example/Points/index.php/Home/Address/cancelpay/userid/"+userid);
				}
				break;

			// A result code of -1 from the pay screen is reported as a parameter error and no page
			// is loaded.
			case -1:
			    Toast.makeText(this, "参数错误", Toast.LENGTH_SHORT).show();
				break;

			default:
				break;
			}
        }
    }

    @Override
    public void XmppConnectionEvent(XmppConnectionEvent event) {
    }

    @Override
    public void onReq(BaseReq baseReq) {
    }

    @Override
    public void onResp(BaseResp resp) {
        // Only error code 0 triggers the share report to the server; every other code is ignored.
        switch (resp.errCode) {
            case 0 :
                afterShared();
                break;
    
            default:
                break;
        }
    }
}
