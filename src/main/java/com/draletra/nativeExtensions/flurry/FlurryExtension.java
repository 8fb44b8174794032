/*
 * Extension entry point that creates a new FlurryExtensionContext for each context request;
 * initialize and dispose do nothing.
 */
package com.draletra.nativeExtensions.flurry;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class FlurryExtension implements FREExtension {

	@Override
	public FREContext createContext(String contextType) {
		return new FlurryExtensionContext();
	}

	@Override
	public void initialize() { }

	@Override
	public void dispose() { }
}
