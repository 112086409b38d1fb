package com.tencent.qpaint.setting;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

class AgreementWebViewClient extends WebViewClient {
	final AgreementFragment fragment;

	AgreementWebViewClient(AgreementFragment fragment) {
		this.fragment = fragment;
	}

	@Override
	public boolean shouldOverrideUrlLoading(WebView view, String url) {

		// Only these two agreement pages are handed to an external browser through ACTION_VIEW,
		// and this view does not load them; a Toast explains when no app can open them. Every
		// other page loads in this view.
		if (url.equals("http://www.qq.com/contract.shtml")
				|| url.equals("http://zc.qq.com/chs/agreement1_chs.html")) {
			Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
			try {
				fragment.startActivity(it);
			} catch (ActivityNotFoundException ae) {
				Toast.makeText(fragment.getActivity(), "没有安装浏览器，请安装后重试", Toast.LENGTH_LONG).show();
			} catch (Exception e) {
			}
			return true;
		} else {
			return super.shouldOverrideUrlLoading(view, url);
		}
	}

	@Override
	public void onPageFinished(WebView view, String url) {
		// Dismiss the loading dialog on the first finished page only. Clearing the field makes
		// later page finishes skip this.
		if (null != fragment.loadingDialog) {
			fragment.loadingDialog.dismiss();
			fragment.loadingDialog = null;
		}
		super.onPageFinished(view, url);
	}

}
