/*
 * Caches downloaded content as files in a cache directory, named by the string callers pass as
 * url. Each url gets its own read-write lock from a shared concurrent map: checkAndGetFileStream
 * opens a file under the read lock, and saveFile writes it under the write lock. The directory
 * getters resolve their paths lazily under one shared monitor and rebuild them whenever the cached
 * File is null or its directory no longer exists. cleanup deletes the cache and tmp directories
 * and clears the cached paths, so the next getter call recreates them.
 */
package com.brareno.core.internal.util;

import android.os.Build;
import android.os.Environment;

import com.brareno.core.internal.PPCore;

import java.io.BufferedInputStream;
import java.io.File;
import java.io.FileInputStream;
import java.io.FileNotFoundException;
import java.io.FileOutputStream;
import java.io.InputStream;
import java.util.concurrent.ConcurrentHashMap;
import java.util.concurrent.locks.Lock;
import java.util.concurrent.locks.ReentrantReadWriteLock;

public class Cache {

	public static final String CACHE_DIR = ".cache";
	public static final String TMP_DIR = ".tmp";

	public static final long MAX_CACHE_SIZE = 10 * 1024 * 1024; // 10M
	public static final String EXT_STORE_ROOT = "brareno";

	private final static String TAG = "pplus_cache";
	/**
	 * One lock per url; this class never removes entries, so each url keeps the same lock instance
	 * for the life of the process.
	 */
	private static ConcurrentHashMap<String, ReentrantReadWriteLock> lockMap = new ConcurrentHashMap<String, ReentrantReadWriteLock>();

	static File cacheDir = null;
	static File tmpDir = null;
	static File extStoreRoot = null;

	static Object extStoreLock = new Object();

	public static FileInputStream checkAndGetFileStream(String url) {
		PPLog.d(TAG, "finding cached file " + url);
		Lock initLock = null;
		// putIfAbsent returns null when our new lock was the one stored, so it is looked up again;
		// racing callers all end up with the single stored instance.
		ReentrantReadWriteLock urlLock = lockMap.putIfAbsent(url, new ReentrantReadWriteLock());
		if (urlLock == null) {
			urlLock = lockMap.get(url);
		}
		initLock = urlLock.readLock();

		// Shared lock: many readers may proceed at once, but not while saveFile holds the write
		// lock for the same url.
		initLock.lock();

		File f = new File(Cache.getCacheDir(), url);
		if (!f.exists()) {
			PPLog.d(TAG, "cached target file not found: " + f.getAbsolutePath());
			initLock.unlock();
			return null;
		} else {
			PPLog.d(TAG, "cached target file found: " + f.getAbsolutePath());

			// A cache hit refreshes the file's modification time to record its last use.
			f.setLastModified(System.currentTimeMillis());

			FileInputStream cachedFileInputStream = null;
			try {
				// If opening fails, null is returned just as on a miss, and the lock is still
				// released below.
				cachedFileInputStream = new FileInputStream(f);
			} catch (FileNotFoundException e) {
				PPLog.w(TAG, "cache file not found", e);
			}
			initLock.unlock();

			return cachedFileInputStream;
		}
	}

	public static File saveFile(String url, InputStream stream) {
		if (url == null) {
			return null;
		}
		FileOutputStream fos = null;
		BufferedInputStream bis = null;

		PPLog.d(TAG, "enter save cache");

		Lock initLock = null;
		ReentrantReadWriteLock urlLock = lockMap.putIfAbsent(url, new ReentrantReadWriteLock());
		if (urlLock == null) {
			urlLock = lockMap.get(url);
		}
		initLock = urlLock.writeLock();

		// Exclusive lock, so no reader opens the file while it is being rewritten.
		initLock.lock();
		PPLog.d(TAG, "get initLock");

		File file = new File(Cache.getCacheDir(), url);
		try {
			file.createNewFile();

			// false truncates any earlier contents instead of appending to them.
			fos = new FileOutputStream(file, false);

			int count = 0;
			byte[] buf = new byte[2048];

			bis = new BufferedInputStream(stream);
			while ((count = bis.read(buf)) > 0) {
				fos.write(buf, 0, count);
			}
			fos.flush();
		} catch (Exception e) {
			PPLog.e(TAG, "failed to write cache file", e);
			// A partial copy is not left in the cache.
			file.delete();
			file = null;
		} finally {
			Util.closeQuietly(bis);
			Util.closeQuietly(fos);
		}
		initLock.unlock();
		PPLog.d(TAG, "release initLock");
		// The url keeps its lock, so every later reader and writer of it shares the same one.
		// null when copying failed.
		return file;
	}

