/*
 * Answers only URIs whose last path segment is uuid, with a single-column cursor read from the
 * data cache; other paths get null from query and getType. The write methods change nothing and
 * report null or 0.
 */
package com.brareno.ui.internal;

import android.content.ContentProvider;
import android.content.ContentValues;
import android.database.Cursor;
import android.database.MatrixCursor;
import android.net.Uri;
import android.text.TextUtils;

import com.brareno.base.PPBase;
import com.brareno.base.manager.PPDataCacheManager;
import com.brareno.device.util.PPDeviceUtil;

/**
 * Lets other apps with the SDK read this app's shared uuid (PPDeviceUtil.getUuidFromOtherApp):
 * content://<authority>/uuid gives one row, column 0 the uuid, or no row while this app has none.
 * Read-only.
 */
public class PPProvider extends ContentProvider {

	@Override
	public boolean onCreate() {
		// A provider is created before the Application's onCreate, so the cache is initialized
		// here before query reads it.
		PPBase.initialize(getContext());
		return true;
	}

	@Override
	public Cursor query(Uri uri, String[] projection, String selection, String[] selectionArgs, String sortOrder) {
		if (!"uuid".equals(uri.getLastPathSegment()))
			return null;
		MatrixCursor cursor = new MatrixCursor(new String[]{"uuid"});
		String uuid = PPDataCacheManager.getString(PPDeviceUtil.KEY_DEVICE_UUID_SHARE, null);
		// A missing or empty value adds no row, so callers get an empty cursor rather than null.
		if (!TextUtils.isEmpty(uuid))
			cursor.addRow(new Object[]{uuid});
		return cursor;
	}

	@Override
	public String getType(Uri uri) {
		return "uuid".equals(uri.getLastPathSegment()) ? "vnd.android.cursor.item/vnd.brareno.uuid" : null;
	}

	@Override
	public Uri insert(Uri uri, ContentValues values) {
		return null;
	}

	@Override
	public int delete(Uri uri, String selection, String[] selectionArgs) {
		return 0;
	}

	@Override
	public int update(Uri uri, ContentValues values, String selection, String[] selectionArgs) {
		return 0;
	}
}
