// Stand-in for the WeChat SDK's factory: the API it makes asks the package manager about WeChat (com.tencent.mm), sends a request to it as an ACTION_REQUEST intent and reads WeChat's intents back.
package com.tencent.mm.sdk.openapi;

import android.content.ActivityNotFoundException;
import android.content.Context;
import android.content.Intent;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Bundle;

import com.tencent.mm.sdk.modelbase.BaseReq;
import com.tencent.mm.sdk.modelbase.BaseResp;
import com.tencent.mm.sdk.modelmsg.GetMessageFromWX;
import com.tencent.mm.sdk.modelmsg.SendAuth;

public class WXAPIFactory {

	public static final String WECHAT_PACKAGE = "com.tencent.mm";
	// a request to WeChat: its extras are the request's bundle plus EXTRA_APP_ID and EXTRA_CALLER
	public static final String ACTION_REQUEST = "com.tencent.mm.sdk.action.REQUEST";
	public static final String EXTRA_APP_ID = "wx_app_id";
	public static final String EXTRA_CALLER = "wx_caller_package";

	public static IWXAPI createWXAPI(Context context, String appId, boolean checkSignature) {
		return new WXApi(context.getApplicationContext(), appId);
	}

	private static class WXApi implements IWXAPI {

		private final Context context;
		private String appId;

		WXApi(Context context, String appId) {
			this.context = context;
			this.appId = appId;
		}

		@Override
		public boolean registerApp(String appId) {
			this.appId = appId;
			return isWXAppInstalled();
		}

		private PackageInfo wechat() {
			try {
				return context.getPackageManager().getPackageInfo(WECHAT_PACKAGE, 0);
			} catch (PackageManager.NameNotFoundException e) {
				return null;
			}
		}

		@Override
		public boolean isWXAppInstalled() {
			return wechat() != null;
		}

		@Override
		public int getWXAppSupportAPI() {
			PackageInfo info = wechat();
			return info == null ? 0 : info.versionCode;
		}

		@Override
		public boolean sendReq(BaseReq req) {
			if (!isWXAppInstalled()) {
				return false;
			}
			Bundle bundle = new Bundle();
			req.toBundle(bundle);
			Intent intent = new Intent(ACTION_REQUEST).setPackage(WECHAT_PACKAGE).putExtras(bundle);
			intent.putExtra(EXTRA_APP_ID, appId);
			intent.putExtra(EXTRA_CALLER, context.getPackageName());
			intent.addFlags(Intent.FLAG_ACTIVITY_NEW_TASK);
			try {
				context.startActivity(intent);
				return true;
			} catch (ActivityNotFoundException e) {
				return false;
			}
		}

		@Override
		public boolean handleIntent(Intent intent, IWXAPIEventHandler handler) {
			Bundle extras = intent.getExtras();
			if (extras == null) {
				return false;
			}
			if (extras.getInt(BaseReq.EXTRA_REQ_TYPE) == 3) {
				handler.onReq(new GetMessageFromWX.Req(extras));
				return true;
			}
			if (extras.containsKey(BaseResp.EXTRA_RESP_TYPE)) {
				BaseResp resp = extras.getInt(BaseResp.EXTRA_RESP_TYPE) == 1 ? new SendAuth.Resp() : new BaseResp();
				resp.fromBundle(extras);
				handler.onResp(resp);
				return true;
			}
			return false;
		}
	}
}
