package com.brareno.core.internal;

import android.graphics.Bitmap;
import android.graphics.BitmapFactory;
import android.graphics.Matrix;

import com.brareno.core.internal.util.Util;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;

/**
 * Decodes picked images at a size fit for a profile image, turns them upright, and writes them to
 * a temporary PNG for upload.
 */
public class ImageGetter {

	/** Longest side, in pixels, of a decoded or resized image. */
	private static final int MAX_SIZE = 640;

	/** The file is decoded twice: once for its bounds, once subsampled. */
	public static Bitmap decodeFile(File file) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeFile(file.getAbsolutePath(), bounds);
		return BitmapFactory.decodeFile(file.getAbsolutePath(), sampled(bounds));
	}

	/** Two streams over the same image: the first for its bounds, the second to decode it. */
	public static Bitmap decodeStream(InputStream boundsStream, InputStream imageStream) {
		BitmapFactory.Options bounds = new BitmapFactory.Options();
		bounds.inJustDecodeBounds = true;
		BitmapFactory.decodeStream(boundsStream, null, bounds);
		return BitmapFactory.decodeStream(imageStream, null, sampled(bounds));
	}

	private static BitmapFactory.Options sampled(BitmapFactory.Options bounds) {
		BitmapFactory.Options opts = new BitmapFactory.Options();
		opts.inSampleSize = 1;
		while (Math.max(bounds.outWidth, bounds.outHeight) / (opts.inSampleSize * 2) >= MAX_SIZE) {
			opts.inSampleSize *= 2;
		}
		return opts;
	}

	/**
	 * Rotates by orientation degrees (null: none) and scales down so the longest side is at most
	 * maxSize (null: MAX_SIZE). null in, null out.
	 */
	public static Bitmap resize(Bitmap bmp, Integer orientation, Integer maxSize) {
		if (bmp == null)
			return null;
		int max = maxSize != null ? maxSize : MAX_SIZE;
		float scale = Math.min(1f, (float) max / Math.max(bmp.getWidth(), bmp.getHeight()));
		int degrees = orientation != null ? orientation : 0;
		if (scale == 1f && degrees % 360 == 0)
			return bmp;
		Matrix m = new Matrix();
		m.postScale(scale, scale);
		m.postRotate(degrees);
		return Bitmap.createBitmap(bmp, 0, 0, bmp.getWidth(), bmp.getHeight(), m, true);
	}

	/** A new PNG in the app's cache directory; fails with an unchecked exception. */
	public static File createTempPngFile(Bitmap bmp) {
		FileOutputStream out = null;
		try {
			File file = File.createTempFile("pp_img_", ".png", PPCore.getInstance().getCtx().getCacheDir());
			out = new FileOutputStream(file);
			bmp.compress(Bitmap.CompressFormat.PNG, 100, out);
			return file;
		} catch (IOException e) {
			throw new IllegalStateException("temp image file could not be written", e);
		} finally {
			Util.closeQuietly(out);
		}
	}
}
