package com.tencent.qpaint.common;

import android.os.AsyncTask;

/**
 * 应用内异步任务的基类。Subclasses such as WeChatLoginTask do their work in doInBackground and
 * report on the UI thread in onPostExecute; execute() and the threading are AsyncTask's own.
 */
public abstract class BaseAsyncTask<Params, Progress, Result> extends AsyncTask<Params, Progress, Result> {
}
