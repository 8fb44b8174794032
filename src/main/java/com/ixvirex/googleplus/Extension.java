package com.ixvirex.googleplus;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class Extension implements FREExtension {
	public static final String TAG = "[GooglePlus ANE]";
	/**
	 * Holds the most recent context; createContext replaces it and GooglePlusContext.dispose
	 * clears it, which stops later event dispatch.
	 */
	public static GooglePlusContext context;

	@Override
	public FREContext createContext(String ctxType) {
		Log.d(TAG, "Extension.createContext()");
		Extension.context = new GooglePlusContext();
		return Extension.context;
	}

	@Override
	public void dispose() {
		Log.d(TAG, "Extension.dispose()");
	}

	@Override
	public void initialize() {
		Log.d(TAG, "Extension.initialize()");
	}
}
