/*
 * Context that offers a single function, "init", served by FlurryInitFunction; each getFunctions
 * call builds a new map, and dispose does nothing.
 */
package com.draletra.nativeExtensions.flurry;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREFunction;

import java.util.HashMap;
import java.util.Map;

public class FlurryExtensionContext extends FREContext {

	@Override
	public Map<String, FREFunction> getFunctions() {
		Map<String, FREFunction> functions = new HashMap<String, FREFunction>();
		functions.put("init", new FlurryInitFunction());
		return functions;
	}

	@Override
	public void dispose() { }
}
