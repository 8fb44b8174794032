/*
 * Stand-in for the Adobe AIR runtime (com.adobe.fre, not served): an extension context. Its
 * status events go to the listener that the host (AIR, or the example) set on it.
 */
package com.adobe.fre;

import android.app.Activity;

import com.adobe.air.AndroidActivityWrapper;

import java.util.Map;

public abstract class FREContext {

    /** What AIR does with a status event: it raises it on the ActionScript ExtensionContext. */
    public interface StatusEventListener {
        void onStatusEvent(FREContext context, String code, String level);
    }

    private volatile StatusEventListener statusEventListener;

    public abstract Map<String, FREFunction> getFunctions();

    public abstract void dispose();

    public Activity getActivity() {
        return AndroidActivityWrapper.GetAndroidActivityWrapper().getActivity();
    }

    /** Host side: where this context's status events go. */
    public void setStatusEventListener(StatusEventListener listener) {
        this.statusEventListener = listener;
    }

    public void dispatchStatusEventAsync(String code, String level) {
        StatusEventListener listener = statusEventListener;
        if (listener != null) {
            listener.onStatusEvent(this, code, level);
        }
    }
}
