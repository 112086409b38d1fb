/*
 * Runs the WeChat login on a background thread. It fetches the token from the prepared tokenUrl,
 * then the user profile from the WeChat API server, writing each value onto LoginEntranceActivity
 * and saving login status 2. onPostExecute then finishes the activity with RESULT_OK.
 */
package com.tencent.qpaint.setting;

import android.app.Activity;

import com.tencent.qpaint.common.BaseAsyncTask;
import com.tencent.qpaint.util.AppStoreLauncher;

import org.json.JSONException;
import org.json.JSONObject;

/**
 * 微信登录的异步任务：请求AccessToken并拉取用户昵称和头像
 */
class WeChatLoginTask extends BaseAsyncTask<String, Object, Void> {

	final LoginEntranceActivity loginActivity;
	final StringBuilder tokenUrl;

	WeChatLoginTask(LoginEntranceActivity entranceActivity, StringBuilder tokenUrl) {
		loginActivity = entranceActivity;
		this.tokenUrl = tokenUrl;
	}

	@Override
	protected Void doInBackground(String... urls) {
		try {
			String tokenResp = AppStoreLauncher.httpGet(tokenUrl.toString());
			JSONObject json = new JSONObject(tokenResp);
			loginActivity.mAccessToken = json.getString("access_token");
			loginActivity.expiresIn = json.getInt("expires_in");
			// expires_in is in seconds and becomes an absolute time in milliseconds; for example,
			// 7200 becomes the current time plus 7,200,000 ms.
			loginActivity.tokenExpireTime = System.currentTimeMillis() + loginActivity.expiresIn * 1000;
			loginActivity.wxRefreshToken = json.getString("refresh_token");
			loginActivity.mOpenId = json.getString("openid");
			// The profile request reuses the token and openid just read from the first response.
			final String params = "access_token=" + loginActivity.mAccessToken + "&openid=" + loginActivity.mOpenId;
			String userInfoResp = AppStoreLauncher.httpGet(LoginEntranceActivity.wxApiServer() + "/sns/userinfo?" + params);
			JSONObject userJson = new JSONObject(userInfoResp);
			loginActivity.mNickname = userJson.getString("nickname");
			loginActivity.mHeadUrl = userJson.getString("headimgurl");
			loginActivity.mLoginStatus = 2;
			loginActivity.saveLoginStatus();
		} catch (JSONException e) {
			e.printStackTrace();
		}
		return null;
	}

	@Override
	protected void onPostExecute(Void result) {
		super.onPostExecute(result);
		loginActivity.setResult(Activity.RESULT_OK);
		loginActivity.finish();
	}

}
