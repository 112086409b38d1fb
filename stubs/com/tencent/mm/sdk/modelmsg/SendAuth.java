// Stand-in for the WeChat SDK's login request (scope, state) and its answer (the authorisation code and the state sent).
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;

public class SendAuth {

	public static final String EXTRA_SCOPE = "wx_auth_scope";
	public static final String EXTRA_STATE = "wx_auth_state";
	public static final String EXTRA_CODE = "wx_auth_code";

	public static class Req extends BaseReq {

		public String scope;
		public String state;

		@Override
		public int getType() {
			return 1;
		}

		@Override
		public void toBundle(Bundle bundle) {
			super.toBundle(bundle);
			bundle.putString(EXTRA_SCOPE, scope);
			bundle.putString(EXTRA_STATE, state);
		}
	}

	public static class Resp extends BaseResp {

		public String code;
		public String state;

		@Override
		public void fromBundle(Bundle bundle) {
			super.fromBundle(bundle);
			code = bundle.getString(EXTRA_CODE);
			state = bundle.getString(EXTRA_STATE);
		}
	}
}
