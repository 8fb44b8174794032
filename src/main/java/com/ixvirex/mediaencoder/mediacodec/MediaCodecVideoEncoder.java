/*
 * Encodes ARGB frames to H.264 in an MP4 file with Android's MediaCodec and MediaMuxer. start
 * configures the codec and the muxer, sizes the scratch buffers and runs this object on a new
 * thread, which starts the codec and releases startSignal. submitFrame, on the caller's thread,
 * waits for that signal, converts each frame to YUV420 semi-planar and queues it with a
 * presentation time; complete queues an end-of-stream buffer. Meanwhile run drains output through
 * render until end of stream, failure or stopQuietly, then releases the codec and the muxer.
 */
package com.ixvirex.mediaencoder.mediacodec;

import android.media.MediaCodec;
import android.media.MediaCodecInfo;
import android.media.MediaFormat;
import android.media.MediaMuxer;
import android.util.Log;

import com.ixvirex.mediaencoder.FrameOptions;
import com.ixvirex.mediaencoder.StreamEncoder;
import com.ixvirex.mediaencoder.StreamEncoderListener;
import com.ixvirex.mediaencoder.VideoEncoder;

import java.io.File;
import java.io.IOException;
import java.nio.Buffer;
import java.nio.ByteBuffer;
import java.util.concurrent.CountDownLatch;
import java.util.concurrent.TimeUnit;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.concurrent.atomic.AtomicReference;

public class MediaCodecVideoEncoder implements Runnable, VideoEncoder {
	public static final String TAG = "[MediaEncoder.ANE-MC]";
	
	protected AtomicReference<StreamEncoderListener> listenerRef;
	protected AtomicBoolean isRunning;
	
	protected MediaCodec encoder;
	protected MediaMuxer mux;
	protected MediaCodec.BufferInfo outputInfo;
	protected byte[] argbBuffer, yuvBuffer;
	/**
	 * Counted down by the worker once encoder.start() has returned; input buffers are not
	 * requested before then.
	 */
	protected CountDownLatch startSignal;
	protected int trackIdx;
	protected long trackTime;
	protected long outputSize;
	protected int frameRate;
	protected int frameSize;
	protected int width, height;
			
	public MediaCodecVideoEncoder(StreamEncoderListener listener) {
		this.listenerRef = new AtomicReference<StreamEncoderListener>(listener);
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
				
		// Bits per second from pixel rate times 4 times 0.07: 640x480 at 30 fps gives 307,200 x 30
		// x 4 = 36,864,000, and times 0.07 that is 2,580,480, logged as 2580 kb/s.
		int bitRate = (int)(Math.floor(w * h * frameRate * 4 * 0.07));
		
		Log.d(TAG, " Starting encode of '" + 
				target.getAbsolutePath() + 
				"' using MediaMuxer/MP4 [" +
				w + "x" + h + ":" + (hasAlpha ? "alpha" : "no-alpha") + ":#" + Integer.toString(bgColor,16) + ":" + Integer.toString(bitRate / 1000) + "kb/s] @ " + frameRate + 
				"fps");
		
		mux = new MediaMuxer(target.getAbsolutePath(), MediaMuxer.OutputFormat.MUXER_OUTPUT_MPEG_4);
		encoder = MediaCodec.createEncoderByType("video/avc");
		MediaFormat format = MediaFormat.createVideoFormat("video/avc", w, h);
		format.setInteger(MediaFormat.KEY_COLOR_FORMAT, MediaCodecInfo.CodecCapabilities.COLOR_FormatYUV420SemiPlanar);
		format.setInteger(MediaFormat.KEY_BIT_RATE, bitRate);
	    format.setInteger(MediaFormat.KEY_FRAME_RATE, frameRate);
	    // frameRate / 2 is integer division done before the round, so 25 fps gives 12 and 30 fps
	    // gives 15.
	    format.setInteger(MediaFormat.KEY_I_FRAME_INTERVAL, Math.round(frameRate / 2));
	    
	    encoder.configure(format, null, null, MediaCodec.CONFIGURE_FLAG_ENCODE);
	    
	    // temp buffers	    
	    this.width = w;
	    this.height = h;
	    this.frameSize = w * h;
	    this.frameRate = frameRate;
	    this.argbBuffer = new byte[frameSize * 4];
	    // Y takes one byte per pixel and the interleaved U/V half as many again: 640x480 needs
	    // 307,200 + 153,600 = 460,800 bytes.
	    this.yuvBuffer = new byte[frameSize * 3 / 2];
	    this.outputInfo = new MediaCodec.BufferInfo();
	    this.startSignal = new CountDownLatch (1);
		
	    new Thread (this).start();		
	}

