/*
 * Stand-in for Google Analytics v2 (not served): its dispatcher, which sends queued hits every
 * so many seconds. Here each hit is logged when it is sent, so nothing is queued.
 */
package com.google.analytics.tracking.android;

public class GAServiceManager {

    private static final GAServiceManager instance = new GAServiceManager();

    public static GAServiceManager getInstance() {
        return instance;
    }

    public void setDispatchPeriod(int seconds) {
    }
}
