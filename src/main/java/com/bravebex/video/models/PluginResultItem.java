/*
 * Mutable plugin result entry; PluginPlayerScene plays its path when non-empty, otherwise its url.
 */
package com.bravebex.video.models;

import android.content.ContentValues;
import android.graphics.Bitmap;

public class PluginResultItem {

    public boolean isCategory = false;
    public String uid = null;
    public String title = null;
    public Bitmap image = null;
    public ContentValues contentValues = null;
    public String path = null;
    public String url = null;
}
