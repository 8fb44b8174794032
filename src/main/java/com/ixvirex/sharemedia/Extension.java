/*
 * AIR native extension entry point that logs lifecycle calls under one tag. On createContext it
 * builds a ShareMediaContext and keeps it in the static context field; ShareMediaContext checks
 * that field for null to stop dispatching events after disposal.
 */
package com.ixvirex.sharemedia;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class Extension implements FREExtension {
	public static final String TAG = "[ShareMedia ANE]";
	public static ShareMediaContext context;

	public static void debug(String msg) {
		Log.d(TAG, msg);
	}

	public static void error(String msg, Throwable e) {
		Log.e(TAG, msg, e);
	}

	public static void warn(String msg) {
		Log.w(TAG, msg);
	}

	public static void warn(String msg, Throwable e) {
		Log.w(TAG, msg, e);
	}


	@Override
	public FREContext createContext(String ctxType) {
		debug("Extension.createContext()");
		// Each call replaces the previous static reference, and ctxType is not consulted.
		Extension.context = new ShareMediaContext();
		return Extension.context;
	}

	@Override
	public void dispose() {
		debug("Extension.dispose()");
	}

	@Override
	public void initialize() {
		debug("Extension.initialize()");
	}
}
