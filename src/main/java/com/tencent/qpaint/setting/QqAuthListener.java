/*
 * Receives the result of a QQ login request. On success it stores the openid, access token and
 * expiry on LoginEntranceActivity and through QqAuth, then asks QqAuth to fetch the user's profile
 * with the activity's qqUserInfoListener. Errors, a cancel and malformed responses all end in
 * notifyAuthFailed, which logs the failure and dismisses the activity's progress dialog.
 */
package com.tencent.qpaint.setting;

import android.text.TextUtils;

import com.tencent.qpaint.auth.QqAuth;
import com.tencent.qpaint.util.Logger;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link IUiListener QQ授权监听器}在接收到授权结果后，进行下一步，通过AccessToken调用接口获取用户昵称和头像
 */
class QqAuthListener implements IUiListener {

	final LoginEntranceActivity loginActivity;

	QqAuthListener(LoginEntranceActivity entranceActivity) {
		loginActivity = entranceActivity;
	}

	@Override
	public void onError(UiError uiError) {
		Logger.warn(LoginEntranceActivity.logTag, "onError() - " + "errorCode: " + uiError.errorCode + "; " +
				"errorMsg: " + uiError.errorMessage + "; errorDetail: " + uiError.errorDetail);
		notifyAuthFailed(uiError.errorCode, uiError.errorMessage);
	}

	@Override
	public void onCancel() {
		Logger.warn(LoginEntranceActivity.logTag, "onCancel()");
		notifyAuthFailed(QqAuth.cancelErrorCode, "用户取消登录操作");
	}

	@Override
	public void onComplete(Object response) {
		Logger.info(LoginEntranceActivity.logTag, "onComplete()");
		// Anything that is not a JSONObject counts as a failure, reported with code -1 and no
		// message.
		if (response == null || !(response instanceof JSONObject)) {
			Logger.error(LoginEntranceActivity.logTag, "onComplete() - error occurs when retrieve from object " + response);
			notifyAuthFailed(-1, null);
			return;
		}

		JSONObject jsonObj = (JSONObject) response;
		try {
			loginActivity.mOpenId = jsonObj.getString("openid");
			loginActivity.mAccessToken = jsonObj.getString("access_token");
			// The raw expires_in value is kept as it is; it is not turned into a timestamp here.
			loginActivity.tokenExpireTime = jsonObj.getLong("expires_in");
			QqAuth.getInstance().saveToken(loginActivity.mOpenId,
					loginActivity.mAccessToken, loginActivity.tokenExpireTime);
			// The login is not finished here: the profile request's listener completes it.
			QqAuth.getInstance().fetchUserInfo(loginActivity, loginActivity.qqUserInfoListener);
		} catch (JSONException exception) {
			Logger.exception(LoginEntranceActivity.logTag, "onComplete() - " +
					"error occurs when retrieve from object " + response, exception);
			notifyAuthFailed(-1, null);
		}
	}

	private void notifyAuthFailed(int errCode, String errMsg) {
		// The message part is left out when errMsg is null or empty, giving for example
		// "onAuthFailed(): errCode = -1".
		Logger.error(LoginEntranceActivity.logTag, "onAuthFailed(): errCode = " + errCode +
				(TextUtils.isEmpty(errMsg) ? "" : ("; errMsg = " + errMsg)));
		loginActivity.dismissProgress();
	}

}
