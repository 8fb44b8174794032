/*
 * Reads the Flurry API key from the first argument and starts Flurry for the activity. Any
 * failure, including a missing argument, is only logged, and the call always returns null.
 */
package com.draletra.nativeExtensions.flurry;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;
import com.adobe.fre.FREObject;
import com.flurry.android.FlurryAgent;

public class FlurryInitFunction implements FREFunction {

	@Override
	public FREObject call(FREContext context, FREObject[] args) {
		try {
			String apiKey = args[0].getAsString();
	        FlurryAgent.init(context.getActivity(), apiKey);
		} catch (Throwable e) {
			Log.w("Flurry", e);
		}
		return null;
	}
}
