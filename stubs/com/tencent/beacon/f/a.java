// Stand-in for the analytics SDK's entry class: initialising it and reporting an event only write to the log.
package com.tencent.beacon.f;

import android.content.Context;
import android.util.Log;

import java.util.Map;

public class a {

	private static final String TAG = "Analytics";

	public static void a(Context context) {
		Log.i(TAG, "init " + context.getPackageName());
	}

	// event name, whether it succeeded, elapsed time, size, event parameters, real-time, upload at once
	public static void a(String event, boolean success, long elapse, long size, Map<String, String> params,
			boolean realTime, boolean upload) {
		Log.i(TAG, event + " success=" + success + " elapse=" + elapse + " size=" + size + " params=" + params);
	}
}
