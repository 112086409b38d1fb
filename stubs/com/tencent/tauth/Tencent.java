// Stand-in for the QQ open SDK's entry class: login and share are requests to the installed QQ app (com.tencent.mobileqq), answered through the listener.
package com.tencent.tauth;

import android.app.Activity;
import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.connect.auth.QQToken;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * The QQ app is asked with an activity intent aimed at its package: ACTION_LOGIN (extras "appid",
 * "scope") for a login, ACTION_SEND (the share bundle plus "appid") for a share. Its answer comes
 * back through onActivityResultData: RESULT_OK with the JSON text in "response", or an
 * "error_code" (not 0) with "error_msg" and "error_detail"; any other result is a cancel. The
 * profile in a login answer ("nickname", "figureurl_qq_2") is kept on the token for UserInfo.
 */
public class Tencent {

	public static final String QQ_PACKAGE = "com.tencent.mobileqq";
	public static final String ACTION_LOGIN = "com.tencent.mobileqq.action.LOGIN";
	// the login request code that LoginEntranceActivity.onActivityResult looks for
	public static final int REQUEST_LOGIN = 11101;
	public static final int REQUEST_SHARE = 10200;
	public static final int ERROR_NO_QQ = -6;

	private final QQToken token;

	private Tencent(String appId) {
		token = new QQToken(appId);
	}

	public static Tencent createInstance(String appId, Context context) {
		return new Tencent(appId);
	}

	public int login(Activity activity, String scope, IUiListener listener) {
		Intent intent = new Intent(ACTION_LOGIN).setPackage(QQ_PACKAGE);
		intent.putExtra("appid", token.appId);
		intent.putExtra("scope", scope);
		return request(activity, intent, REQUEST_LOGIN, listener) ? 0 : ERROR_NO_QQ;
	}

	public void shareToQQ(Activity activity, Bundle params, IUiListener listener) {
		Intent intent = new Intent(Intent.ACTION_SEND).setPackage(QQ_PACKAGE);
		intent.putExtras(params);
		intent.putExtra("appid", token.appId);
		request(activity, intent, REQUEST_SHARE, listener);
	}

	private boolean request(Activity activity, Intent intent, int requestCode, IUiListener listener) {
		try {
			activity.getPackageManager().getPackageInfo(QQ_PACKAGE, 0);
			activity.startActivityForResult(intent, requestCode);
			return true;
		} catch (PackageManager.NameNotFoundException e) {
			listener.onError(new UiError(ERROR_NO_QQ, "QQ is not installed", e.toString()));
		} catch (ActivityNotFoundException e) {
			listener.onError(new UiError(ERROR_NO_QQ, "QQ can't take the request", e.toString()));
		}
		return false;
	}

	public boolean onActivityResultData(int requestCode, int resultCode, Intent data, IUiListener listener) {
		if (requestCode != REQUEST_LOGIN && requestCode != REQUEST_SHARE) {
			return false;
		}
		if (data != null && data.getIntExtra("error_code", 0) != 0) {
			listener.onError(new UiError(data.getIntExtra("error_code", 0), data.getStringExtra("error_msg"),
					data.getStringExtra("error_detail")));
		} else if (resultCode == Activity.RESULT_OK && data != null && data.getStringExtra("response") != null) {
			try {
				JSONObject response = new JSONObject(data.getStringExtra("response"));
				if (requestCode == REQUEST_LOGIN) {
					token.nickname = response.optString("nickname", null);
					token.figureUrl = response.optString("figureurl_qq_2", null);
				}
				listener.onComplete(response);
			} catch (JSONException e) {
				listener.onError(new UiError(-4, "malformed response", e.getMessage()));
			}
		} else {
			listener.onCancel();
		}
		return true;
	}

	public void logout(Context context) {
		token.openId = null;
		token.accessToken = null;
		token.expiresAt = 0;
		token.nickname = null;
		token.figureUrl = null;
	}

	public QQToken getQQToken() {
		return token;
	}

	public boolean isSessionValid() {
		return token.accessToken != null && System.currentTimeMillis() < token.expiresAt;
	}

	public void setOpenId(String openId) {
		token.openId = openId;
	}

	// expiresIn: seconds from now, as a decimal string
	public void setAccessToken(String accessToken, String expiresIn) {
		token.accessToken = accessToken;
		token.expiresAt = System.currentTimeMillis() + Long.parseLong(expiresIn) * 1000;
	}
}
