/*
 * Acts as the callback for an image-preparing operation: onStart puts up a spinner on the view,
 * and onResult sends the finished image file to WeChat, either to a chat session or to the
 * timeline depending on shareToTimeline. Both methods use view.progressDialog, so onStart has to
 * run before onResult, which dismisses that dialog on each of its exits, including the early
 * returns. The image itself goes by file path; only a small thumbnail is encoded into the message.
 */
package com.tencent.qpaint;

import android.app.ProgressDialog;
import android.graphics.Bitmap;
import android.net.Uri;
import android.widget.Toast;

import com.photomark.paint.jing.R;
import com.tencent.beacon.f.a;
import com.tencent.mm.sdk.modelmsg.SendMessageToWX;
import com.tencent.mm.sdk.modelmsg.WXImageObject;
import com.tencent.mm.sdk.modelmsg.WXMediaMessage;
import com.tencent.qpaint.util.AppUtils;
import com.tencent.qpaint.util.BitmapUtil;
import com.tencent.qpaint.util.Logger;
import com.tencent.qpaint.util.OperationCallback;

import java.io.File;
import java.util.HashMap;
import java.util.Map;

class WeChatShare implements OperationCallback {

	final QPaintView view;
	final boolean shareToTimeline;

	WeChatShare(QPaintView view, boolean shareToTimeline) {
		this.view = view;
		this.shareToTimeline = shareToTimeline;
	}

	@Override
	public void onStart() {
		// Each call replaces view.progressDialog with a new non-cancelable dialog. onResult
		// dismisses whatever that field holds when it reaches its end.
		view.progressDialog = new ProgressDialog(view.getContext());
		view.progressDialog.setProgressStyle(ProgressDialog.STYLE_SPINNER);
		view.progressDialog.setCancelable(false);
		if (shareToTimeline) {
			view.progressDialog.setMessage("正在打开朋友圈，请等待...");
		} else {
			view.progressDialog.setMessage("正在打开微信，请等待...");
		}
		view.progressDialog.show();
	}

	@Override
	public void onResult(String imagePath, Uri mediaUri, int result) {
		Bitmap thumb = null;
		// Any result other than 1 skips the send and shows the failure toast.
		if (result == 1) {
			// Only the timeline target is checked against the WeChat API level; a chat share goes
			// on at any level.
			if (shareToTimeline && view.wxApi.getWXAppSupportAPI() < 0x21020001) {
				Toast.makeText(view.context, view.getResources().getString(R.string.wx_supprot_timeline), Toast.LENGTH_SHORT)
						.show();
				view.progressDialog.dismiss();
				return;
			}

			// The file is checked before decoding, so a missing path gives a toast that includes
			// the path instead of a failed decode.
			File imgFile = new File(imagePath);
			if (!imgFile.exists()) {
				String str = view.context.getString(R.string.send_img_file_not_exist);
				str += " path = " + imagePath;
				Toast.makeText(view.context, str, Toast.LENGTH_LONG).show();
				view.progressDialog.dismiss();
				return;
			}

			thumb = BitmapUtil.decodeBitmap(imagePath, 300, 300, null);

			WXMediaMessage msg = new WXMediaMessage();

			WXImageObject imgObj = new WXImageObject();
			imgObj.setImagePath(imagePath);
			msg.mediaObject = imgObj;

			// 设置缩略图
			float ratio = 100f / Math.max(thumb.getHeight(), thumb.getWidth());
			// Scales so the longer side becomes 100 px: a 300x200 thumb gives ratio 1/3 and a
			// 100x67 bitmap.
			Bitmap bmp = Bitmap.createScaledBitmap(thumb, Math.round(thumb.getWidth() * ratio),
					Math.round(thumb.getHeight() * ratio), true);
			msg.thumbData = BitmapUtil.bitmapToBytes(bmp, true);

			// The decoded thumb can be the view's own dstBitmap, so that bitmap is left intact
			// while any other decoded bitmap is recycled.
			if (thumb != view.dstBitmap) {
				BitmapUtil.recycle(thumb);
			}

			SendMessageToWX.Req req = new SendMessageToWX.Req();
			req.transaction = AppUtils.buildTransaction("img");
			req.message = msg;
			if (shareToTimeline) {
				req.scene = SendMessageToWX.Req.WXSceneTimeline;
				Map<String, String> map = new HashMap<String, String>();
				map.put("platform", "3"); // 3--wechat moments
				a.a("ShareImage", true, -1, -1, map, false, false);
				Logger.info(QPaintView.TAG, "Beacon: Share image(3)");
			} else {
				req.scene = SendMessageToWX.Req.WXSceneSession;
				Map<String, String> map = new HashMap<String, String>();
				map.put("platform", "1"); // 1--wechat
				a.a("ShareImage", true, -1, -1, map, false, false);
				Logger.info(QPaintView.TAG, "Beacon: Share image(1)");
			}

			view.wxApi.sendReq(req);
		} else {
			Toast.makeText(view.context, view.getResources().getString(R.string.toast_share_fail), Toast.LENGTH_LONG).show();
		}
		// Runs on success and on failure alike, after the bitmaps are done with.
		System.gc();
		view.progressDialog.dismiss();
	}
}
