/*
 * Hosts an embedded feedback web page and passes it the current login identity. onCreate restores
 * the saved login status. initViews then either closes the activity, when there is neither a QQ
 * session nor a valid WeChat login, or builds the WebView, whose URL carries encrypted account
 * data. File picks requested by the page go through the two chooser methods and are answered in
 * onActivityResult. Back presses walk the page history before closing. The unregister entry clears
 * cookies, the QQ session and the saved login fields.
 */
package com.tencent.qpaint.setting;

import android.annotation.SuppressLint;
import android.annotation.TargetApi;
import android.app.ProgressDialog;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.SharedPreferences;
import android.net.Uri;
import android.os.Build;
import android.os.Bundle;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.KeyEvent;
import android.view.MenuItem;
import android.view.View;
import android.view.ViewGroup;
import android.view.Window;
import android.webkit.CookieManager;
import android.webkit.CookieSyncManager;
import android.webkit.ValueCallback;
import android.webkit.WebSettings;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;
import android.widget.Toast;

import com.photomark.paint.jing.R;
import com.tencent.qpaint.ActivityBase;
import com.tencent.qpaint.auth.QqAuth;
import com.tencent.qpaint.util.AppContext;
import com.tencent.qpaint.util.AppUtils;
import com.tencent.qpaint.util.Crypto;
import com.tencent.qpaint.util.Md5Util;

import java.io.UnsupportedEncodingException;
import java.net.URLEncoder;

/**
 * 使用WebView嵌套应用反馈页面，并把登录账号信息加密后传递给反馈页面。
 */
public class SettingFeedbackActivity extends ActivityBase implements View.OnClickListener {
	
    private final static String RELEASE_APPID = "YOUR_APP_ID";
    /**
     * Used twice in buildQueryData: appended to the openid before hashing into the token, and as
     * the encryption key.
     */
    private final String SECRET_KEY = "YOUR_SECRET_KEY";
    private final static String clientInfo = "小Q画笔(安卓版)";
    
    /**
     * Static, so every instance shares it, and each setupWebView call overwrites it.
     */
    private static String feedbackUrl;
	
	private WebView webView;
	private LinearLayout backButton;
	private View unregisterView;
	
	public final static int FILE_CHOOSER_RESULT_CODE = 1;
	/**
	 * Callback for the single-Uri chooser; mUploadMessages below is its Uri[] counterpart. Each
	 * one is set to null once it has been answered.
	 */
	public ValueCallback mUploadMessage;
	public ValueCallback mUploadMessages;
    
