/*
 * Writes frames, supplied as packed 32-bit int pixels, into a PNG file through an Android Bitmap.
 * start opens a FileOutputStream on the target, creating the parent directory if it is missing,
 * and records the size and background color. submitFrame reads one frame of width*height ints,
 * replaces fully zero pixels with the background RGB on KitKat and later, and compresses the
 * bitmap into that same stream, so each call appends another PNG. complete closes the stream and
 * reports success to the listener, and start must run before submitFrame because out and the
 * dimensions are set there.
 */
package com.ixvirex.mediaencoder.pngencoder;

import android.graphics.Bitmap;
import android.os.Build;
import android.util.Log;

import com.ixvirex.mediaencoder.FrameOptions;
import com.ixvirex.mediaencoder.StreamEncoder;
import com.ixvirex.mediaencoder.StreamEncoderListener;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.nio.ByteBuffer;

public class PNGStreamEncoder implements StreamEncoder {
	public static final String TAG = "[MediaEncoder.ANE-PNG]";
	protected StreamEncoderListener listener;
	protected OutputStream out;
	protected int width;
	protected int height;
	protected int bgColor;

	public PNGStreamEncoder(StreamEncoderListener listener) {
		this.listener = listener;
		this.out = null;
	}

	@Override
	public void start(File target, int width, int height, boolean isAlpha, int fps, int bgColor)
		throws IOException
	{
		File dir = target.getParentFile();

		if (!dir.exists()) {
			Log.i(TAG, "Creating missing target directory '" + dir.getAbsolutePath() + "'");
			dir.mkdirs();
		}

		Log.d(TAG, "Encoding '" + target + "' as image/png [" + width + "x" + height + "]");
		this.out = new FileOutputStream(target);
		this.width = width;
		this.height = height;
		this.bgColor = bgColor;
	}

	@Override
	public void stopQuietly() {
		try {
			out.flush();
			out.close();
		}
		catch (Throwable e) {
			Log.w(TAG, "Error while closing (e=" + e + ")");
		}
		// The Throwable catch also absorbs the NullPointerException when this runs before start or
		// a second time, and clearing out means a new start is needed before more frames.
		this.out = null;
	}

	@Override
	public int submitFrame(ByteBuffer frameData, FrameOptions opts) throws Exception {
		// frameData must hold at least width*height ints from its position, or get throws
		// BufferUnderflowException; for example, a 4x2 frame needs 8 ints, or 32 bytes.
		int[] colors = new int[width * height];
		frameData.asIntBuffer().get(colors);

		Bitmap bitmap = Bitmap.createBitmap(width, height, Bitmap.Config.ARGB_8888);

		if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.KITKAT){
			// Without premultiplication, a transparent pixel keeps its RGB, so the masked color
			// survives: with bgColor 0xFF336699, each 0x00000000 pixel becomes 0x00336699, which
			// is still fully transparent but tinted.
			bitmap.setPremultiplied(false);

			//replace the 0x00000000 bytes of the colors array with the specified background color
			for (int i = 0; i < colors.length; i++)
				if (colors[i] == 0x00000000)
					colors[i] = bgColor & 0x00FFFFFF;

			Log.d(TAG, "Set 0x0 bytes to background color " + Integer.toHexString(bgColor & 0x00FFFFFF));
		}

		bitmap.setPixels(colors, 0, width, 0, 0, width, height);
		// When compress returns false, the exception is thrown before the listener is notified, so
		// no frame is counted.
		if (bitmap.compress(Bitmap.CompressFormat.PNG, 100, out) == false) { // Quality is ignored for PNG
			throw new Exception("PNG compression failed");
		}

		listener.onFrameRendered();
		// Each successful call reports exactly one frame written.
		return 1;
	}

	@Override
	public void complete() throws Exception {
		// Close errors are only logged inside stopQuietly, so success is still reported even if
		// flush or close failed.
		stopQuietly();
		listener.onEncodeSuccess();
	}
}
