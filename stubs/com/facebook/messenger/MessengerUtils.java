/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): hands content to Messenger
 * (com.facebook.orca), either by starting it or as the reply of a picker that Messenger started.
 */
package com.facebook.messenger;

import android.app.Activity;
import android.content.Intent;

public class MessengerUtils {

    private static final String PACKAGE_NAME = "com.facebook.orca";

    private static Intent intentFor(ShareToMessengerParams params) {
        return new Intent(Intent.ACTION_SEND)
                .setDataAndType(params.uri, params.mimeType)
                .putExtra(Intent.EXTRA_STREAM, params.uri)
                .addFlags(Intent.FLAG_GRANT_READ_URI_PERMISSION);
    }

    public static void shareToMessenger(Activity activity, int requestCode, ShareToMessengerParams params) {
        activity.startActivityForResult(intentFor(params).setPackage(PACKAGE_NAME), requestCode);
    }

    public static void finishShareToMessenger(Activity activity, ShareToMessengerParams params) {
        activity.setResult(Activity.RESULT_OK, intentFor(params));
        activity.finish();
    }
}
