/*
 * Handles the QQ profile response that follows a successful token step. When ret is 0, it copies
 * the nickname and avatar URL onto LoginEntranceActivity, sets the login status to 1, saves it,
 * and finishes the activity with RESULT_OK. Every other outcome (an SDK error, a cancel, a
 * non-JSON reply, a nonzero ret or a missing key) only logs and dismisses the progress dialog.
 */
package com.tencent.qpaint.setting;

import android.app.Activity;
import android.text.TextUtils;

import com.tencent.qpaint.auth.QqAuth;
import com.tencent.qpaint.util.Logger;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * {@link IUiListener QQ用户信息拉取回调监听器}，拉取成功后保存昵称和头像并关闭登录页面
 */
class QqUserInfoListener implements IUiListener {

	final LoginEntranceActivity loginActivity;

	QqUserInfoListener(LoginEntranceActivity entranceActivity) {
		loginActivity = entranceActivity;
	}

	@Override
	public void onError(UiError uiError) {
		Logger.warn(LoginEntranceActivity.logTag, "onError() - " + "errorCode: " + uiError.errorCode + "; " +
				"errorMsg: " + uiError.errorMessage + "; errorDetail: " + uiError.errorDetail);
		logAuthError(uiError.errorCode, uiError.errorMessage);
	}

	@Override
	public void onCancel() {
		Logger.warn(LoginEntranceActivity.logTag, "onCancel()");
		logAuthError(QqAuth.cancelErrorCode, "用户取消登录操作");
	}

	@Override
	public void onComplete(Object response) {
		Logger.info(LoginEntranceActivity.logTag, "onComplete()");
		// Anything other than a JSONObject is logged as "Invalid Response" with no message.
		if (response == null || !(response instanceof JSONObject)) {
			Logger.error(LoginEntranceActivity.logTag, "onComplete() - error occurs when retrieve from object " + response);
			logRequestFailure("Invalid Response", null);
			return;
		}
		JSONObject json = (JSONObject)response;
		try {
			// Only ret 0 counts as success; any other value is a failure that leaves the login page
			// open.
			int ret = json.getInt("ret");
			if(ret!=0){
				logRequestFailure("Request Fail", json.getString("msg"));
			}
			else if(ret==0){
				// Both keys must be present. A JSONException here skips the status change, though
				// a nickname that was read first stays on the activity.
				loginActivity.mNickname = json.getString("nickname");
				loginActivity.mHeadUrl = json.getString("figureurl_qq_2");
				// 1 matches the QQ value in the 0/1/2 status scheme documented in
				// SettingFeedbackActivity.
				loginActivity.mLoginStatus = 1;
				// Saved before finish so the status persists after the activity is gone.
				loginActivity.saveLoginStatus();
				loginActivity.setResult(Activity.RESULT_OK);
				loginActivity.finish();
			}
		} catch (JSONException e) {
			e.printStackTrace();
			logRequestFailure("JSONException", e.getMessage());
		}
	}

	/**
	 * Like QqAuthListener, a failure dismisses the progress dialog, so the login page is usable
	 * again.
	 */
	private void logAuthError(int errCode, String errMsg) {
		Logger.error(LoginEntranceActivity.logTag, "onAuthFailed(): errCode = " + errCode +
				(TextUtils.isEmpty(errMsg) ? "" : ("; errMsg = " + errMsg)));
		loginActivity.dismissProgress();
	}

	/**
	 * Takes a text label instead of a number, giving for example "onReqFailed() - Request Fail:
	 * errMsg = <msg>".
	 */
	private void logRequestFailure(String errCode, String errMsg) {
		Logger.error(LoginEntranceActivity.logTag, "onReqFailed() - " + errCode +
				(TextUtils.isEmpty(errMsg) ? "" : (": errMsg = " + errMsg)));
		loginActivity.dismissProgress();
	}

}
