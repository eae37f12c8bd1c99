package com.example.smalitest;

import android.util.Log;

/**
 * log helper: prints a tagged message to the Android log.
 */
public class HdkLogUtils {
	public static void printObjLogs(String tag, String msg) {
		Log.i(tag, msg);
	}
}
