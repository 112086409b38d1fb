// Stand-in for the WeChat SDK's "send a message to WeChat" request: the message and the scene (EXTRA_SCENE: 0 chat, 1 Moments).
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;

public class SendMessageToWX {

	public static class Req extends BaseReq {

		public static final int WXSceneSession = 0;
		public static final int WXSceneTimeline = 1;
		public static final String EXTRA_SCENE = "wx_scene";

		public WXMediaMessage message;
		public int scene;

		@Override
		public int getType() {
			return 2;
		}

		@Override
		public void toBundle(Bundle bundle) {
			super.toBundle(bundle);
			bundle.putInt(EXTRA_SCENE, scene);
			message.toBundle(bundle);
		}
	}
}
