/*
 * Stand-in for the Adobe AIR runtime (com.adobe.air, not served): an activity result listener for
 * the Facebook SDK's results.
 */
package com.adobe.air;

public interface FBSdkActivityResultCallback extends ActivityResultCallback {
}
