/*
 * Encoders are driven by start, then submitFrame once per frame, then complete, or stopQuietly to
 * abandon the session. EncodeController hands submitFrame's int back to the caller.
 */
package com.ixvirex.mediaencoder;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;

public interface StreamEncoder {

    /**
     * Listener whose three callbacks all do nothing.
     */
    StreamEncoderListener NULL_LISTENER = new StreamEncoderListener() {
        @Override public void onFrameRendered() {  }
        @Override public void onEncodeSuccess() {  }
        @Override public void onEncodeFail(int code, String msg) { }
    };

    void start(File targetFile, int w, int h, boolean hasTransparency, int frameRate, int backgroundColor) throws IOException;

    void stopQuietly();

    int submitFrame(ByteBuffer buffer, FrameOptions options) throws Exception;

    void complete() throws Exception;

}
