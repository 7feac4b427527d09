// Stand-in for ExoPlayer 1.x (com.google.android.exoplayer.util.Util): the helpers the app and its
// player wrapper use: inferContentType (by file name) and getUserAgent.
package com.google.android.exoplayer.util;

import android.content.Context;
import android.content.pm.PackageInfo;
import android.content.pm.PackageManager;
import android.os.Build;

import java.util.Locale;

public final class Util {

    public static final int SDK_INT = Build.VERSION.SDK_INT;

    public static final int TYPE_DASH = 0;
    public static final int TYPE_SS = 1;
    public static final int TYPE_HLS = 2;
    public static final int TYPE_OTHER = 3;

    private Util() {
    }

    /**
     * The kind of stream a file name or URI path names: .mpd is DASH, .m3u8 is HLS, .ism or .isml
     * (optionally followed by /Manifest) is SmoothStreaming, anything else (and null) is TYPE_OTHER.
     */
    public static int inferContentType(String fileName) {
        if (fileName == null) {
            return TYPE_OTHER;
        }
        String name = fileName.toLowerCase(Locale.US);
        if (name.endsWith(".mpd")) {
            return TYPE_DASH;
        }
        if (name.endsWith(".m3u8")) {
            return TYPE_HLS;
        }
        if (name.endsWith(".ism") || name.endsWith(".isml") || name.endsWith(".ism/manifest")
                || name.endsWith(".isml/manifest")) {
            return TYPE_SS;
        }
        return TYPE_OTHER;
    }

    /** "applicationName/versionName (Linux;Android release) ExoPlayerLib/1.x". */
    public static String getUserAgent(Context context, String applicationName) {
        String versionName;
        try {
            PackageInfo info = context.getPackageManager().getPackageInfo(context.getPackageName(), 0);
            versionName = info.versionName != null ? info.versionName : "?";
        } catch (PackageManager.NameNotFoundException e) {
            versionName = "?";
        }
        return applicationName + "/" + versionName + " (Linux;Android " + Build.VERSION.RELEASE + ") ExoPlayerLib/1.x";
    }
}
