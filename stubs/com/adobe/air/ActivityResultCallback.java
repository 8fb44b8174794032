/*
 * Stand-in for the Adobe AIR runtime (com.adobe.air, not served): told of every activity result
 * that the AIR application's activity receives.
 */
package com.adobe.air;

import android.content.Intent;

public interface ActivityResultCallback {

    void onActivityResult(int requestCode, int resultCode, Intent data);
}
