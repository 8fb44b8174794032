/*
 * Writes frames as an animated GIF through a GifEncoder bound to a FileOutputStream on the target
 * file. start must run first: it opens the stream and sets size, repeat, frame rate and optional
 * transparency. submitFrame then sets each frame's delay and appends the frame, and complete or
 * stopQuietly finishes the encoder and closes the stream. All work runs on the caller's thread,
 * and the listener is called directly for each frame and on success.
 */
package com.ixvirex.mediaencoder.gifencoder;

import android.util.Log;

import com.ixvirex.mediaencoder.FrameOptions;
import com.ixvirex.mediaencoder.StreamEncoder;
import com.ixvirex.mediaencoder.StreamEncoderListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class AnimatedGifStreamEncoder implements StreamEncoder {
	public static final String TAG = "[MediaEncoder.ANE-AGIF]";
	
	protected final GifEncoder enc;
	protected StreamEncoderListener listener;
	protected OutputStream out;
	protected int defaultDuration;
	
	public AnimatedGifStreamEncoder(StreamEncoderListener listener) {
		super();
		this.enc = new GifEncoder();
		this.out = null;
		
		this.listener = listener;
	}	
	
	@Override
	public void start(File target, int w, int h, boolean hasAlpha, int frameRate, int bgColor) throws IOException {
		// Fallback delay in milliseconds for frames without their own duration, using integer
		// division: 25 fps gives 40 and 30 fps gives 33; a frameRate of 0 throws
		// ArithmeticException before any file is opened.
		this.defaultDuration = 1000 / frameRate;
		
		File targetDir = target.getParentFile();		
		if (!targetDir.exists()) {
			Log.i(TAG, "Creating missing target directory '" + targetDir.getAbsolutePath() + "'");
			targetDir.mkdirs();
		}
	
		Log.d(TAG, "Encoding '" + target + "' as image/gif [" + w + "x" + h + "][repeat=0][frameRate=" + frameRate + "fps]");
		out = new FileOutputStream(target);
		enc.start(out);
		enc.setSize(w, h);
		enc.setRepeat(0);
		enc.setFrameRate(frameRate);
		
		if (hasAlpha) {
			Log.d(TAG, "Image contains transparency, using 0xFF00FF");
			enc.setTransparent(0xFF00FF);
		} else {
			Log.d(TAG, "Transparency not enabled");
		}
	}	

	/**
	 * Best-effort shutdown: any error from finishing, flushing or closing is logged rather than
	 * thrown, and out is cleared either way.
	 */
	@Override
	public void stopQuietly() {
		try {
			enc.finish();
			out.flush();
			out.close();	
		} catch (Throwable e) {
			Log.w(TAG, "Error while closing (e=" + e + ")");			
		}
		
		this.out = null;
	}

	@Override
	public int submitFrame(ByteBuffer rgbFrameData, FrameOptions options) throws Exception {		
		if (options.duration > 0) {
			enc.setDelay(options.duration);
		} else {
			enc.setDelay(defaultDuration);
		}
		
		enc.addFrame(rgbFrameData);
		listener.onFrameRendered();
		return 1;
	}

	@Override
	public void complete() throws Exception {
		// A failed finish or close throws, so no success is reported for an unfinished file.
		if (!enc.finish()) throw new IOException("Could not finish the GIF");
		out.close();
		this.out = null;
		listener.onEncodeSuccess();
	}					

}