	@Override
	public void stopQuietly() {
		Log.i(TAG, "Shutting down ImageEncoder");
		this.listenerRef.set(StreamEncoder.NULL_LISTENER);
		this.isRunning.set(false);		
	}	
	
	@Override
	public int submitFrame(ByteBuffer rgbFrameData, FrameOptions options) throws Exception {
		assert(isRunning.get());
		
		// Blocks the caller for up to one second while the worker starts the codec; after the
		// countdown, later calls return at once.
		if (!startSignal.await(1000,  TimeUnit.MILLISECONDS)) {
			throw new IOException ("Timeout occurred waiting for encoder to start (timeout=" + 1000 + "ms)");
		}
		
		int inBufferIdx;
		ByteBuffer inputBuffer;		
		ByteBuffer[] inBuffers = encoder.getInputBuffers();				
		
		assert(rgbFrameData.remaining() == (frameSize * 4));
		
		rgbFrameData.get(argbBuffer);
		
		// frames are converted at the session's size
		renderYUV420Frame(yuvBuffer, argbBuffer, width, height);
		
		// Waits up to 10 ms (the timeout is in microseconds); if no input buffer frees up, the
		// frame is not queued and the call throws.
		inBufferIdx = encoder.dequeueInputBuffer (10000);
			
		if (inBufferIdx >= 0) {
			inputBuffer = inBuffers[inBufferIdx];
			((Buffer) inputBuffer).clear();
			inputBuffer.put(yuvBuffer);
			// Presentation times are microseconds. The first frame is at 0, and a 40 ms duration
			// moves the next one to 40,000; a frame without a duration lasts 1/frameRate s.
			encoder.queueInputBuffer (inBufferIdx, 0, inputBuffer.position(), trackTime, 0);						
			trackTime += (options.duration > 0) ? options.duration * 1000 : 1000000 / frameRate;
		} else {
			throw new RuntimeException ("No input buffer available");
		}
		
		return 1;
	}

	@Override
	public void complete() throws Exception {
		assert(isRunning.get());
		
		// The end-of-stream marker carries no data and takes the time after the last frame; run
		// stops once this flag comes back on an output buffer.
		int bidx = encoder.dequeueInputBuffer (10000);		
				
		if (bidx >= 0) {				
			encoder.queueInputBuffer(bidx, 0, 0, trackTime, MediaCodec.BUFFER_FLAG_END_OF_STREAM);					
		} else {
			throw new RuntimeException ("No input buffer available");
		}		
	}
	
	protected boolean render() throws IOException {		
		boolean more = true;
		
		ByteBuffer[] bout = encoder.getOutputBuffers();		
		
		// Each call waits at most 10 ms, so run rechecks isRunning at least that often and
		// stopQuietly takes effect within about one wait.
		int encoderStatus = encoder.dequeueOutputBuffer(outputInfo, 10000);
		
		if (encoderStatus >= 0) {
			if (trackIdx == -1) {
				throw new IllegalStateException ("Cannot encode until output-format confirmed");
			}											
			
			ByteBuffer cb = bout[encoderStatus];			
			((Buffer) cb).position(outputInfo.offset);
			((Buffer) cb).limit(outputInfo.offset + outputInfo.size);
			mux.writeSampleData(trackIdx, cb, outputInfo);			
			((Buffer) cb).position(outputInfo.offset);
			outputSize += outputInfo.size;
			encoder.releaseOutputBuffer(encoderStatus, false);
			
			boolean isEOF = (outputInfo.flags & MediaCodec.BUFFER_FLAG_END_OF_STREAM) == MediaCodec.BUFFER_FLAG_END_OF_STREAM;
			
			// Called for every output buffer written, including the end-of-stream one, so the
			// count need not equal the number of frames submitted.
			this.listenerRef.get().onFrameRendered();
			
			if (isEOF) {
				more = false;
			}
		} else {
			switch (encoderStatus) {
				case MediaCodec.INFO_TRY_AGAIN_LATER: break;
				case MediaCodec.INFO_OUTPUT_BUFFERS_CHANGED: {
					bout = encoder.getOutputBuffers();
					break;
				}
				case MediaCodec.INFO_OUTPUT_FORMAT_CHANGED: {
					Log.d(TAG, "Received Codec OutputFormat - starting muxer");
					// The muxer can start only after its track is added, and samples can be
					// written only after it starts, so this must happen before the first data
					// buffer.
					trackIdx = mux.addTrack(encoder.getOutputFormat());
					mux.start();
					break;
				}
				default: {
					throw new IOException ("Error encoding output (status=" + encoderStatus + ")");
				}
			}
		}		
		
		return more;
	}	

