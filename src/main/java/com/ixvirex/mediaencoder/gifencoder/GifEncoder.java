package com.ixvirex.mediaencoder.gifencoder;

import android.graphics.Bitmap;

import com.bumptech.glide.gifencoder.AnimatedGifEncoder;

import java.nio.ByteBuffer;

/**
 * Animated GIF encoder that also takes frames as raw ARGB pixels, 4 bytes each with alpha first,
 * at the size given to setSize.
 */
public class GifEncoder extends AnimatedGifEncoder {
	protected int width;
	protected int height;

	@Override
	public void setSize(int w, int h) {
		super.setSize(w, h);
		this.width = w;
		this.height = h;
	}

	public boolean addFrame(ByteBuffer argbFrameData) {
		int[] colors = new int[width * height];
		argbFrameData.asIntBuffer().get(colors);
		return addFrame(Bitmap.createBitmap(colors, width, height, Bitmap.Config.ARGB_8888));
	}
}
