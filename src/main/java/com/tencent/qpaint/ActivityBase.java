package com.tencent.qpaint;

import android.app.Activity;

/**
 * Base of the app's activities: the flags they share about how the app was entered.
 */
public class ActivityBase extends Activity {

    /**
     * Whether the analytics SDK has been initialised in this process. Static, so that the first
     * activity to start sets it and the next ones skip a second init.
     */
    protected static boolean beaconInitialized = false;

    /** Set when the activity was opened from outside the app (an edit intent or a screenshot). */
    protected boolean externalLaunch = false;

    /** Set by the launcher activity, the home gallery. */
    protected boolean isHomeActivity = false;
}
