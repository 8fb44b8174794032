/*
 * Entry point through which the AIR runtime creates the extension context. The most recently
 * created Context is kept in a static field, which Context checks before dispatching events and
 * clears on dispose.
 */
package com.ixvirex.mediaencoder;

import android.util.Log;

import com.adobe.fre.FREContext;
import com.adobe.fre.FREExtension;

public class Extension implements FREExtension {

    public static final String TAG = "[MediaEncoder ANE]";

    public static Context context;

    @Override
    public FREContext createContext(String extID) {
        Log.i(TAG, "Extension.createContext(" + extID + ")");
        return context = new Context();
    }

    @Override
    public void initialize() {
        Log.i(TAG, "Extension.initialize()");
    }

    @Override
    public void dispose() {
        Log.i(TAG, "Extension.dispose()");
    }

}
