// Stand-in for the QQ open SDK's session token: the app id, the user's open id and the access token with its expiry.
package com.tencent.connect.auth;

public class QQToken {

	public final String appId;
	public String openId;
	public String accessToken;
	// System.currentTimeMillis() after which the access token is no longer valid
	public long expiresAt;
	// the profile the QQ app handed over in its login answer, or null
	public String nickname;
	public String figureUrl;

	public QQToken(String appId) {
		this.appId = appId;
	}
}
