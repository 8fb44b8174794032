/*
 * Hands frames to a wrapped StreamEncoder on a background thread. start() starts the wrapped
 * encoder, then spawns a thread that runs run(). submitFrame() copies each buffer into a bounded
 * queue, and complete() queues an end-of-file marker. The thread takes messages in order, forwards
 * frames to the wrapped encoder and calls its complete() on the marker. The caller's thread and
 * the polling thread share state only through the AtomicReference and the queue. Any failure in
 * the thread, including an empty wait longer than POLL_TIMEOUT, stops the wrapped encoder and
 * reports onEncodeFail unless stopQuietly() came first.
 */
package com.ixvirex.mediaencoder;

import android.util.Log;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicReference;

public class AsyncStreamEncoder implements StreamEncoder, Runnable {
    /**
     * IDLE before start and after a failure, RUNNING while the loop accepts frames, COMPLETING
     * once the end-of-file marker is handled, CANCELLING after stopQuietly().
     */
    private enum State { IDLE, RUNNING, COMPLETING, CANCELLING }

    public static final String TAG = "[VID.ANE ASYNC]";
    /**
     * Milliseconds the polling thread waits for a message; a gap longer than this between queued
     * frames ends the session as a failure.
     */
    public static final long POLL_TIMEOUT = 1000L;

    /**
     * Queue entry holding its own copy of one frame's bytes together with that frame's options.
     */
    public static class FrameMessage {
        public final byte[]         data;
        public final FrameOptions   options;

        public FrameMessage(byte[] data, FrameOptions options) {
            this.data = data;
            this.options = options;
        }

        public boolean isEOF() {
            return false;
        }
    }

    /**
     * Marker queued by complete(); it carries no data or options, and isEOF() returning true makes
     * the loop finish.
     */
    public static class EndOfFileMessage extends FrameMessage {
        public EndOfFileMessage() {
            super(null, null);
        }

        @Override
        public boolean isEOF() {
            return true;
        }
    }

    protected final StreamEncoder                       enc;
    protected final BlockingQueue<FrameMessage>         msgQueue;
    protected final AtomicReference<State>              state;
    protected final StreamEncoderListener               listener;

    public AsyncStreamEncoder(StreamEncoder enc, StreamEncoderListener listener) {
        this.enc = enc;
        // Holds at most 100 messages; add() on a full ArrayBlockingQueue throws
        // IllegalStateException instead of waiting.
        this.msgQueue = new ArrayBlockingQueue<FrameMessage>(100);
        this.state = new AtomicReference<State>(State.IDLE);
        this.listener = listener;
    }

    @Override
    public void start(File targetFile, int w, int h, boolean hasTransparency, int frameRate, int bgColor) throws IOException {
        // Checked only when assertions are enabled.
        assert state.get() == State.IDLE;
        // The wrapped encoder starts on the caller's thread, so an IOException reaches the caller
        // before any thread exists; RUNNING is set before the thread starts so its loop condition
        // holds on entry.
        enc.start(targetFile, w, h, hasTransparency, frameRate, bgColor);
        state.set(State.RUNNING);
        Log.d(TAG, "start encoding (target=" + targetFile + " [" + w + "x" + h + "]");
        new Thread(this).start();
    }

    @Override
    public void stopQuietly() {
        if (state.get() == State.RUNNING) {
            // The polling thread leaves its loop at the next state check, stops the wrapped
            // encoder, and reports no failure after this.
            state.set(State.CANCELLING);
        }
    }

    @Override
    public int submitFrame(ByteBuffer buffer, FrameOptions options) throws Exception {
        if (state.get() != State.RUNNING) {
            throw new IllegalStateException("Cannot submitFrame() while not running (state=" + state.get() + ")");
        }
        // The copy drains the buffer to its limit, so the queued frame no longer depends on the
        // caller's buffer.
        byte[] bytes = new byte[buffer.remaining()];
        buffer.get(bytes);
        msgQueue.add(new FrameMessage(bytes, options));
        Log.d(TAG, "submitFrame(" + (bytes.length / 1024) + "kb, " + options + ") capacity=" + msgQueue.remainingCapacity() + "/" + msgQueue.size());
        // Slots left after queuing, e.g. with 3 frames waiting this returns 97.
        return msgQueue.remainingCapacity();
    }

    @Override
    public void complete() throws Exception {
        if (state.get() != State.RUNNING) {
            throw new IllegalStateException("Cannot complete() while not running (state=" + state.get() + ")");
        }
        // Uses add() as well, so this also throws if the queue is full.
        msgQueue.add(new EndOfFileMessage());
    }

    @Override
    public void run() {
        try {
            Log.d(TAG, "Starting queue polling thread (timeout=" + POLL_TIMEOUT + ")");
            // Runs until cancelled or the end-of-file message has been handled
            while (state.get() == State.RUNNING) {
                // Returns null when nothing arrives within POLL_TIMEOUT milliseconds.
                FrameMessage m = msgQueue.poll(POLL_TIMEOUT, TimeUnit.MILLISECONDS);
                if (m == null) {
                    throw new IOException("No frames available");
                }
                else if (m.isEOF()) {
                    // Leaving RUNNING first makes the loop exit after this iteration.
                    state.set(State.COMPLETING);
                    enc.complete();
                }
                else {
                    enc.submitFrame(ByteBuffer.wrap(m.data), m.options);
                }
            }
            Log.d(TAG, "Render complete (state=" + state.get() + ")");
            // Reached after stopQuietly() ended the loop; the normal end-of-file path skips this.
            if (state.get() == State.CANCELLING) {
                enc.stopQuietly();
            }
        }
        catch (Throwable t) {
            enc.stopQuietly();
            // Reading the old state and resetting to IDLE happen atomically, so a failure after a
            // cancel is not reported.
            if (state.getAndSet(State.IDLE) != State.CANCELLING) {
                listener.onEncodeFail(500, "Async failed (e=" + t + ")");
            }
        }
    }
}
