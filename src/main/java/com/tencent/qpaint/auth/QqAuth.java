/*
 * Keeps one eagerly built Tencent SDK client behind a singleton and forwards QQ login, user info,
 * logout, share and token calls to it. Only login and handleLoginResult rebuild the client when it
 * is null; the other forwarding methods use it as it is, and isLoggedIn treats a null client as
 * logged out. Login results reach the listener after handleLoginResult passes the activity result
 * to the SDK.
 */
package com.tencent.qpaint.auth;

import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;

import com.tencent.connect.UserInfo;
import com.tencent.qpaint.util.AppContext;
import com.tencent.qpaint.util.Logger;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.Tencent;

public class QqAuth {

	private static final String TAG = QqAuth.class.getSimpleName();

	public static int cancelErrorCode = -10101;

	private Tencent tencent;
	private static final QqAuth instance = new QqAuth();

	private QqAuth() {
		tencent = Tencent.createInstance("YOUR_QQ_APP_ID", AppContext.getContext());
	}

	public static QqAuth getInstance() {
		return instance;
	}

	public boolean login(Activity activity, IUiListener listener) {
		Logger.warn(TAG, "auth()");
		boolean retVal = false;
		try {
			if (tencent == null) {
				tencent = Tencent.createInstance("YOUR_QQ_APP_ID", AppContext.getContext());
			}
			// Logging out first makes each call start a new login instead of reusing a session.
			tencent.logout(activity.getApplicationContext());
			int requestResult = tencent.login(activity, "all", listener);
			Logger.debug(TAG, "login return: " + requestResult);
			// true only means the SDK calls did not throw; whether the login succeeds reaches the
			// listener, and a throw gives false.
			retVal = true;
		} catch (Throwable e) {
			Logger.info(TAG, "auth() - catch: " + e.getMessage());
		}
		return retVal;
	}

	// 获取用户信息
	public void fetchUserInfo(Activity act, IUiListener listener) {
		new UserInfo(act, tencent.getQQToken()).getUserInfo(listener);
	}

	// 登出
	public void logout(Activity act) {
		tencent.logout(act);
	}

	// 分享到QQ
	public void shareToQQ(Activity activity, Bundle bundle, IUiListener listener) {
		tencent.shareToQQ(activity, bundle, listener);
	}

	public boolean isLoggedIn() {
		return tencent != null && tencent.isSessionValid();
	}

	// 存储token
	public void saveToken(String openId, String accessToken, long expiresIn) {
		tencent.setOpenId(openId);
		// The SDK takes the expiry as a string, so the long is passed as its decimal text.
		tencent.setAccessToken(accessToken, String.valueOf(expiresIn));
	}

	public void handleLoginResult(int requestCode, int resultCode, Intent data, IUiListener uiListener) {
		Logger.warn(TAG, "handleLoginData()");
		try {
			if (tencent == null) {
				tencent = Tencent.createInstance("YOUR_QQ_APP_ID", AppContext.getContext());
			}
			tencent.onActivityResultData(requestCode, resultCode, data, uiListener);
		} catch (Throwable e) {
			Logger.info(TAG, "handleLoginData() - catch: " + e.getMessage());
		}
	}
}
