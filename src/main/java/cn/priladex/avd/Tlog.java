/*
 * Passes each call unchanged to the android.util.Log method of the same level, v, d, i or e, so
 * SDK output is filtered by tag and level like any app log.
 */
package cn.priladex.avd;

import android.util.Log;

/**
 * The SDK's log, in the form of android.util.Log.
 */
public class Tlog {
	public static void v(String tag, String msg) {
		Log.v(tag, msg);
	}

	public static void d(String tag, String msg) {
		Log.d(tag, msg);
	}

	public static void i(String tag, String msg) {
		Log.i(tag, msg);
	}

	public static void e(String tag, String msg) {
		Log.e(tag, msg);
	}

	public static void e(String tag, String msg, Throwable tr) {
		Log.e(tag, msg, tr);
	}
}
