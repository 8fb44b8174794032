/*
 * Callbacks an encoder makes for each rendered frame and when a session succeeds or fails.
 */
package com.ixvirex.mediaencoder;

public interface StreamEncoderListener {

    void onFrameRendered();

    void onEncodeSuccess();

    void onEncodeFail(int code, String errorMessage);

}
