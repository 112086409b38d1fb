// Stand-in for the WeChat SDK's "WeChat asks this app for a message" request (type 3).
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class GetMessageFromWX {

	public static class Req extends BaseReq {

		public Req(Bundle bundle) {
			fromBundle(bundle);
		}

		@Override
		public int getType() {
			return 3;
		}
	}
}
