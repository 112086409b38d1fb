/*
 * Hands every file-chooser request from the feedback page's WebView to SettingFeedbackActivity.
 * Both single-Uri overloads go to openDefaultFileChooser, and the Uri[] one goes to
 * openDefaultFileChooserOnLollipop.
 */
package com.tencent.qpaint.setting;

import android.net.Uri;
import android.webkit.ValueCallback;
import android.webkit.WebChromeClient;
import android.webkit.WebView;

/**
 * 反馈页面的WebChromeClient：把页面里的文件选择(上传截图)交给SettingFeedbackActivity的文件选择器
 */
class FeedbackChromeClient extends WebChromeClient {
	final SettingFeedbackActivity activity;

	FeedbackChromeClient(SettingFeedbackActivity activity) {
		this.activity = activity;
	}

	// Android 3.0 - 4.0. Called by the WebView, not part of the public SDK, so no @Override.
	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType) {
		// acceptType is not passed on, so the chooser opens the same way whatever the page asks.
		activity.openDefaultFileChooser(uploadMsg);
	}

	// Android 4.1 - 4.4.
	public void openFileChooser(ValueCallback<Uri> uploadMsg, String acceptType, String capture) {
		// capture is not passed on either.
		activity.openDefaultFileChooser(uploadMsg);
	}

	// Android 5.0 and later. Returning true tells the WebView the callback will be answered.
	@Override
	public boolean onShowFileChooser(WebView webView, ValueCallback<Uri[]> filePathCallback,
			FileChooserParams fileChooserParams) {
		// fileChooserParams is dropped as well.
		activity.openDefaultFileChooserOnLollipop(filePathCallback);
		return true;
	}

}
