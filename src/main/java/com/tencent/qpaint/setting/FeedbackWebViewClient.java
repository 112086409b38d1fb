/*
 * Tells SettingFeedbackActivity to dismiss its loading dialog each time a page in the WebView
 * finishes loading.
 */
package com.tencent.qpaint.setting;

import android.webkit.WebView;
import android.webkit.WebViewClient;

/**
 * 反馈页面的WebViewClient：页面加载完成后关闭加载对话框
 */
class FeedbackWebViewClient extends WebViewClient {
	final SettingFeedbackActivity activity;

	FeedbackWebViewClient(SettingFeedbackActivity activity) {
		this.activity = activity;
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// dismissLoadingDialog drops the dialog, so later page finishes find nothing to close.
		activity.dismissLoadingDialog();
		super.onPageFinished(view, url);
	}

}
