/*
 * Mutable description of a plugin: uid, title, class path, icon, default page and supported video
 * types, all null until set. toString prints the hash code, uid and title, adding default_page
 * only when non-empty and video_types only when non-null.
 */
package com.bravebex.video.models;

import android.graphics.Bitmap;
import android.text.TextUtils;

import java.util.Arrays;

public class PluginItem {
    public String uid = null;
    public String title = null;
    public String classpath = null;
    public Bitmap icon = null;
    public String default_page = null;
    public String[] video_types = null;

    @Override
    public String toString() {
        StringBuilder sb = new StringBuilder("PluginItem ").append(hashCode());
        if (!TextUtils.isEmpty(default_page)) {
            sb.append(" default_page: ").append(
                    default_page);
        }
        sb.append(" uid: ").append(uid);
        sb.append(" title: ").append(title);
        if (video_types != null) {
            sb.append(" video_types: ").append(
                    Arrays.toString(video_types));
        }
        return sb.toString();
    }
}
