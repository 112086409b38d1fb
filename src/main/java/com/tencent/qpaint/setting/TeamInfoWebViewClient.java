/*
 * Watches the resources the team page loads. Two specific social-page URLs go to an outside app
 * through ACTION_VIEW, and mailto links go to a mail app through ACTION_SENDTO. onPageFinished
 * closes the fragment's loading dialog.
 */
package com.tencent.qpaint.setting;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.webkit.WebView;
import android.webkit.WebViewClient;
import android.widget.Toast;

class TeamInfoWebViewClient extends WebViewClient {
  final TeamInfoFragment fragment;

  TeamInfoWebViewClient(TeamInfoFragment fragment) {
    this.fragment = fragment;
  }

  @Override
  public void onLoadResource(WebView view, String url) {
    if (url.equals("http://t.qq.com/studioapp") || url.equals("http://weibo.com/u/1000000000")) {
      Intent it = new Intent(Intent.ACTION_VIEW, Uri.parse(url));
      // If no app can handle the intent, a long Toast tells the user; any other exception is
      // ignored.
      try {
        fragment.startActivity(it);
      } catch (ActivityNotFoundException ae) {
        Toast.makeText(fragment.getActivity(), "没有安装浏览器，请安装后重试", Toast.LENGTH_LONG).show();
      } catch (Exception e) {
      }
    } else if (url.startsWith("mailto")) {
      Intent intent = new Intent(Intent.ACTION_SENDTO);
      intent.setData(Uri.parse(url));
      try {
        fragment.startActivity(intent);
      } catch (ActivityNotFoundException ae) {
        Toast.makeText(fragment.getActivity(), "邮件服务没有启用，请检查后重试", Toast.LENGTH_LONG).show();
      } catch (Exception e) {
      }
    } else {
      super.onLoadResource(view, url);
    }
  }

  @Override
  public void onPageFinished(WebView view, String url) {
    if (null != fragment.loadingDialog) {
      fragment.loadingDialog.dismiss();
      fragment.loadingDialog = null;
    }
    super.onPageFinished(view, url);
  }

}
