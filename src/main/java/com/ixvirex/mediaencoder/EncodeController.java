/*
 * Runs one encoding session at a time through IDLE, READY, ENCODING and FINISHING, then back to
 * IDLE. It picks a StreamEncoder by content type and forwards frames to it. Every public entry
 * point catches any Throwable and turns it into cancel(). cancel() stops the encoder, returns to
 * IDLE and reports onEncodeFail to the listener given at construction. Encoders report to this
 * object as their listener, so their failures take the same route. A call made in the wrong order
 * makes changeState or checkState throw, which also cancels the session.
 */
package com.ixvirex.mediaencoder;

import android.util.Log;

import com.ixvirex.mediaencoder.gifencoder.AnimatedGifStreamEncoder;
import com.ixvirex.mediaencoder.mediacodec.MediaCodecVideoEncoder;
import com.ixvirex.mediaencoder.pngencoder.PNGStreamEncoder;

import java.io.File;
import java.nio.ByteBuffer;
import java.util.concurrent.CancellationException;

/**
 * Encapsulates the state of an encoding session.
 * Makes sure that calls to `start→addImage→complete` responds with callbacks accordingly.
 * Allows calling of `cancel` while idle.
 */
public class EncodeController implements StreamEncoderListener {

    /**
     * READY lasts only while the encoder is created and started; a failure there cancels from
     * READY.
     */
    enum State {IDLE, READY, ENCODING, FINISHING}

    protected final String TAG = "[MediaEncoder]";

    protected StreamEncoderListener notify;

    protected State state;

    protected StreamEncoder encoder;

    public EncodeController(StreamEncoderListener notify) {
        this.state = State.IDLE;
        this.encoder = null;
        this.notify = notify;
    }

    /**
     * To be invoked when destroyed
     */
    public void reset() {
        if (this.state != State.IDLE) {
            this.cancel(new CancellationException("reset()"));
        }
    }

    /**
     * Returns the started encoder, or null after a cancel. For example, "image/jpeg" makes
     * createEncoder throw in READY, cancel() moves to IDLE, and null comes back.
     */
    public StreamEncoder start(String contentType, File outputPath, int width, int height, boolean hasTransparency, int frameRate, int backgroundColor) {
        StreamEncoder encoder = null;
        try {
            changeState(State.IDLE, State.READY);
            Log.d(TAG, "Starting encode " +
                    "(contentType=" + contentType +
                    ",outputPath=" + outputPath +
                    ",size=[" + width + "x" + height + "]" +
                    ",hasTransparency=" + hasTransparency +
                    ",frameRate=" + frameRate +
                    ",backgroundColor=" + Integer.toHexString(backgroundColor) +
                    ")");
            this.encoder = createEncoder(contentType);
            this.encoder.start(outputPath, width, height, hasTransparency, frameRate, backgroundColor);
            changeState(State.READY, State.ENCODING);
            encoder = this.encoder;
        }
        catch (Throwable t) {
            this.cancel(t);
        }
        return encoder;
    }

    /**
     * Returns the encoder's int, which is queue capacity for the async GIF path, or 0 on failure.
     */
    public int addFrame(String encoding, ByteBuffer raw, FrameOptions options) {
        int result = 0;
        try {
            checkState(State.ENCODING);
            result = encoder.submitFrame(raw, options);
        }
        catch (Throwable t) {
            this.cancel(t);
        }
        return result;
    }

    public void complete() {
        try {
            changeState(State.ENCODING, State.FINISHING);
            // Success is signalled later through onEncodeSuccess, which moves FINISHING to IDLE.
            this.encoder.complete();
        }
        catch (Throwable t) {
            this.cancel(t);
        }
    }

    public void cancel(Throwable t) {
        if (this.state == State.IDLE) {
            Log.d(TAG, "Ignoring cancel while idle (reason=" + t + ")");
        }
        else {
            Log.d(TAG, "Cancelling encode (reason=" + t + ")");
            // Passing the current state as the expected one cannot throw. Going IDLE before
            // stopQuietly() means a failure the encoder reports back during it reaches cancel() as
            // a no-op.
            changeState(this.state, State.IDLE);
            // No encoder exists yet if creating it failed
            if (this.encoder != null) {
                this.encoder.stopQuietly();
            }
            this.encoder = null;
            this.notify.onEncodeFail(500, "Encode failed (e=" + t + ")");
        }
    }

    @Override
    public void onFrameRendered() {
        this.notify.onFrameRendered();
    }

    @Override
    public void onEncodeSuccess() {
        // A success outside FINISHING, e.g. after a cancel, is logged and not forwarded.
        try {
            changeState(State.FINISHING, State.IDLE);
            this.encoder = null;
        }
        catch (Throwable t) {
            Log.w(TAG, "Unable to complete (reason=" + t + ")");
            return;
        }
        this.notify.onEncodeSuccess();
    }

    @Override
    public void onEncodeFail(int code, String errorMessage) {
        // The encoder's code is folded into the message; the outer listener always receives 500
        // from cancel().
        this.cancel(new CancellationException("Encode failed (" + code + ":" + errorMessage + ")"));
    }

    /**
     * Only GIF is wrapped in AsyncStreamEncoder; the PNG and MP4 encoders are used directly. Each
     * of them gets this controller as its listener.
     */
    protected StreamEncoder createEncoder(String contentType) {
        StreamEncoder encoder;
        if (Context.ContentTypes.CONTENT_TYPE_GIF.equalsIgnoreCase(contentType)) {
            StreamEncoder gif = new AnimatedGifStreamEncoder(this);
            encoder = new AsyncStreamEncoder(gif, this);
        }
        else if (Context.ContentTypes.CONTENT_TYPE_PNG.equalsIgnoreCase(contentType)) {
            encoder = new PNGStreamEncoder(this);
        }
        else if (Context.ContentTypes.CONTENT_TYPE_MP4.equalsIgnoreCase(contentType)) {
            encoder = new MediaCodecVideoEncoder(this);
        }
        else {
            throw new IllegalArgumentException("Unsupported contentType '" + contentType + "'");
        }
        return encoder;
    }

    protected void checkState(State expState) {
        if (this.state != expState) {
            // A state mismatch is signalled with IllegalArgumentException; the public callers
            // catch it and cancel.
            throw new IllegalArgumentException("checkState(" + expState + ") failed, state=" + this.state);
        }
    }

    protected void changeState(State expState, State newState) {
        if (this.state != expState) {
            throw new IllegalArgumentException("changeState(" + expState + "->" + newState + ") failed, state=" + this.state);
        }
        this.state = newState;
    }

}
