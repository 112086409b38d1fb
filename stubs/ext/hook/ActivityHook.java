// Stand-in for the unknown ext.hook activity hook: attaching an activity is written to the log.
package ext.hook;

import android.app.Activity;
import android.util.Log;

public class ActivityHook {

	public static void attach(Activity activity) {
		Log.d("ActivityHook", "attach " + activity.getClass().getName());
	}
}
