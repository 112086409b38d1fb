/*
 * Shows the about screen inside the settings activity: it fills in the app's version name and
 * handles taps on the back, agreement and blog entries. Back and agreement switch pages through
 * SettingActivity methods. The blog entry opens a web address in an outside app and falls back to
 * a toast when no app can handle it.
 */
package com.tencent.qpaint.setting;

import android.content.ActivityNotFoundException;
import android.content.Intent;
import android.net.Uri;
import android.os.Bundle;
import android.support.v4.app.Fragment;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.LinearLayout;
import android.widget.TextView;
import android.widget.Toast;

import com.photomark.paint.jing.R;
import com.tencent.qpaint.util.AppUtils;

/**
 * 关于页面。显示版本号，并提供用户协议和官方微博的入口。
 */
public class AboutFragment extends Fragment implements View.OnClickListener{
	
	private LinearLayout backView;
	private TextView agreementView;
	private TextView blogView;
	private TextView versionView;
	
	public AboutFragment() {
		
	}

	@Override
	public View onCreateView(LayoutInflater inflater, ViewGroup container,
			Bundle savedInstanceState) {
		
		// Inflated without attaching, since the fragment machinery adds the returned view to
		// container itself.
		View view = inflater.inflate(R.layout.setting_about, container, false);
		initViews(view);
		return view;
	}

	/**
	 * Must run before any click arrives, because onClick relies on the listeners set here.
	 */
	private void initViews(View parent) {
		backView = (LinearLayout) parent.findViewById(R.id.setting_about_back);
		agreementView = (TextView) parent.findViewById(R.id.about_agreement);
		blogView = (TextView) parent.findViewById(R.id.about_official_blog);
		versionView = (TextView) parent.findViewById(R.id.about_tv_version);
		versionView.setText(AppUtils.getVersionName(getActivity().getApplicationContext()));
		backView.setOnClickListener(this);
		agreementView.setOnClickListener(this);
		blogView.setOnClickListener(this);
	}

	@Override
	public void onClick(View v) {
		// The cast means this fragment works only when hosted by SettingActivity; any other host
		// raises ClassCastException on the first click.
		SettingActivity activity = (SettingActivity) getActivity();
		switch (v.getId()) {
		case R.id.setting_about_back:
			activity.setCurrentMain();		//回退到设置主页面
			break;
		case R.id.about_agreement:
			activity.setCurrentAgreement();	//用户协议和隐私条款页面
			break;
		case R.id.about_official_blog:
			try {
				// ACTION_VIEW is resolved by the system. When no installed app can open the link,
				// startActivity throws ActivityNotFoundException, and the catch turns that into a
				// toast asking the user to install a browser.
				startActivity(new Intent(Intent.ACTION_VIEW, Uri.parse("http://app.example/app/sinaWeibo.php")));
			} catch (ActivityNotFoundException e) {
				Toast.makeText(getActivity().getApplicationContext(), "请先安装浏览器！", Toast.LENGTH_SHORT).show();
			}
			break;
		default:
			break;
		}
	}
}
