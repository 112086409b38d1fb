// Stand-in for the QQ open SDK's user-info request: the open API is asked over HTTPS with the session token; the answer comes to the listener on the main thread.
package com.tencent.connect;

import android.content.Context;
import android.os.Handler;
import android.os.Looper;

import com.tencent.connect.auth.QQToken;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

import org.json.JSONObject;

import java.io.ByteArrayOutputStream;
import java.io.InputStream;
import java.net.HttpURLConnection;
import java.net.URL;
import java.net.URLEncoder;

public class UserInfo {

	private final QQToken token;

	public UserInfo(Context context, QQToken token) {
		this.token = token;
	}

	public void getUserInfo(final IUiListener listener) {
		final Handler main = new Handler(Looper.getMainLooper());
		if (token.accessToken == null || token.openId == null) {
			listener.onError(new UiError(-7, "not logged in", null));
			return;
		}
		new Thread("UserInfo") {
			@Override
			public void run() {
				try {
					URL url = new URL("https://graph.qq.com/user/get_user_info?access_token="
							+ URLEncoder.encode(token.accessToken, "UTF-8") + "&oauth_consumer_key="
							+ URLEncoder.encode(token.appId, "UTF-8") + "&openid=" + URLEncoder.encode(token.openId, "UTF-8"));
					HttpURLConnection connection = (HttpURLConnection) url.openConnection();
					InputStream in = connection.getInputStream();
					ByteArrayOutputStream out = new ByteArrayOutputStream();
					byte[] buffer = new byte[4096];
					for (int n; (n = in.read(buffer)) > 0; ) {
						out.write(buffer, 0, n);
					}
					in.close();
					connection.disconnect();
					final JSONObject response = new JSONObject(out.toString("UTF-8"));
					main.post(new Runnable() {
						@Override
						public void run() {
							listener.onComplete(response);
						}
					});
				} catch (final Exception e) {
					main.post(new Runnable() {
						@Override
						public void run() {
							listener.onError(new UiError(-2, "user info request failed", e.toString()));
						}
					});
				}
			}
		}.start();
	}
}