	public static File getCacheDir() {
		// A directory that was deleted, for example by cleanup, is recreated instead of returning
		// a stale path.
		if (cacheDir == null || !cacheDir.exists()) {
			synchronized (extStoreLock) {
				// API 14 and later use the app's internal cache directory; older devices go
				// through getExtStoreRoot.
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					cacheDir = new File(PPCore.getInstance().getCtx().getCacheDir(), CACHE_DIR);
					cacheDir.mkdirs();
				} else {
					cacheDir = new File(getExtStoreRoot(), CACHE_DIR);
					cacheDir.mkdirs();
				}
			}
		}
		return cacheDir;
	}

	public static File getTmpDir() {
		if (tmpDir == null || !tmpDir.exists()) {
			synchronized (extStoreLock) {
				if (Build.VERSION.SDK_INT >= Build.VERSION_CODES.ICE_CREAM_SANDWICH) {
					// On newer devices the tmp directory sits inside the cache directory.
					tmpDir = new File(getCacheDir(), TMP_DIR);
					tmpDir.mkdirs();
				} else {
					tmpDir = new File(getExtStoreRoot(), TMP_DIR);
					tmpDir.mkdirs();
				}
			}
		}
		PPLog.d(TAG, "tmp Dir:" + tmpDir);
		return tmpDir;

	}

	public static File getExtStoreRoot() {
		if (extStoreRoot == null || !extStoreRoot.exists()) {
			synchronized (Cache.extStoreLock) {
				// External storage is used only while it is mounted; otherwise the internal cache
				// directory is used.
				if (Environment.MEDIA_MOUNTED.equals(Environment.getExternalStorageState())) {
					extStoreRoot = new File(Environment.getExternalStorageDirectory(), EXT_STORE_ROOT);
					extStoreRoot.mkdirs();
				} else {
					extStoreRoot = new File(PPCore.getInstance().getCtx().getCacheDir(), EXT_STORE_ROOT);
					extStoreRoot.mkdirs();
				}
			}
		}
		return extStoreRoot;
	}
	
	public static synchronized void resetExtStoreRoot() {
		extStoreRoot = null;
		tmpDir = null;
		cacheDir = null;
	}

	/**
	 * Returns null if the source file cannot be opened or the copy fails.
	 */
	public static File saveFile(String url, File imageFile) {
		InputStream stream = null;
		File cache = null;
		try {
			stream = new FileInputStream(imageFile);
			cache = saveFile(url, stream);
			if (cache != null) {
				PPLog.d(TAG, "create cached image in" + cache.getAbsolutePath());
			}
		} catch (FileNotFoundException e) {
			PPLog.w(TAG, "copy temp file to new cache file failed", e);
		} finally {
			Util.closeQuietly(stream);
		}

		return cache;
	}

	public static void cleanup() {
		PPLog.d(TAG, "cached file will cleanedUp : " + Cache.getCacheDir().getAbsolutePath());
		File[] dirs = Cache.getCacheDir().listFiles();
		long size = 0;
		if (dirs != null) {
			for (File d : dirs) {
				// Only top-level entries are summed, so three 1 MB files log "3.0M".
				size += d.length();
			}
		}

		PPLog.d(TAG, "cache size:" + (float) size / 1024 / 1024 + "M");

		try {
			// deleteDir resets every path, so getTmpDir then rebuilds the directories before the
			// tmp one is deleted; on API 14 and later this recreates .cache, so an empty .cache
			// directory remains.
			deleteDir(cacheDir);
			deleteDir(getTmpDir());
		} catch (Exception e) {
			PPLog.e(TAG, "deleteDir exception : " + e.toString());
		}
	}

	private static void deleteDir(File dir) {
		if (dir != null && dir.exists() && dir.isDirectory()) {
			File files[] = dir.listFiles();
			for (File f : files) {
				if (f.isDirectory()) {
					deleteDir(f);
				} else {
					f.delete();
				}
			}
			dir.delete();
		}

		// Runs after every call, including recursive ones and calls on a missing directory.
		resetExtStoreRoot();
	}

	public static String getCacheFileName(String url) {
		return Util.encodeUrlInUTF8(url);
	}

}
