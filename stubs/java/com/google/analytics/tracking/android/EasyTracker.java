/*
 * Stand-in for Google Analytics v3's EasyTracker, which no registry here serves.
 * It only keeps in memory (and logs) the hits and activity starts/stops it is given;
 * it sends nothing anywhere.
 */
package com.google.analytics.tracking.android;

import android.app.Activity;
import android.content.Context;
import android.util.Log;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

public class EasyTracker {

	private static EasyTracker instance = null;

	/** The hits sent so far, oldest first. */
	public final List<Map<String, String>> hits = new ArrayList<>();

	private EasyTracker() {
	}

	public static synchronized EasyTracker getInstance(Context context) {
		if (instance == null) {
			instance = new EasyTracker();
		}
		return instance;
	}

	public synchronized void send(Map<String, String> hit) {
		hits.add(hit);
		Log.d("EasyTracker", "hit " + hit);
	}

	public void activityStart(Activity activity) {
		Log.d("EasyTracker", "start " + activity.getClass().getSimpleName());
	}

	public void activityStop(Activity activity) {
		Log.d("EasyTracker", "stop " + activity.getClass().getSimpleName());
	}
}
