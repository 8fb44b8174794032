/*
 * Stand-in for the Adobe AIR runtime (com.adobe.air, not served): the wrapper around the AIR
 * application's activity. Extensions get the activity from it and listen to its results and
 * state changes; the host creates it with the activity and passes those on.
 */
package com.adobe.air;

import android.app.Activity;
import android.content.Intent;

import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

public class AndroidActivityWrapper {

    public enum ActivityState { STARTED, RESTARTED, RESUMED, PAUSED, STOPPED, DESTROYED }

    private static AndroidActivityWrapper current;

    private final Activity activity;
    private final List<ActivityResultCallback> resultListeners = new CopyOnWriteArrayList<ActivityResultCallback>();
    private final List<StateChangeCallback> stateListeners = new CopyOnWriteArrayList<StateChangeCallback>();

    private AndroidActivityWrapper(Activity activity) {
        this.activity = activity;
    }

    /** Host side: the application starts with this activity. */
    public static AndroidActivityWrapper CreateAndroidActivityWrapper(Activity activity) {
        return current = new AndroidActivityWrapper(activity);
    }

    public static AndroidActivityWrapper GetAndroidActivityWrapper() {
        return current;
    }

    public Activity getActivity() {
        return activity;
    }

    public void addActivityResultListener(ActivityResultCallback listener) {
        resultListeners.add(listener);
    }

    public void removeActivityResultListener(ActivityResultCallback listener) {
        resultListeners.remove(listener);
    }

    public void addActivityStateChangeListner(StateChangeCallback listener) {
        stateListeners.add(listener);
    }

    public void removeActivityStateChangeListner(StateChangeCallback listener) {
        stateListeners.remove(listener);
    }

    /** Host side: the activity received a result. */
    public void onActivityResult(int requestCode, int resultCode, Intent data) {
        for (ActivityResultCallback listener : resultListeners) {
            listener.onActivityResult(requestCode, resultCode, data);
        }
    }

    /** Host side: the activity changed state. */
    public void onActivityStateChanged(ActivityState state) {
        for (StateChangeCallback listener : stateListeners) {
            listener.onActivityStateChanged(state);
        }
    }
}
