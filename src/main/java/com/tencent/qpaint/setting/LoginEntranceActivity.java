/*
 * Login screen offering WeChat and QQ sign-in, with the session stored in default
 * SharedPreferences under the KEY_ constants. onCreate restores the stored status and then sets up
 * the WeChat API and a receiver for "action_wx_token". initViews closes the screen with RESULT_OK
 * right away when a login is already valid. A WeChat tap either refreshes the stored token or
 * starts a fresh authorization, and both token paths go through requestWechatToken and
 * WeChatLoginTask. The QQ flow runs through QqAuth, with login results arriving in
 * onActivityResult. The progress dialog opened on each tap stays up until dismissProgress is
 * called.
 */
package com.tencent.qpaint.setting;

import android.app.ProgressDialog;
import android.content.BroadcastReceiver;
import android.content.Intent;
import android.content.IntentFilter;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.os.Handler;
import android.preference.PreferenceManager;
import android.text.TextUtils;
import android.view.View;
import android.view.Window;
import android.widget.LinearLayout;
import android.widget.Toast;

import com.photomark.paint.jing.R;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.qpaint.ActivityBase;
import com.tencent.qpaint.auth.QqAuth;
import com.tencent.qpaint.util.AppContext;
import com.tencent.qpaint.util.AppStoreLauncher;
import com.tencent.qpaint.util.Logger;
import com.tencent.tauth.IUiListener;

public class LoginEntranceActivity extends ActivityBase implements View.OnClickListener {
    static final String logTag = LoginEntranceActivity.class.getSimpleName();

    private LinearLayout feedbackBackView;
    private View wechatLoginView, qqLoginView; // wechat, qq

    private IWXAPI wxApi;

    final static public String KEY_ACCOUNT_NICKNAME = "account_nickname";
    final static public String KEY_ACCOUNT_HEAD_URL = "account_head_url";
    final static public String KEY_ACCOUNT_OPENID = "account_open_id";
    final static public String KEY_ACCESS_TOKEN = "account_access_token";
    final static public String KEY_EXPIRE_TIME = "account_expire_time";
    final static public String KEY_LOGIN_STATUS = "login_status";
    final static public String KEY_WX_REFRESH_TOKEN = "wx_refresh_token";
    // the setting that holds the address of WeChat's OAuth server
    final static public String KEY_WX_API_SERVER = "wx_api_server";

    public String mNickname, mHeadUrl, mOpenId, mAccessToken;

    /**
     * 0 means nothing stored. 1 is the QQ login that onCreate passes back to QqAuth. 2 is the
     * login whose refresh token is kept and that isTokenValid accepts.
     */
    public int mLoginStatus = 0;

    int expiresIn;

    /**
     * Wall-clock milliseconds compared with System.currentTimeMillis. The default of 0 counts as
     * already expired, so the first WeChat tap always requests a token.
     */
    long tokenExpireTime = 0;

    /**
     * Null or empty makes the WeChat tap start a full authorization instead of a refresh.
     */
    String wxRefreshToken = null;

    Handler handler = new LoginHandler(this);
    private ProgressDialog progressDialog;
    private final IUiListener qqAuthListener = new QqAuthListener(this);
    final IUiListener qqUserInfoListener = new QqUserInfoListener(this);

    /**
     * Registered in onCreate and unregistered in onDestroy; the two calls must stay paired or the
     * receiver leaks or unregistering throws.
     */
    private BroadcastReceiver loginReceiver = new LoginReceiver(this);

    @Override
    public void onClick(View v) {
        switch (v.getId()) {
            case R.id.ll_about_feedback_back:
                this.finish();
                break;
            case R.id.wechat_login:

                // With WeChat missing, a store page is opened instead and no progress dialog is
                // shown.
                if (!wxApi.isWXAppInstalled()) {
                    String url = "http://a.app.qq.com/o/dom/detail/index.jsp?pkgname=com.tencent.mm";
                    AppStoreLauncher.launch(url, this, R.string.wx_uninstall);
                    break;
                }
                showProgress();
                // Example: tokenExpireTime 0 with a stored refresh token means now > 0, so the
                // refresh path (code null) runs. With no refresh token, a new SendAuth request
                // goes out instead.
                if (System.currentTimeMillis() > tokenExpireTime) {
                    if (!TextUtils.isEmpty(wxRefreshToken)) {
                        requestWechatToken(null);
                    } else {
                        sendWechatAuth();
                    }
                }
                break;
            case R.id.qq_login:
                if (!QqAuth.getInstance().isLoggedIn()) {
                    showProgress();
                    // A false return means no login screen was opened, so the dialog is closed at
                    // once. Otherwise it stays until a listener dismisses it.
                    if (!QqAuth.getInstance().login(this, qqAuthListener)) {
                        dismissProgress();
                        Toast.makeText(this, "登录异常", Toast.LENGTH_LONG).show();
                        Logger.log(logTag, "登录异常");
                    }
                }
                break;
            default:
                break;
        }
    }

