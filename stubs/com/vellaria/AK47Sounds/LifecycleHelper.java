// STAND-IN: the screen's lifecycle hooks to an ads / analytics service that this build doesn't
// ship. Each hook is a plain no-op that lets the screen's own code run.
package com.vellaria.AK47Sounds;

import android.app.Activity;
import android.widget.LinearLayout;

/**
 * Stand-in for the lifecycle hooks of an ads / analytics service
 */
public final class LifecycleHelper {

	private LifecycleHelper() {
	}

	public static void onCreate(Activity activity, LinearLayout contentLayout) {
	}

	public static void onStart(Activity activity) {
	}

	public static void onResume(Activity activity) {
	}

	public static void onPause(Activity activity) {
	}

	public static void onStop(Activity activity) {
	}

	public static void onRestart() {
	}

	public static void onDestroy(Activity activity) {
	}

	public static void onBackPressed(Activity activity) {
	}
}
