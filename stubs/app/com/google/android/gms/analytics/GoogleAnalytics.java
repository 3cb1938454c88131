/*
 * Stand-in for Google Analytics (com.google.android.gms.analytics), which no registry here serves:
 * only the members that the app calls. It sends nothing; screen starts and stops go to the log.
 */
package com.google.android.gms.analytics;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

public class GoogleAnalytics {

	private static final String TAG = "GoogleAnalytics";

	public static GoogleAnalytics getInstance(Context context) {
		// Each call gives a new object here, while the real getInstance returns one shared
		// instance.
		return new GoogleAnalytics();
	}

	public Tracker newTracker(int configResId) {
		return new Tracker();
	}

	public void reportActivityStart(Activity activity) {
		Log.i(TAG, "Screen start: " + activity.getClass().getName());
	}

	public void reportActivityStop(Activity activity) {
		Log.i(TAG, "Screen stop: " + activity.getClass().getName());
	}
}
