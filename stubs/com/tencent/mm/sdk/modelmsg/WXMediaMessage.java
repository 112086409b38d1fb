// Stand-in for the WeChat SDK's message: its content object and a thumbnail (EXTRA_THUMB_DATA, JPEG/PNG bytes).
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

public class WXMediaMessage {

	public static final String EXTRA_THUMB_DATA = "wx_thumb_data";

	public interface IMediaObject {
		void toBundle(Bundle bundle);
	}

	public IMediaObject mediaObject;
	public byte[] thumbData;

	void toBundle(Bundle bundle) {
		bundle.putByteArray(EXTRA_THUMB_DATA, thumbData);
		if (mediaObject != null) {
			mediaObject.toBundle(bundle);
		}
	}
}
