/*
 * Callback that ImageLoader runs right after it sets a bitmap into a view.
 */
package com.clockbyte.vkgroupwatcher.io;

import android.graphics.Bitmap;
import android.widget.ImageView;

/**
 * Handler for ImageLoaded event
 */
public interface ImageLoadedHandler {
    void handle(ImageView view, Bitmap image);
}
