/*
 * Stand-in for the Facebook SDK (a sign-in service, not rebuilt here): what is shared to Messenger.
 */
package com.facebook.messenger;

import android.net.Uri;

/**
 * Unlike the SDK, build() checks neither the URI scheme nor the mime type.
 */
public class ShareToMessengerParams {

    final Uri uri;
    final String mimeType;

    private ShareToMessengerParams(Uri uri, String mimeType) {
        this.uri = uri;
        this.mimeType = mimeType;
    }

    public static Builder newBuilder(Uri uri, String mimeType) {
        return new Builder(uri, mimeType);
    }

    public static class Builder {
        private final Uri uri;
        private final String mimeType;

        Builder(Uri uri, String mimeType) {
            this.uri = uri;
            this.mimeType = mimeType;
        }

        public ShareToMessengerParams build() {
            return new ShareToMessengerParams(uri, mimeType);
        }
    }

    @Override
    public String toString() {
        return "ShareToMessengerParams(" + uri + ", " + mimeType + ")";
    }
}
