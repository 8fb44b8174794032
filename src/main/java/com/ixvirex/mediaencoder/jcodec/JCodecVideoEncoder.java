/*
 * Encodes video with JCodec's SequenceEncoder on a worker thread that reads from a bounded queue.
 * start clears the queue, creates the encoder and one reusable RGB Picture, then runs this object
 * on a new thread. submitFrame copies each caller buffer into a FrameMessage on the queue, and
 * complete enqueues an EndOfFileMessage. The worker takes messages in order, converts and encodes
 * each frame, and calls finish at end of file before reporting success. isRunning and listenerRef
 * are shared by the caller and the worker.
 */
package com.ixvirex.mediaencoder.jcodec;

import android.util.Log;

import com.ixvirex.mediaencoder.FrameOptions;
import com.ixvirex.mediaencoder.StreamEncoder;
import com.ixvirex.mediaencoder.StreamEncoderListener;
import com.ixvirex.mediaencoder.VideoEncoder;

import java.io.File;
import java.io.IOException;
import java.nio.ByteBuffer;
import java.util.concurrent.ArrayBlockingQueue;
import java.util.concurrent.BlockingQueue;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

import org.jcodec.api.SequenceEncoder;
import org.jcodec.common.model.ColorSpace;
import org.jcodec.common.model.Picture;

public class JCodecVideoEncoder implements VideoEncoder, Runnable {	
	public static final String TAG = "[VID.ANE JCodec]";		
	
	/**
	 * Holds at most 100 pending frames; add throws IllegalStateException when the queue is full,
	 * so callers should watch the capacity that submitFrame returns.
	 */
	protected final BlockingQueue<FrameMessage> imageQueue = new ArrayBlockingQueue<FrameMessage> (100);
	protected AtomicReference<StreamEncoderListener> listenerRef;
	protected SequenceEncoder sequenceEncoder;
	protected AtomicBoolean isRunning;
	/**
	 * Reused for every frame; after start, only the worker thread writes to it.
	 */
	protected Picture picture;
	
	public JCodecVideoEncoder(StreamEncoderListener listener) {
		this.listenerRef = new AtomicReference<StreamEncoderListener> (listener);
		this.isRunning = new AtomicBoolean (false);
	}

	@Override
	public void start(File target, int w, int h, boolean hasAlpha, int frameRate, int bgColor) throws IOException {
		assert(!isRunning.get());
		isRunning.set(true);		
		
		File targetDir = target.getParentFile();
		
		if (!targetDir.exists()) {
			Log.i(TAG, "Creating missing target directory '" + targetDir.getAbsolutePath() + "'");
			targetDir.mkdirs();
		}

		imageQueue.clear();
		
		sequenceEncoder = new SequenceEncoder(target);		
		picture = Picture.create(w, h, ColorSpace.RGB);
		
		new Thread (this).start();
	}
	
	@Override
	public void stopQuietly() {
		Log.i(TAG, "Shutting down JCodecVideoEncoder");
		// The listener is swapped before the flag is cleared, so the worker's "closed before EOF"
		// failure goes to NULL_LISTENER rather than to the caller.
		this.listenerRef.set(StreamEncoder.NULL_LISTENER);
		this.isRunning.set(false);
	}

	@Override
	public int submitFrame(ByteBuffer rgbFrameData, FrameOptions options) throws Exception {
		assert(isRunning.get());
		
		// Copies the bytes so the caller can reuse its buffer once this returns; the source
		// buffer's position ends at its limit.
		byte[] b = new byte[rgbFrameData.remaining()];
		rgbFrameData.get(b);
		
		imageQueue.add(new FrameMessage (b));
		
		Log.d(TAG, "submitFrame(" + (b.length / 1024) + "kb) capacity=" + imageQueue.remainingCapacity() + "/" + imageQueue.size());
		
		// The remaining queue capacity acts as back-pressure: 0 means the next submit would
		// overflow.
		return imageQueue.remainingCapacity();
	}

	@Override
	public void complete() throws Exception {
		assert (isRunning.get());
		imageQueue.add(new EndOfFileMessage ());					
	}	
	
	// Returns false once the end-of-file message has been handled
	protected boolean consume(FrameMessage frame) throws IOException {
		boolean moreFrames = false;
		
		if (frame.isEOF()) {
			sequenceEncoder.finish();
		} else {
			assert (frame.data.length == (picture.getWidth() * picture.getHeight() * 4));
			
			// Each source pixel is 4 bytes with alpha first, and each destination pixel is 3 ints:
			// for the third pixel, srcIdx is 8 and bytes 9 to 11 go to dst0[6..8].
			int[] dst0 = picture.getPlaneData(0);			
			int srcIdx = 0, dstIdx = 0;
			
			// ARGB source -> RGB plane, dropping the alpha byte
			for (int j = 0; j < picture.getHeight(); j++) {									
				for (int i = 0; i < picture.getWidth(); i++) {
					dst0[dstIdx + 0] = (frame.data[srcIdx + 1] & 0xFF);
					dst0[dstIdx + 1] = (frame.data[srcIdx + 2] & 0xFF);
					dst0[dstIdx + 2] = (frame.data[srcIdx + 3] & 0xFF);					
					
					srcIdx += 4;
					dstIdx += 3;
				}
			}
			
			sequenceEncoder.encodeNativeFrame(picture);
			listenerRef.get().onFrameRendered();	
			moreFrames = true;
		}				
		
		return moreFrames;
	}

	@Override
	public void run() {
		try {
			FrameMessage frame;
			
			do {								
				if (!isRunning.get()) {
					listenerRef.get().onEncodeFail(500,  "Encoder closed before EOF");
					return;
				}
				
				// Waits at most 500 ms, so a gap longer than that between submissions, or before
				// complete, ends the encode as a failure.
				frame = imageQueue.poll(500,  TimeUnit.MILLISECONDS);
				
				if (frame == null) throw new IOException ("No frames available");
			} while (consume(frame));
			
			listenerRef.get().onEncodeSuccess();
		} catch (Throwable e) {
			listenerRef.get().onEncodeFail(500, "Encode failed (e=" + e + ")");
		} 
	}

	public static class EndOfFileMessage extends FrameMessage {
		public EndOfFileMessage() {
			super(null);
		}
		
		@Override
		public boolean isEOF() {
			return true;
		}
	}
	
	public static class FrameMessage {
		public final byte[] data;
		
		public FrameMessage (byte[] data) {
			this.data = data;
		}
		
		public boolean isEOF() {
			return false;
		}
	}
}
