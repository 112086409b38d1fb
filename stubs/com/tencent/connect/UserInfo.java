// Stand-in for the QQ open SDK's user-info request. QQ's open platform can't be had here, so every request is answered with an error, on the main thread as the SDK answers.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

public class UserInfo {

	private final QQToken token;

	public UserInfo(Context context, QQToken token) {
		this.token = token;
	}

	public void getUserInfo(final IUiListener listener) {
		final UiError error = token.accessToken == null || token.openId == null
				? new UiError(-7, "not logged in", null)
				: new UiError(-6, "QQ's open platform can't be reached", null);
		new Handler(Looper.getMainLooper()).post(new Runnable() {
			@Override
			public void run() {
				listener.onError(error);
			}
		});
	}
}
