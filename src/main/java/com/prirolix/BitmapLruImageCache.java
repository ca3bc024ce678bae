/*
 * Serves as Volley's in-memory image cache: sizeOf returns each bitmap's byte count, so LruCache
 * evicts the least recently used entries once their total exceeds maxSize.
 */
package com.prirolix;

import android.graphics.Bitmap;
import android.util.LruCache;

import com.android.volley.toolbox.ImageLoader;

/**
 * The images in memory, keyed by URL; maxSize is in bytes.
 */
public class BitmapLruImageCache extends LruCache<String, Bitmap> implements ImageLoader.ImageCache {

	public BitmapLruImageCache(final int maxSize) {
		super(maxSize);
	}

	@Override
	protected int sizeOf(final String key, final Bitmap bitmap) {
		return bitmap.getByteCount();
	}

	@Override
	public Bitmap getBitmap(final String url) {
		return get(url);
	}

	@Override
	public void putBitmap(final String url, final Bitmap bitmap) {
		put(url, bitmap);
	}
}
