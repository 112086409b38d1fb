/*
 * Requests focus for the touched view on every press and release, then lets the touch go on to the
 * view.
 */
package com.tencent.qpaint.setting;

import android.view.MotionEvent;
import android.view.View;

/**
 * 反馈页面WebView的触摸监听：触摸时让WebView取得焦点，页面里的输入框才能弹出软键盘
 */
class FeedbackTouchListener implements View.OnTouchListener {
	final SettingFeedbackActivity activity;

	FeedbackTouchListener(SettingFeedbackActivity activity) {
		this.activity = activity;
	}

	@Override
	public boolean onTouch(View v, MotionEvent event) {
		switch (event.getAction()) {
		case MotionEvent.ACTION_DOWN:
		case MotionEvent.ACTION_UP:
			// The check skips the request when the view already holds focus; moves and other
			// actions pass through untouched.
			if (!v.hasFocus()) {
				v.requestFocus();
			}
			break;
		default:
			break;
		}
		// The touch is not consumed, so the WebView still scrolls and clicks as usual.
		return false;
	}

}
