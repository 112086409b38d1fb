/*
 * Receives the WeChat authorization broadcast and passes it to LoginEntranceActivity. A code goes
 * on to requestWechatToken; a missing one only clears the progress.
 */
package com.tencent.qpaint.setting;

import android.content.BroadcastReceiver;
import android.content.Context;
import android.content.Intent;
import android.text.TextUtils;

import com.tencent.qpaint.util.Logger;

/**
 * 接收WXEntryActivity广播的微信授权code("action_wx_token"，参数"wx_code")，交给登录页面换取AccessToken
 */
class LoginReceiver extends BroadcastReceiver {

	final LoginEntranceActivity loginActivity;

	LoginReceiver(LoginEntranceActivity entranceActivity) {
		loginActivity = entranceActivity;
	}

	@Override
	public void onReceive(Context context, Intent intent) {
		// A broadcast with any other action is ignored.
		if ("action_wx_token".equals(intent.getAction())) {
			String code = intent.getStringExtra("wx_code");
			// A denied or cancelled authorization comes without a code. requestWechatToken(null)
			// would refresh the stored token instead, so the login page just becomes usable again.
			if (TextUtils.isEmpty(code)) {
				Logger.warn(LoginEntranceActivity.logTag, "onReceive() - no wx code");
				loginActivity.dismissProgress();
				return;
			}
			// Only a non-empty code reaches this call.
			loginActivity.requestWechatToken(code);
		}
	}

}
