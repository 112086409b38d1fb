/*
 * Shows a team web page inside a WebView that is built in code and added to the layout's
 * container. A spinner dialog that cannot be cancelled blocks the screen until the page finishes
 * loading. TeamInfoWebViewClient then dismisses loadingDialog and sets the field to null, so the
 * dialog appears once each time the view is created. The WebView lives from onCreateView to
 * onDestroyView, where destroyWebView stops it, detaches it and destroys it. The back row switches
 * the hosting SettingActivity to its main page.
 */
package com.tencent.qpaint.setting;

import android.annotation.TargetApi;
import android.app.Activity;
import android.app.ProgressDialog;
import android.os.Build;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.webkit.WebView;
import android.widget.LinearLayout;
import android.widget.RelativeLayout;

import com.photomark.paint.jing.R;
import com.tencent.qpaint.util.AppUtils;

/**
 * 此类用于关于Fragment的管理
 */
public class TeamInfoFragment extends Fragment implements View.OnClickListener {

	private SettingActivity settingActivity;

	private WebView webView;

	private final String storyUrl = "http://studio.example/app/story.php";
	private LinearLayout backLayout;
	private RelativeLayout container;
  /**
   * Package-private so that TeamInfoWebViewClient can dismiss it and set it to null once the page
   * has loaded.
   */
  ProgressDialog loadingDialog;

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
    loadingDialog = new ProgressDialog(getActivity());
    loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
    // The dialog cannot be cancelled, so the user waits on it until onPageFinished dismisses it.
    loadingDialog.setCancelable(false);
    loadingDialog.setMessage("正在打开网页，请等待...");
    loadingDialog.show();

		View v = inflater.inflate(R.layout.setting_teaminfo, container, false);
		initViews(v);

		return v;
	}

	/**
	 * 移除"searchBoxJavaBridge_"接口,有安全隐患
	 */
	@TargetApi(Build.VERSION_CODES.HONEYCOMB)
	private void removeSearchBoxBridge() {
		// removeJavascriptInterface exists from API 11 onward, so older devices skip the call.
		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.HONEYCOMB) {
			webView.removeJavascriptInterface("searchBoxJavaBridge_");
		}
	}

	private void initViews(View v) {
		this.backLayout = (LinearLayout) v
				.findViewById(R.id.ll_about_teaminfo_back);
		backLayout.setOnClickListener(this);

		this.container = (RelativeLayout) v
				.findViewById(R.id.about_teaminfo_container);

    // The WebView is created in code and added to the container, which lets destroyWebView detach
    // it with container.removeAllViews() before destroying it.
    webView = new WebView(getActivity());
    LinearLayout.LayoutParams param = new LinearLayout.LayoutParams(LinearLayout.LayoutParams.MATCH_PARENT, LinearLayout.LayoutParams.MATCH_PARENT);
    container.addView(webView, param);

		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);
		webView.getSettings().setLoadWithOverviewMode(true);

		removeSearchBoxBridge();
      // The client is attached before loadUrl so that the first page's finish event reaches it and
      // closes the loading dialog.
      webView.setWebViewClient(new TeamInfoWebViewClient(this));
		webView.loadUrl(storyUrl);
	}

	/**
	 * 释放WebView资源
	 */
	public void destroyWebView() {
		if (null != webView) {
			webView.setVisibility(View.GONE); // 让webView不显示
			webView.stopLoading();
			webView.removeAllViews();
			container.removeAllViews();

			// freeMemory() is called only when AppUtils.needsFreeMemory() allows it.
			if (AppUtils.needsFreeMemory()) {
				webView.freeMemory();
			}
			webView.destroy();
			// Setting the field to null makes any later call do nothing.
			webView = null;
		}
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		this.settingActivity = (SettingActivity) activity;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_about_teaminfo_back:
			this.settingActivity.setCurrentMain();
			break;
		default:
			break;
		}
	}

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);

	}

	@Override
	public void onActivityCreated(Bundle savedInstanceState) {
		super.onActivityCreated(savedInstanceState);

	}

	@Override
	public void onStart() {
		super.onStart();

	}

	@Override
	public void onResume() {
		super.onResume();
		// This runs on every resume, including the first one, which comes right after initViews
		// has already started the same load. The page is therefore requested again each time the
		// fragment comes back to the foreground.
		this.webView.loadUrl(storyUrl);
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	@Override
	public void onDestroyView() {
		destroyWebView();
		super.onDestroyView();
	}

	@Override
	public void onDestroy() {
		super.onDestroy();
	}

	@Override
	public void onDetach() {
		super.onDetach();
	}

}
