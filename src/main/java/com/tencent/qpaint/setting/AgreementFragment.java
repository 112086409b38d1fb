/*
 * Shows one policy page, chosen by a PolicyType, in a WebView that is created in code and placed
 * inside the layout's container. The type arrives through the argument bundle built by newInstance
 * and is read in onCreate. onCreateView then shows a non-cancellable spinner, builds the WebView
 * and starts the load. The back button returns to the about page or the settings main page,
 * depending on the type. onDestroyView dismisses the dialog and then releases the WebView.
 */
package com.tencent.qpaint.setting;

import android.annotation.SuppressLint;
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
 * 设置页面-用户协议和隐私条款 页面
 */
@SuppressLint("SetJavaScriptEnabled") 
public class AgreementFragment extends Fragment implements View.OnClickListener {
	
	private SettingActivity activity;
	private WebView webView;
	private LinearLayout backButton;
	private RelativeLayout container;
	
	/**
	 * Holds this default only until onCreate overwrites it from the arguments, so the fragment has
	 * to be built through newInstance.
	 */
	private PolicyType pageType = PolicyType.AGREEMENT;
	/**
	 * Package-visible rather than private; onDestroyView dismisses it and sets it to null.
	 */
	ProgressDialog loadingDialog;
	
	public AgreementFragment() {
		
	}
	
	/**
	 * The key "open_url" must match the one read in onCreate. Enums are Serializable, so the type
	 * survives the fragment being recreated from its arguments.
	 */
	public static final AgreementFragment newInstance(PolicyType type) {
		AgreementFragment fragment = new AgreementFragment();
		Bundle bundle = new Bundle(1);
		bundle.putSerializable("open_url", type);
		fragment.setArguments(bundle);
		return fragment;
	}
	
	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		pageType = (PolicyType) getArguments().getSerializable("open_url");
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		// Shown before the view exists, and it stays up until something dismisses it; because
		// setCancelable(false) is set, the back key does not close it.
		loadingDialog = new ProgressDialog(getActivity());
		loadingDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		loadingDialog.setCancelable(false);		//不可取消
		loadingDialog.setMessage("正在打开网页，请等待...");
		loadingDialog.show();
		View view = inflater.inflate(R.layout.setting_agreement, container, false);
		initViews(view);
		return view;
	}
	
	@TargetApi(11)
	private void removeJsBridge() {
		// removeJavascriptInterface exists only from API 11, hence the runtime check alongside
		// @TargetApi.
		if (Build.VERSION.SDK_INT >= 11) {
			webView.removeJavascriptInterface("searchBoxJavaBridge_");	//去掉系统隐藏的JS接口
		}
 	}

	private void initViews(View parent) {
		backButton = (LinearLayout) parent.findViewById(R.id.ll_about_agreement_back);
		backButton.setOnClickListener(this);
		container = (RelativeLayout) parent.findViewById(R.id.about_agreement_container);
		// Created anew for each view and added to container filling both directions;
		// releaseWebView later detaches it from that same container.
		webView = new WebView(this.getActivity());
		LinearLayout.LayoutParams lp = new LinearLayout.LayoutParams(
				ViewGroup.LayoutParams.MATCH_PARENT, ViewGroup.LayoutParams.MATCH_PARENT);
		container.addView(webView, lp);
		webView.getSettings().setJavaScriptEnabled(true);
		webView.getSettings().setUseWideViewPort(true);		//自适应屏幕
		webView.getSettings().setLoadWithOverviewMode(true);
		removeJsBridge();
		webView.setWebViewClient(new AgreementWebViewClient(this));
		// pageType is already set here, because onCreate always runs before onCreateView.
		webView.loadUrl(pageType.getUrl());
	}
	
	/**
	 * Order matters: hide the view, stop the load, drop its child views and detach it from
	 * container before destroy(). freeMemory runs only when AppUtils.needsFreeMemory() asks for
	 * it. Setting the field to null makes a repeat call do nothing.
	 */
	public void releaseWebView() {
		if (webView != null) {  
            webView.setVisibility(View.GONE);  
            webView.stopLoading();//停止加载  
            webView.removeAllViews();  
            container.removeAllViews();  
            if (AppUtils.needsFreeMemory()) {  
                webView.freeMemory();//释放内存  
            }  
            webView.destroy();  
            webView = null;  
        } 
	}

	@Override
	public void onAttach(Activity activity) {
		super.onAttach(activity);
		// Kept for goBack; the cast requires a SettingActivity host.
		this.activity = (SettingActivity) activity;
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.ll_about_agreement_back:
			goBack();
			break;
		default:
			break;
		}
	}
	
	/**
	 * The agreement page goes back to the about page. Both privacy-policy types, and any other
	 * type, go back to the settings main page.
	 */
	public void goBack() {
		switch (pageType) {
		case AGREEMENT:
			activity.setCurrentAbout();			//回到关于页面
			break;
		case PRIVATE_POLICY_CN:
		case PRIVATE_POLICY_EN:
			activity.setCurrentMain();			//回到设置主页面
			break;
		default:
			activity.setCurrentMain();
			break;
		}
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
		// Runs on every resume, including the first one, right after initViews has already started
		// loading the same URL.
		webView.loadUrl(pageType.getUrl());
	}

	@Override
	public void onPause() {
		super.onPause();
	}

	@Override
	public void onStop() {
		super.onStop();
	}

	/**
	 * The WebView is released before the fragment's view goes away, because it lives inside that
	 * view's container. A loading dialog still up goes with it.
	 */
	@Override
	public void onDestroyView() {
		if (loadingDialog != null) {
			loadingDialog.dismiss();
			loadingDialog = null;
		}
		releaseWebView();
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