	@Override
	public void run() {
		try {
			encoder.start();
			startSignal.countDown();
			
			boolean more = false;
			
			do {
				if (!isRunning.get()) {
					listenerRef.get().onEncodeFail(500,  "ImageEncoder closed before EOF");
					return;
				}
				more = render();
			} while (more);
			
			listenerRef.get().onEncodeSuccess();
		} catch (Throwable e) {			
			this.listenerRef.get().onEncodeFail(500, "Encode failed (e=" + e + ")");
		} finally {
			// Runs after success, failure and stop alike, so the worker thread releases the codec
			// before the muxer and clears both fields.
			closeQuietly(encoder);
			closeQuietly(mux);
			
			encoder = null;
			mux = null;
		}
	}
	
	// ARGB -> YUV420 semi-planar: full Y plane, interleaved U/V sampled on even rows
	protected void renderYUV420Frame(byte[] yuv, byte[] argb, int vw, int vh) {		
		 // Y is written from index 0 and U/V from vw*vh onward: for a 4x2 frame, row 0 fills
		 // Y[0..3] and UV[8..11] from pixels 0 and 2, and row 1 fills only Y[4..7].
		 int sidx=0, yidx=0, uvidx=(vw*vh), r, g, b, y, u, v;
		 
		 for (int j = 0; j < vh; j++) {			 				 
			if (j % 2 != 0) {
				for (int i = 0; i < vw; i++) {
					sidx++;
					r = (argb[sidx++] & 0xFF); g = (argb[sidx++] & 0xFF);  b = argb[sidx++] & 0xFF;
					// White (255,255,255) gives (220*255+128)>>8 = 219, plus 16 = 235; black gives
					// 16.
					y=((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
					yuv[yidx++] = (byte) ((y<0) ? 0 : ((y > 255) ? 255 : y));
				}
			} else {
				for (int i = 0; i < vw; i+=2) {
					sidx++;
					r = (argb[sidx++] & 0xFF); g = (argb[sidx++] & 0xFF);  b = argb[sidx++] & 0xFF;

					y=((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
					// Chroma comes only from the first pixel of each even-row pair; for grey
					// inputs the weights cancel, so white gives U = V = 128.
					u=((-38 * r - 74 * g + 112 * b + 128) >> 8) + 128;
					v=((112 * r - 94 * g - 18 * b + 128) >> 8) + 128;
					
				    yuv[yidx++] = (byte) ((y<0) ? 0 : ((y > 255) ? 255 : y));
					yuv[uvidx++] = (byte) ((u<0) ? 0 : ((u > 255) ? 255 : u));
					yuv[uvidx++] = (byte) ((v<0) ? 0 : ((v > 255) ? 255 : v));
					
					sidx++;
					r = (argb[sidx++] & 0xFF); g = (argb[sidx++] & 0xFF);  b = argb[sidx++] & 0xFF;
					y=((66 * r + 129 * g + 25 * b + 128) >> 8) + 16;
					yuv[yidx++]=(byte) ((y<0)?0:((y > 255)?255:y));
				}
			}
		 }
	}
	
	/**
	 * stop runs before release; if stop throws, the error is logged and release is skipped.
	 */
	protected void closeQuietly(MediaCodec codec) {
		if (codec != null) {
			try {
				codec.stop();
				codec.release();
			} catch (Throwable e) {
				Log.w(TAG, "Unable to close codec (e=" + e + ")");
			}
		}
	}
	
	protected void closeQuietly(MediaMuxer mux) {
		if (mux != null) {
			try {
				try {
					mux.stop();
				} finally {
					// Also when stop() throws because no output format came and the muxer never started
					mux.release();
				}
			} catch (Throwable e) {
				Log.w(TAG, "Unable to closer muxer (e=" + e + ")");
			}
		}
	}
}
