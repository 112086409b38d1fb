// Stand-in for the WeChat SDK's response base: a response comes back as intent extras (EXTRA_RESP_TYPE, BaseReq.EXTRA_TRANSACTION, EXTRA_ERR_CODE, EXTRA_ERR_STR and each response's own fields).
package com.tencent.mm.sdk.modelbase;

import android.os.Bundle;

public class BaseResp {

	public static final String EXTRA_RESP_TYPE = "wx_resp_type";
	public static final String EXTRA_ERR_CODE = "wx_err_code";
	public static final String EXTRA_ERR_STR = "wx_err_str";

	public int type;
	public int errCode;
	public String errStr;
	public String transaction;

	public void fromBundle(Bundle bundle) {
		type = bundle.getInt(EXTRA_RESP_TYPE);
		errCode = bundle.getInt(EXTRA_ERR_CODE);
		errStr = bundle.getString(EXTRA_ERR_STR);
		transaction = bundle.getString(BaseReq.EXTRA_TRANSACTION);
	}
}
