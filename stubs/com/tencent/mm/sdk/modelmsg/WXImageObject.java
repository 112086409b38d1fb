// Stand-in for the WeChat SDK's image content of a message: the image goes by its file path.
package com.tencent.mm.sdk.modelmsg;

import android.os.Bundle;

public class WXImageObject implements WXMediaMessage.IMediaObject {

	public static final String EXTRA_IMAGE_PATH = "wx_image_path";

	public String imagePath;

	public void setImagePath(String path) {
		imagePath = path;
	}

	@Override
	public void toBundle(Bundle bundle) {
		bundle.putString(EXTRA_IMAGE_PATH, imagePath);
	}
}
