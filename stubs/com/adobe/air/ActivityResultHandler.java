/*
 * Stand-in for the Adobe AIR runtime (com.adobe.air, not served): an activity result listener.
 */
package com.adobe.air;

public interface ActivityResultHandler extends ActivityResultCallback {
}
