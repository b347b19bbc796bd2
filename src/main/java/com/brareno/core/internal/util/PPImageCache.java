/*
 * Two-level bitmap cache keyed by a string. An LRU memory cache is backed by PNG files named by
 * the key's MD5 hex. Writes go to both levels, and a disk hit is decoded and put back into memory.
 */
package com.brareno.core.internal.util;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.util.LruCache;

import com.brareno.core.internal.PPCore;

import java.io.File;
import java.io.FileOutputStream;
import java.security.MessageDigest;

/**
 * Images fetched by URL (notification icons and pictures): kept in memory and in the app's cache
 * directory, so a later push reuses them without a download.
 */
public class PPImageCache {

	private static final String DIR = "pp_image_cache";

	/**
	 * sizeOf returns each bitmap's byte count, so the 4 * 1024 * 1024 limit counts bytes, not
	 * entries.
	 */
	private static final LruCache<String, Bitmap> memory = new LruCache<String, Bitmap>(4 * 1024 * 1024) {
		@Override
		protected int sizeOf(String key, Bitmap value) {
			return value.getByteCount();
		}
	};

	public static void addBitmapToCache(String key, Bitmap bitmap) {
		if (key == null || bitmap == null)
			return;
		memory.put(key, bitmap);
		FileOutputStream out = null;
		try {
			out = new FileOutputStream(file(key));
			// PNG is lossless and ignores the quality 100. A failed write is only logged, and the
			// memory entry stays.
			bitmap.compress(Bitmap.CompressFormat.PNG, 100, out);
		} catch (Exception e) {
			PPLog.w("pplus", "image cache write failed", e);
		} finally {
			Util.closeQuietly(out);
		}
	}

	/** Memory first, then disk; null on a miss. */
	public static Bitmap getBitmapFromDiskCache(String key) {
		if (key == null)
			return null;
		Bitmap bmp = memory.get(key);
		if (bmp == null) {
			try {
				File f = file(key);
				if (f.exists() && (bmp = BitmapFactory.decodeFile(f.getAbsolutePath())) != null)
					memory.put(key, bmp);
			} catch (Exception e) {
				PPLog.w("pplus", "image cache read failed", e);
			}
		}
		return bmp;
	}

	private static File file(String key) throws Exception {
		File dir = new File(PPCore.getInstance().getCtx().getCacheDir(), DIR);
		dir.mkdirs();
		StringBuilder name = new StringBuilder();
		// The 16-byte digest gives a 32-character hex file name, whatever characters the key
		// holds.
		for (byte b : MessageDigest.getInstance("MD5").digest(key.getBytes("UTF-8")))
			name.append(String.format("%02x", b));
		return new File(dir, name.toString());
	}
}
