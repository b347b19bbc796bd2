package com.brareno.core.internal.model;

import android.graphics.Bitmap;

/**
 * An image picked from the library or the camera: the bitmap, the file to upload, and the
 * orientation (degrees) the source had.
 */
public class ImageLibraryItem {

	private final Bitmap bitmap;
	private final String filePath;
	private final int orientation;

	public ImageLibraryItem(Bitmap bitmap, String filePath, int orientation) {
		this.bitmap = bitmap;
		this.filePath = filePath;
		this.orientation = orientation;
	}

	public Bitmap getBitmap() {
		return bitmap;
	}

	public String getFilePath() {
		return filePath;
	}

	public int getOrientation() {
		return orientation;
	}
}