    @Override
    public void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        requestWindowFeature(Window.FEATURE_NO_TITLE);
        // Must run before initViews, because isTokenValid there reads the restored fields.
        restoreLoginStatus();
        // Only a stored QQ login (status 1) goes back into the QQ session: a WeChat token is no QQ
        // token, and its expiry is a time, not the seconds saveToken takes.
        if (mLoginStatus == 1 && !TextUtils.isEmpty(mOpenId) && !TextUtils.isEmpty(mAccessToken)) {
            QqAuth.getInstance().saveToken(mOpenId, mAccessToken, tokenExpireTime);
        }

        if (wxApi == null) {
            wxApi = WXAPIFactory.createWXAPI(getApplicationContext(), "YOUR_WX_APP_ID", false);
        }
        if (wxApi != null && !wxApi.registerApp("YOUR_WX_APP_ID")) {
            wxApi.registerApp("YOUR_WX_APP_ID");
        }

        // The receiver only hears the "action_wx_token" action; other broadcasts never reach it.
        IntentFilter intentFilter = new IntentFilter();
        intentFilter.addAction("action_wx_token");
        registerReceiver(loginReceiver, intentFilter);

        setContentView(R.layout.activity_login_entrance);
        initViews();
    }

    private void initViews() {
        feedbackBackView = (LinearLayout) findViewById(R.id.ll_about_feedback_back);
        feedbackBackView.setOnClickListener(this);
        wechatLoginView = findViewById(R.id.wechat_login);
        qqLoginView = findViewById(R.id.qq_login);

        wechatLoginView.setOnClickListener(this);
        qqLoginView.setOnClickListener(this);

        // The listeners are set first, but a valid QQ session or unexpired status-2 token ends the
        // screen right away with RESULT_OK.
        if (QqAuth.getInstance().isLoggedIn() || isTokenValid()) {
            setResult(RESULT_OK);
            finish();
        }
    }

    private boolean isTokenValid() {
        // Example: status 2, a token, and tokenExpireTime one minute ahead gives true. The same
        // values with status 1 give false.
        return mLoginStatus == 2 &&
                mAccessToken != null && System.currentTimeMillis() <= tokenExpireTime;
    }

    @Override
    public void onDestroy() {
        unregisterReceiver(loginReceiver);
        super.onDestroy();
    }

    /**
     * Only sends the request; the authorization result is not returned here.
     */
    private void sendWechatAuth() {
        SendAuth.Req req = new SendAuth.Req();
        req.scope = "snsapi_userinfo";
        req.state = "auth_req_from_about";
        wxApi.sendReq(req);
    }

    /**
     * Writes only for status 1 or 2. Empty token, open id or refresh token values are skipped, so
     * the previously stored ones stay in place.
     */
    final void saveLoginStatus() {
        if (mLoginStatus == 2) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(KEY_LOGIN_STATUS, 2)
                    .putString(KEY_ACCOUNT_NICKNAME, mNickname)
                    .putString(KEY_ACCOUNT_HEAD_URL, mHeadUrl)
                    .putLong(KEY_EXPIRE_TIME, tokenExpireTime);
            if (!TextUtils.isEmpty(wxRefreshToken)) {
                editor.putString(KEY_WX_REFRESH_TOKEN, wxRefreshToken);
            }
            if (!TextUtils.isEmpty(mAccessToken)) {
                editor.putString(KEY_ACCESS_TOKEN, mAccessToken);
            }
            if (!TextUtils.isEmpty(mOpenId)) {
                editor.putString(KEY_ACCOUNT_OPENID, mOpenId);
            }
            editor.apply();
        } else if (mLoginStatus == 1) {
            SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
            SharedPreferences.Editor editor = prefs.edit();
            editor.putInt(KEY_LOGIN_STATUS, 1)
                    .putString(KEY_ACCOUNT_NICKNAME, mNickname)
                    .putString(KEY_ACCOUNT_HEAD_URL, mHeadUrl)
                    .putLong(KEY_EXPIRE_TIME, tokenExpireTime);
            if (!TextUtils.isEmpty(mAccessToken)) {
                editor.putString(KEY_ACCESS_TOKEN, mAccessToken);
            }
            if (!TextUtils.isEmpty(mOpenId)) {
                editor.putString(KEY_ACCOUNT_OPENID, mOpenId);
            }
            editor.apply();
        }
    }

    /**
     * Status 0 leaves every field at its current value. Status 1 never reads the refresh token, so
     * wxRefreshToken stays as it was.
     */
    public void restoreLoginStatus() {
        SharedPreferences prefs = PreferenceManager.getDefaultSharedPreferences(AppContext.getContext());
        mLoginStatus = prefs.getInt(KEY_LOGIN_STATUS, 0);
        if (mLoginStatus == 2) {
            mNickname = prefs.getString(KEY_ACCOUNT_NICKNAME, "");
            mHeadUrl = prefs.getString(KEY_ACCOUNT_HEAD_URL, "");
            mOpenId = prefs.getString(KEY_ACCOUNT_OPENID, null);
            mAccessToken = prefs.getString(KEY_ACCESS_TOKEN, null);
            tokenExpireTime = prefs.getLong(KEY_EXPIRE_TIME, 0);
            wxRefreshToken = prefs.getString(KEY_WX_REFRESH_TOKEN, null);
        } else if (mLoginStatus == 1) {
            mNickname = prefs.getString(KEY_ACCOUNT_NICKNAME, "");
            mHeadUrl = prefs.getString(KEY_ACCOUNT_HEAD_URL, "");
            mOpenId = prefs.getString(KEY_ACCOUNT_OPENID, null);
            mAccessToken = prefs.getString(KEY_ACCESS_TOKEN, null);
            tokenExpireTime = prefs.getLong(KEY_EXPIRE_TIME, 0);
        }
    }

    @Override
    protected void onActivityResult(int requestCode, int resultCode, Intent data) {
        super.onActivityResult(requestCode, resultCode, data);
        Logger.log(logTag, "onActivityResult() - requestCode: " + requestCode + "; resultCode: " + resultCode);

        // Only these two request codes are passed to QqAuth; every other result is just logged.
        if (requestCode == 10100 || requestCode == 11101) {
            QqAuth.getInstance().handleLoginResult(requestCode, resultCode, data, qqAuthListener);
        }
    }

    /**
     * The first call builds a non-cancelable spinner, so back cannot close it. Later calls only
     * show it again if it is hidden.
     */
    private void showProgress() {
        if (progressDialog == null) {
            progressDialog = new ProgressDialog(this);
            progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
            progressDialog.setMessage("正在打开，请等待...");
            progressDialog.setCancelable(false);
            progressDialog.show();
        } else if (!progressDialog.isShowing()) {
            progressDialog.show();
        }
    }

    /**
     * Clearing the field makes the next showProgress build a fresh dialog; a dialog that exists
     * but is hidden is kept.
     */
    final void dismissProgress() {
        if (progressDialog != null && progressDialog.isShowing()) {
            progressDialog.dismiss();
            progressDialog = null;
        }
    }

    /**
     * Read on every call, so a changed setting applies to the next token request; without it the
     * public WeChat API host is used.
     */
    static String wxApiServer() {
        return PreferenceManager.getDefaultSharedPreferences(AppContext.getContext())
                .getString(KEY_WX_API_SERVER, "https://api.weixin.qq.com");
    }

    // A null code refreshes the stored token; otherwise the code is exchanged for a new token.
    final void requestWechatToken(final String code) {
        // The refresh branch sends the stored wxRefreshToken and no secret. The code branch sends
        // the app secret with the received code. Both branches use the server from wxApiServer.
        StringBuilder urlStrB = new StringBuilder();
        if (code == null) {
            urlStrB.append(wxApiServer() + "/sns/oauth2/refresh_token?");
            urlStrB.append("appid=");
            urlStrB.append("YOUR_WX_APP_ID");
            urlStrB.append("&grant_type=authorization_code");
            urlStrB.append("&refresh_token=" + wxRefreshToken);
        } else {
            urlStrB.append(wxApiServer() + "/sns/oauth2/access_token?");
            urlStrB.append("appid=");
            urlStrB.append("YOUR_WX_APP_ID");
            urlStrB.append("&secret=");
            urlStrB.append("YOUR_WX_APP_SECRET");
            urlStrB.append("&code=" + code);
            urlStrB.append("&grant_type=authorization_code");
        }

        new WeChatLoginTask(this, urlStrB).execute(urlStrB.toString(), null, null);
    }
}
