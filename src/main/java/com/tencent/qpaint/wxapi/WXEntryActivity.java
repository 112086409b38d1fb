/*
 * Receives WeChat callbacks. onCreate builds a WeChat API object and hands it the launching
 * intent; later intents arrive through onNewIntent, and the SDK then calls onReq or onResp. A
 * message request from WeChat starts MainActivity with the image-capture action and the request's
 * transaction. An auth response whose state marks the about page is rebroadcast with its code.
 * onResp always finishes the activity.
 */
package com.tencent.qpaint.wxapi;

import android.content.Intent;
import android.os.Bundle;
import android.provider.MediaStore;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.sdk.modelmsg.SendAuth;
import com.tencent.mm.sdk.openapi.IWXAPI;
import com.tencent.mm.sdk.openapi.IWXAPIEventHandler;
import com.tencent.mm.sdk.openapi.WXAPIFactory;
import com.tencent.qpaint.ActivityBase;
import com.tencent.qpaint.MainActivity;
import com.tencent.qpaint.util.Logger;

public class WXEntryActivity extends ActivityBase implements IWXAPIEventHandler {

	private static final String tag = WXEntryActivity.class.getSimpleName();

	private IWXAPI wxApi;

	@Override
	public void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		wxApi = WXAPIFactory.createWXAPI(this, "YOUR_WECHAT_APP_ID", false);

		try {
			wxApi.handleIntent(getIntent(), this);
		} catch (Exception e) {
			Logger.e(tag, e.getMessage());
		}
	}

	@Override
	protected void onNewIntent(Intent intent) {
		super.onNewIntent(intent);
		// Needed because returnToMain reads getIntent() for the transaction, which must come from
		// this new intent and not from the first launch.
		setIntent(intent);
		wxApi.handleIntent(intent, this);
	}

	@Override
	public void onReq(BaseReq req) {
		switch (req.getType()) {
		case 3: // request for a message from WeChat
			returnToMain();
			break;
		default:
			break;
		}
	}

	@Override
	public void onResp(BaseResp resp) {
		if (resp instanceof SendAuth.Resp) {
			SendAuth.Resp sendResp = (SendAuth.Resp) resp;
			String code = sendResp.code;
			String state = sendResp.state;
			if ("auth_req_from_about".equals(state)) {
				// 关于点击授权返回
				Intent myIntent = new Intent();
				myIntent.setAction("action_wx_token");
				myIntent.putExtra("wx_code", code);// 在广播中传递了Token
				// The second argument is a receiver permission, so only receivers that hold it get
				// the code.
				sendBroadcast(myIntent, "com.tencent.qpaint.wxloginrslt");
			}
		}

    finish();
	}

	private void returnToMain() {
		Intent intent = new Intent(this, MainActivity.class);
		intent.setAction(MediaStore.ACTION_IMAGE_CAPTURE);
		intent.putExtra("fromWXReq", true);
		intent.putExtra("transaction", getTransaction(getIntent().getExtras()));
		startActivity(intent);
		finish();
	}

	private String getTransaction(Bundle bundle) {
		// The request is rebuilt from the current intent's extras, and only its transaction field
		// is used.
		final GetMessageFromWX.Req req = new GetMessageFromWX.Req(bundle);
		return req.transaction;
	}

}
