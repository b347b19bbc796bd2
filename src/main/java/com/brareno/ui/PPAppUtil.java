package com.brareno.ui;

import android.content.Context;
import android.graphics.Bitmap;
import android.graphics.Canvas;
import android.graphics.drawable.BitmapDrawable;
import android.graphics.drawable.Drawable;

import com.brareno.ui.internal.ResourceUtil;

/**
 * Looks up the app's own resources by name at run time.
 */
public class PPAppUtil {

	/**
	 * Returns null when the app has no string of that name.
	 */
	public static String getString(Context context, String resName) {
		int id = ResourceUtil.getId(context, resName, "string");
		return id == 0 ? null : context.getString(id);
	}

	/**
	 * The launcher icon as a bitmap, or null when it cannot be read.
	 */
	public static Bitmap getAppIcon(Context context) {
		try {
			Drawable icon = context.getPackageManager().getApplicationIcon(context.getPackageName());
			if (icon instanceof BitmapDrawable) {
				return ((BitmapDrawable) icon).getBitmap();
			}
			int w = Math.max(icon.getIntrinsicWidth(), 1);
			int h = Math.max(icon.getIntrinsicHeight(), 1);
			Bitmap bmp = Bitmap.createBitmap(w, h, Bitmap.Config.ARGB_8888);
			Canvas canvas = new Canvas(bmp);
			icon.setBounds(0, 0, w, h);
			icon.draw(canvas);
			return bmp;
		} catch (Exception e) {
			return null;
		}
	}
}
