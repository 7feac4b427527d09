package com.bravebex.common.utils;

import android.content.Context;

import java.io.File;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;

/**
 * Files for cached images, in a folder of the app's cache directory; each key maps to a file named
 * by its hash.
 */
public class FileCache {
    private static final String TAG = FileCache.class.getSimpleName();
    private static final String FOLDER = "images";

    private final File cacheDir;

    public FileCache(Context context) {
        cacheDir = new File(context.getCacheDir(), FOLDER);
        if (!cacheDir.isDirectory() && !cacheDir.mkdirs())
            HLog.e(TAG, "Can't create cache folder " + cacheDir);
    }

    /**
     * The file for the key (for instance a URL or a path); it exists only once someone wrote it.
     */
    public File getFile(String key) {
        return new File(cacheDir, hash(key));
    }

    private static String hash(String key) {
        final byte[] bytes = String.valueOf(key).getBytes(StandardCharsets.UTF_8);
        try {
            final byte[] digest = MessageDigest.getInstance("SHA-1").digest(bytes);
            final StringBuilder name = new StringBuilder(digest.length * 2);
            for (byte b : digest)
                name.append(String.format("%02x", b & 0xff));
            return name.toString();
        } catch (NoSuchAlgorithmException e) {
            return Integer.toHexString(String.valueOf(key).hashCode());
        }
    }
}
