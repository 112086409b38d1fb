// Stand-in for the WeChat SDK's request base: a request travels between the apps as intent extras (EXTRA_REQ_TYPE, EXTRA_TRANSACTION and each request's own fields).
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public abstract class BaseReq {

	public static final String EXTRA_REQ_TYPE = "wx_req_type";
	public static final String EXTRA_TRANSACTION = "wx_transaction";

	public String transaction;

	// 1 auth, 2 send a message to WeChat, 3 WeChat asks this app for a message
	public abstract int getType();

	public void toBundle(Bundle bundle) {
		bundle.putInt(EXTRA_REQ_TYPE, getType());
		bundle.putString(EXTRA_TRANSACTION, transaction);
	}

	public void fromBundle(Bundle bundle) {
		transaction = bundle.getString(EXTRA_TRANSACTION);
	}
}
