/*
 * A Handler that only stores the login activity; it overrides no method, so any message posted to
 * it gets Handler's default handling.
 */
package com.tencent.qpaint.setting;

import android.os.Handler;

/**
 * 登录页面的Handler。Built in LoginEntranceActivity's field initializer, so it is bound to the
 * main thread's looper; no message is sent to it, so it handles none of its own.
 */
class LoginHandler extends Handler {

	final LoginEntranceActivity loginActivity;

	LoginHandler(LoginEntranceActivity entranceActivity) {
		loginActivity = entranceActivity;
	}

}
