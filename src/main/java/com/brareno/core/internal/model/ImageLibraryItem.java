package com.brareno.core.internal.model;

import android.graphics.Bitmap;

/**
 * An image picked from the library or the camera: the bitmap and the file to upload.
 */
public class ImageLibraryItem {

	private final Bitmap bitmap;
	private final String filePath;

	public ImageLibraryItem(Bitmap bitmap, String filePath, int orientation) {
		this.bitmap = bitmap;
		this.filePath = filePath;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public String getFilePath() {
		return filePath;
	}
}
