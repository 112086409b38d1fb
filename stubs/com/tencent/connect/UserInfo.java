// Stand-in for the QQ open SDK's user-info request. QQ's open platform can't be had here, so the signed-in account's profile is the one the QQ app handed over in its login answer; the answer comes on the main thread, as the SDK's does.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONException;
import org.json.JSONObject;

public class UserInfo {

	private final QQToken token;

	public UserInfo(Context context, QQToken token) {
		this.token = token;
	}

	/**
	 * Nobody signed in: onError. Else onComplete with "ret" 0, "nickname" and "figureurl_qq_2", or
	 * "ret" -1 and a "msg" when the login answer carried no profile.
	 */
	public void getUserInfo(final IUiListener listener) {
		final boolean signedIn = token.accessToken != null && token.openId != null;
		final JSONObject answer = new JSONObject();
		try {
			if (token.nickname != null && token.figureUrl != null) {
				answer.put("ret", 0).put("nickname", token.nickname).put("figureurl_qq_2", token.figureUrl);
			} else {
				answer.put("ret", -1).put("msg", "the login answer carried no profile");
			}
		} catch (JSONException e) {
			throw new IllegalStateException(e);
		}
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				if (signedIn) {
					listener.onComplete(answer);
				} else {
					listener.onError(new UiError(-7, "not logged in", null));
				}
			}
		});
	}
}