    static final String TAG = SettingFeedbackActivity.class.getSimpleName();
    private RelativeLayout container;
    private ProgressDialog loadingDialog;
    public String mNickname;
    public String mHeadUrl;
    /** 登录状态. 0 未登录 1 QQ 2 微信 */
    public int mLoginStatus = 0;
    public String mOpenId;
    /**
     * An absolute time in milliseconds, compared against System.currentTimeMillis() in isLoggedIn.
     */
    private long expireTime = 0L;
    public String mAccessToken;
    private String refreshToken = null;
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// requestWindowFeature must run before setContentView, or Android throws.
		requestWindowFeature(Window.FEATURE_NO_TITLE);
		// Must come before initViews, which reads mLoginStatus, mAccessToken and expireTime to
		// decide whether the page stays open.
		restoreLoginStatus();
		setContentView(R.layout.activity_setting_feedback);
		initViews();
	}
	
	@TargetApi(11)
	private void removeJsBridge() {
		if (Build.VERSION.SDK_INT >= 11) {
			webView.removeJavascriptInterface("searchBoxJavaBridge_");	//去掉系统隐藏的JS接口
		}
 	}
	
	private void initViews() {
		backButton = (LinearLayout) findViewById(R.id.ll_about_feedback_back);
		backButton.setOnClickListener(this);
		unregisterView = findViewById(R.id.tv_user_unregister);
		// An active QqAuth session takes priority. Without one, only a stored WeChat login keeps
		// the page open. When neither exists, finish() is called but onCreate still returns
		// normally, with no WebView built.
		if (!QqAuth.getInstance().isLoggedIn()) {
			if (!isLoggedIn()) {
				finish();
			} else {
				unregisterView.setEnabled(true);
				setupWebView();
			}
		} else {
			unregisterView.setEnabled(true);
			setupWebView();
		}
	}
	
	private boolean isLoggedIn() {
		// Only status 2 counts here. For example, an expireTime 1000 ms in the past gives false
		// even when a token is stored.
		return (mLoginStatus == 2) && mAccessToken != null && System.currentTimeMillis() <= expireTime;
	}
	
	@SuppressLint("JavascriptInterface") 
	private void setupWebView() {
		showLoadingDialog();
		container = (RelativeLayout) findViewById(R.id.about_feedback_container);
		webView = new WebView(this);
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		container.addView(webView, lp);
		// The unregister listener is attached only here, so that entry responds only when the page
		// was set up.
		unregisterView.setOnClickListener(this);
		
		// LOAD_NO_CACHE makes every load go to the network.
		webView.getSettings().setCacheMode(WebSettings.LOAD_NO_CACHE);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setJavaScriptCanOpenWindowsAutomatically(true);	//支持js打开新窗口
		webView.getSettings().setUseWideViewPort(true);		//自适应屏幕
		webView.getSettings().setLoadWithOverviewMode(true);
		removeJsBridge();
		webView.setWebViewClient(new FeedbackWebViewClient(this));
		webView.setOnTouchListener(new FeedbackTouchListener(this));
		webView.setWebChromeClient(new FeedbackChromeClient(this));
		// Built at load time so it reflects the login fields restored in onCreate.
		feedbackUrl = buildFeedbackUrl();
		webView.loadUrl(feedbackUrl);
	}
    
	/**
	 * Both chooser methods use the same request code. Which callback field is set decides how
	 * onActivityResult answers.
	 */
	public void openDefaultFileChooser(ValueCallback uploadMsg) {
        mUploadMessage = uploadMsg;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        try {
        	startActivityForResult(Intent.createChooser(i, "File Chooser"), FILE_CHOOSER_RESULT_CODE);
        } catch (ActivityNotFoundException ex) {
        	Toast.makeText(this, R.string.missing_file_chooser, Toast.LENGTH_SHORT).show();
        }
    }
	
	/**
	 * Same flow as openDefaultFileChooser, but it stores the callback that expects a Uri array.
	 */
	public void openDefaultFileChooserOnLollipop(ValueCallback uploadMsgs) {
        mUploadMessages = uploadMsgs;
        Intent i = new Intent(Intent.ACTION_GET_CONTENT);
        i.addCategory(Intent.CATEGORY_OPENABLE);
        i.setType("image/*");
        try {
        	startActivityForResult(Intent.createChooser(i, "File Chooser"), FILE_CHOOSER_RESULT_CODE);
        } catch (ActivityNotFoundException ex) {
        	Toast.makeText(this, R.string.missing_file_chooser, Toast.LENGTH_SHORT).show();
        }
    }
	
	@Override
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        if (requestCode == FILE_CHOOSER_RESULT_CODE) {
        	if (mUploadMessage == null && mUploadMessages == null) {
        		super.onActivityResult(requestCode, resultCode, data);
        		return;
        	} else {
        		// A cancelled pick or a missing intent gives null; otherwise this is the single
        		// picked Uri.
        		Uri result = data == null || resultCode != RESULT_OK ? null : data.getData();
        		if (mUploadMessages != null) {
        			// A cancelled pick is answered with null too, so the page can open the chooser again.
        			mUploadMessages.onReceiveValue(result == null ? null : new Uri[] {result});
        			mUploadMessages = null;
        		}
        		if (mUploadMessage != null) {
        			mUploadMessage.onReceiveValue(result);
        			mUploadMessage = null;
        		}
        	}
        }
        // Also runs after the callbacks have been answered; the early return above keeps it from
        // running twice when neither callback was set.
        super.onActivityResult(requestCode, resultCode, data);
    }
	
	/**
	 * Hides the view, stops the load, detaches it from container and then destroys it. Nulling the
	 * field makes goBack fall back to finish() and makes a repeat call do nothing.
	 */
	public void webViewDestroy() {
		if (webView != null) {  
            webView.setVisibility(View.GONE);  
            webView.stopLoading();//停止加载  
            webView.removeAllViews();  
            container.removeAllViews();  
            webView.freeMemory();//释放内存  
            webView.destroy();  
            webView = null;  
        } 
	}
	
	public void goBack() {
		// webView is still null when initViews finished early, so back just closes the activity.
		if (webView == null) {
			finish();
			return;
		}
		if (webView.canGoBack()) {
			webView.goBack();
		} else {
			finish();
		}
	}
	
	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_about_feedback_back:
			goBack();
			break;
		case R.id.tv_user_unregister:
			// The activity closes right after logging out, whatever the outcome.
			logoutAllAccount(SettingFeedbackActivity.this.getApplicationContext());
			finish();
			break;
		}
	}
	
	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// Both the platform home id and the app's own home id go back. Any other item closes the
		// activity, and every item is reported as handled.
		case android.R.id.home:
		case R.id.home:
			goBack();
			break;
		default:
			finish();
			break;
		}
		return true;
	}
	
	public void logoutAllAccount(Context ctx) {
		try {
			// CookieSyncManager.createInstance must be called before sync(). removeAllCookie
			// clears every WebView cookie in the app, not only the feedback page's.
			CookieSyncManager cookieSyncManager = CookieSyncManager.createInstance(ctx);
			CookieManager cookieManager = CookieManager.getInstance();
			cookieManager.removeAllCookie();
			cookieSyncManager.sync();
			if (QqAuth.getInstance().isLoggedIn()) {
				QqAuth.getInstance().logout(this);
			}
			clearLoginStatus();
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	
	@Override
    public void onDestroy() {
        // The WebView is destroyed before the activity's own teardown.
        webViewDestroy();
		super.onDestroy();
	}
	
	/**
     * 生成反馈页面的URL
     */
    private String buildFeedbackUrl() {
        // Produces an https URL with path embed/app/<app id>, followed by the query pairs.
        // appendQueryParameter percent-encodes each value, so the encrypted data and the Chinese
        // client name travel intact.
        return new Uri.Builder()
                .scheme("https")
                .authority("support.qq.com")
                .appendPath("embed")
                .appendPath("app")
                .appendPath(RELEASE_APPID)
                .appendQueryParameter("data", buildQueryData())
                .appendQueryParameter("clientInfo", clientInfo)
                .appendQueryParameter("osVersion", AppUtils.getOsVersion())
                .appendQueryParameter("clientVersion", AppUtils.getVersionName(AppContext.getContext()))
                .appendQueryParameter("os", "Android")
                .appendQueryParameter("netType", AppUtils.getNetType())
                .appendQueryParameter("imei", AppUtils.getImei(AppContext.getContext()))
                .appendQueryParameter("customInfo", AppUtils.getCustomInfo()).build().toString();
    }
    
    private String buildQueryData() {
        StringBuilder sb = new StringBuilder();
        String nickname = "";
        String headimgUrl = "";
        String openId = "";
        // Both branches copy the same three fields. With no login at all they stay empty, and
        // appendParam then drops them.
        if (QqAuth.getInstance().isLoggedIn()) {
        	nickname = mNickname;
        	headimgUrl = mHeadUrl;
        	openId = mOpenId;
        } else {
        	if (isLoggedIn()) {
        		nickname = mNickname;
            	headimgUrl = mHeadUrl;
            	openId = mOpenId;
        	}
        }
        appendParam(sb, "openid", openId);
        appendParam(sb, "nickname", nickname);
        appendParam(sb, "headimgurl", headimgUrl);
        // The token is the MD5 of the openid followed by SECRET_KEY. With no login the openid is
        // empty, so only the key is hashed.
        appendParam(sb, "token", Md5Util.md5(openId + SECRET_KEY));
        // The joined string, for example openid=abc&nickname=Tom&headimgurl=x&token=y, is turned
        // into bytes in the platform default charset and encrypted with SECRET_KEY by Crypto.
        return new Crypto().encrypt(sb.toString().getBytes(), SECRET_KEY);
    }
    
    private void appendParam(StringBuilder sb, String key, String value) {
        // A pair with an empty key or value is skipped entirely, and "&" goes only between pairs.
        // For example, an empty nickname gives openid=abc&headimgurl=x&token=y.
        if (!TextUtils.isEmpty(key) && !TextUtils.isEmpty(value)) {
            try {
                value = URLEncoder.encode(value, "utf-8");
                if (sb.length() > 0) {
                	sb.append("&");
                }
                sb.append(key).append("=").append(value);
            } catch (UnsupportedEncodingException e) {}
        }
    }

	@Override
	public boolean onKeyDown(int keyCode, KeyEvent event) {
		switch (keyCode) {
		// Back is routed to goBack so the web history is walked first. Every key returns false,
		// which marks the event as not consumed.
		case KeyEvent.KEYCODE_BACK:
			goBack();
			break;
		default:
			break;
		}
		return false;
	}
	
	public void restoreLoginStatus() {
		SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
    	mLoginStatus = sharedPrefs.getInt("login_status", 0);
    	// Status 2 also restores the refresh token. Status 1 loads the same account keys without
    	// it. Any other status leaves the fields at their defaults.
    	if (mLoginStatus == 2) {
    		mNickname = sharedPrefs.getString("account_nickname", "");
    		mHeadUrl = sharedPrefs.getString("account_head_url", "");
    		mOpenId = sharedPrefs.getString("account_open_id", null);
    		mAccessToken = sharedPrefs.getString("account_access_token", null);
    		expireTime = sharedPrefs.getLong("account_expire_time", 0L);
    		refreshToken = sharedPrefs.getString("wx_refresh_token", null);
    	} else if (mLoginStatus == 1) {
    		mNickname = sharedPrefs.getString("account_nickname", "");
    		mHeadUrl = sharedPrefs.getString("account_head_url", "");
    		mOpenId = sharedPrefs.getString("account_open_id", null);
    		mAccessToken = sharedPrefs.getString("account_access_token", null);
    		expireTime = sharedPrefs.getLong("account_expire_time", 0L);
    	}
    }
	
	public void clearLoginStatus() {
    	// Fields are reset to empty strings rather than null, and those values are written back
    	// under the keys restoreLoginStatus reads. apply() writes asynchronously.
    	mLoginStatus = 0;
        mNickname = "";
        mHeadUrl = "";
        mOpenId = "";
        expireTime = 0L;
        mAccessToken = "";
        refreshToken = "";

        SharedPreferences sharedPrefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
        SharedPreferences.Editor editor = sharedPrefs.edit();
        editor.putInt("login_status", mLoginStatus);
        editor.putString("account_nickname", mNickname);
        editor.putString("account_head_url", mHeadUrl);
        editor.putString("account_open_id", mOpenId);
        editor.putString("account_access_token", mAccessToken);
        editor.putLong("account_expire_time", expireTime);
        editor.putString("wx_refresh_token", refreshToken);
        editor.apply();
    }
    
    /**
     * 显示网页加载对话框
     */
    private void showLoadingDialog() {
    	// An existing dialog is reused and shown only if it is hidden, so repeated calls never
    	// stack dialogs.
    	if (loadingDialog == null) {
			loadingDialog = new ProgressDialog(this);
            loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            loadingDialog.setCancelable(false);		//不可取消
            loadingDialog.setMessage("正在打开网页，请等待...");
            loadingDialog.show();
		} else {
			if (!loadingDialog.isShowing()) {
				loadingDialog.show();
			}
		}
	}
    
    /**
     * 移除网页加载对话框
     */
    final void dismissLoadingDialog() {
    	// Set to null only when it was showing; a hidden dialog is kept for showLoadingDialog to
    	// reuse.
    	if (loadingDialog != null && loadingDialog.isShowing()) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
	}
}
