/*
 * Timer task that logs the runtime heap's free and total size, each divided by 1000, and the used
 * share as a truncated whole percentage.
 */
package com.david.sgula.utils;

import android.util.Log;

import java.util.TimerTask;

final class MemoryTrackerTask extends TimerTask {

	private static final String TAG = "MemoryTracker";

	@Override
	public void run() {
		long total = Runtime.getRuntime().totalMemory() / 1000;
		long free = Runtime.getRuntime().freeMemory() / 1000;
		long used = 100 - ((free * 100) / total);
		Log.v(TAG, "Free:" + free + "KB " + "Total:" + total + "KB " + used
				+ "%");
	}

}
