package com.tortara.ts2mainlibrary;

import android.content.res.AssetFileDescriptor;
import android.content.res.AssetManager;
import android.util.Log;

import com.unity3d.player.UnityPlayer;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;

public class AssetAccessor {
    /**
     * Taken from UnityPlayer.currentActivity on first use and kept for the process lifetime, so an
     * activity must exist at the first call.
     */
    private static AssetManager cachedAssetManager = null;

    private static void CacheAssetManager() {
        if (cachedAssetManager == null) {
            cachedAssetManager = UnityPlayer.currentActivity.getAssets();
        }
    }

    /**
     * Copies the stream in 4096-byte chunks until read returns -1, then closes it. A zero-length
     * stream gives an empty array.
     */
    private static byte[] ReadInputStreamAsArray(InputStream inStream) throws IOException {
        ByteArrayOutputStream byteBuffer = new ByteArrayOutputStream();

        byte[] buffer = new byte[4096];
        while (true) {
            int dataSize = inStream.read(buffer, 0, buffer.length);
            if (dataSize == -1) {
                break;
            }

            byteBuffer.write(buffer, 0, dataSize);
        }

        inStream.close();

        byte[] binary = byteBuffer.toByteArray();
        byteBuffer.close();

        return binary;
    }

    /**
     * Any IOException, including a missing path, yields false. The descriptor is closed at once
     * because only opening it matters.
     */
    public static synchronized boolean CheckFileExistsJar(String filepath) {
        CacheAssetManager();
        try {
            AssetFileDescriptor descriptor = cachedAssetManager.openFd(filepath);
            descriptor.close();
            return true;
        } catch (IOException e) {
            Log.i("Unity", "CheckFileExistsJar Exception : " + e.getMessage());
            return false;
        }
    }

    /**
     * Returns null on any IOException and an empty array for an empty asset. Callers must tell
     * these two cases apart.
     */
    public static synchronized byte[] ReadAssetFromJar(String filepath) {
        CacheAssetManager();
        try {
            InputStream inStream = cachedAssetManager.open(filepath, AssetManager.ACCESS_BUFFER);
            return ReadInputStreamAsArray(inStream);
        } catch (IOException e) {
            Log.i("Unity", "ReadAssetFromJar Exception : " + e.getMessage());
            return null;
        }
    }
}
