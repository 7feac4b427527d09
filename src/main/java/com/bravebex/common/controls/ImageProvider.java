/*
 * Abstract source of the bitmap that ImageControl loads off thread.
 */
package com.bravebex.common.controls;

import android.graphics.Bitmap;

public abstract class ImageProvider {

    abstract public Bitmap getImage();
}
