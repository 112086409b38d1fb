/*
 * Listens for the outcome of a QQ share. Cancel and completion are ignored; an error becomes a
 * MSG_SHARE_QQ_FAIL message, whose text is the share-fail string plus the error message, sent to
 * the view's handler.
 */
package com.tencent.qpaint;

import android.os.Message;

import com.photomark.paint.jing.R;
import com.tencent.tauth.IUiListener;
import com.tencent.tauth.UiError;

class QQShareListener implements IUiListener {
    final QQShareTask task;

    QQShareListener(QQShareTask qQShareTask) {
        this.task = qQShareTask;
    }

    @Override
    public void onCancel() {
    }

    @Override
    public void onComplete(Object obj) {
    }

    @Override
    public void onError(UiError uiError) {
        // Message.obtain takes a message from the shared pool instead of allocating one.
        Message msg = Message.obtain();
        msg.obj = this.task.callback.view.getResources().getString(R.string.toast_share_fail) + " : " + uiError.errorMessage;
        msg.what = MainActivity.MSG_SHARE_QQ_FAIL;
        this.task.callback.view.handler.sendMessage(msg);
    }
}
